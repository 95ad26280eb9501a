/*
 * Rewrites SQL written with ?, %s or @pN placeholders into JDBC-style ? markers, and lists the
 * parameters in the order they appear. A scanner walks the text one character at a time. It copies
 * quoted strings and comments untouched, so placeholder characters inside them are left alone. It
 * also checks that every supplied parameter is used.
 */
package mx.com.nornelia.comandera

object ParametrosSql {
    /**
     * Returns only the rewritten text and drops the ordered parameter list.
     */
    fun preparar(sql: String, parametros: List<Any?>): String = compilar(sql, parametros).sql

    fun compilar(sql: String, parametros: List<Any?>): ConsultaPreparada {
        val consulta = StringBuilder(sql.length)
        // Distinct indices used; @p placeholders may repeat an index, and each use appends the
        // value again.
        val usados = linkedSetOf<Int>()
        val preparados = mutableListOf<Any?>()
        // ? and %s share this counter, while @pN indices are absolute and zero-based.
        var indiceSecuencial = 0
        var i = 0
        var citaActual: Char? = null
        // 0: fuera de comentario, 1: comentario de línea, 2: comentario de bloque
        var comentario = 0
        fun agregar(indice: Int) {
            if (indice !in parametros.indices) throw IllegalArgumentException("La cantidad de parámetros SQL no coincide con la consulta.")
            usados += indice
            preparados += parametros[indice]
            consulta.append('?')
        }

        while (i < sql.length) {
            val c = sql[i]
            val siguiente = sql.getOrNull(i + 1)
            when {
                comentario == 1 -> { consulta.append(c); if (c == '\n') comentario = 0 }
                comentario == 2 -> {
                    consulta.append(c)
                    if (c == '*' && siguiente == '/') { consulta.append('/'); i++; comentario = 0 }
                }
                citaActual != null -> {
                    consulta.append(c)
                    // A backslash copies the next character too, so an escaped quote does not
                    // close the string.
                    if (c == '\\' && siguiente != null) { consulta.append(siguiente); i++ }
                    else if (c == citaActual) {
                        // A doubled quote is an escaped quote and keeps the string open.
                        if (siguiente == citaActual) { consulta.append(siguiente); i++ }
                        else citaActual = null
                    }
                }
                c == '"' || c == '\'' || c == '`' -> { citaActual = c; consulta.append(c) }
                c == '#' -> { comentario = 1; consulta.append(c) }
                // "--" starts a comment only when whitespace follows it, so "a--b" stays code.
                c == '-' && siguiente == '-' && sql.getOrNull(i + 2)?.isWhitespace() == true -> {
                    comentario = 1; consulta.append(c)
                }
                c == '/' && siguiente == '*' -> { comentario = 2; consulta.append("/*"); i++ }
                // %s counts only when no letter or digit touches it on either side.
                c == '%' && siguiente == 's' && sql.getOrNull(i - 1)?.isLetterOrDigit() != true
                        && sql.getOrNull(i + 2)?.isLetterOrDigit() != true -> {
                    agregar(indiceSecuencial++)
                    i++
                }
                c == '?' -> agregar(indiceSecuencial++)
                c == '@' && siguiente == 'p' && sql.getOrNull(i + 2)?.isDigit() == true -> {
                    var j = i + 2
                    while (j < sql.length && sql[j].isDigit()) j++
                    agregar(sql.substring(i + 2, j).toInt())
                    // Moves i to the last digit so that the i++ below lands after the number;
                    // "@p12" uses index 12.
                    i = j - 1
                }
                else -> consulta.append(c)
            }
            i++
        }

        // For example, two parameters with only "?" in the SQL throws here, because one value is
        // never used.
        if (usados.size != parametros.size) throw IllegalArgumentException("La cantidad de parámetros SQL no coincide con la consulta.")
        return ConsultaPreparada(consulta.toString(), preparados)
    }
}
