/*
 * Host bridge that runs a named operation on a string payload.
 */
package mx.com.nornelia.comandera.shared

interface Plataforma {
    @Throws(Exception::class)
    fun call(operation: String, payload: String): String
}
