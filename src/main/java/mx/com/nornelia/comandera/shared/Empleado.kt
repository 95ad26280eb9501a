/*
 * Holds an employee's id, name, level and permissions as plain data.
 */
package mx.com.nornelia.comandera.shared

data class Empleado(val id: Long, val nombre: String, val nivel: Int, val permisos: String)
