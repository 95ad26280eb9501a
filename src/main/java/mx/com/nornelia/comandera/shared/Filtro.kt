/*
 * Turns date, hour, cut and numeric key filters into a SQL condition fragment plus its arguments.
 * Each clause starts with " AND " and uses %s placeholders, and values are added to args in the
 * same order they appear. The caller's alias prefixes every column, and the fragment is empty when
 * no filter applies.
 */
package mx.com.nornelia.comandera.shared

data class Filtro(
    val desde: String,
    val hasta: String,
    val empresa: Int = 0,
    val bodega: Int = 0,
    val caja: Int = 0,
    val serie: Int = 0,
    val horas: Boolean = false,
    val horaDesde: String = "00:00:00",
    val horaHasta: String = "23:59:59",
    val archivo: Boolean = false,
    val corte: Int = 0,
    val fechas: Boolean = true,
    val corteFinal: Boolean = false
) {
    fun where(
        alias: String,
        fecha: String = "fecha",
        hora: String = "hora",
        campos: List<String> = listOf("idempresa", "numeroalmacen", "nocaja", "serieticket")
    ): Pair<String, List<Any>> {
        require(desde.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) && hasta.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) { "Selecciona fechas válidas" }
        // ISO dates sort correctly as strings, so a reversed range is swapped instead of being
        // rejected.
        val (fechaDesde, fechaHasta) = minOf(desde, hasta) to maxOf(desde, hasta)
        val sql = StringBuilder()
        val args = mutableListOf<Any>()
        // When both are set, date and hour combine into one continuous timestamp range, rather
        // than applying the hours on every day.
        if (fechas && horas) {
            require(horaDesde.matches(Regex("[0-9]{2}:[0-9]{2}(:[0-9]{2})?")) && horaHasta.matches(Regex("[0-9]{2}:[0-9]{2}(:[0-9]{2})?")))
            sql.append(" AND TIMESTAMP($alias.$fecha,$alias.$hora)>=TIMESTAMP(%s,%s) AND TIMESTAMP($alias.$fecha,$alias.$hora)<=TIMESTAMP(%s,%s)")
            args.addAll(listOf(fechaDesde, horaDesde, fechaHasta, horaHasta))
        } else if (fechas) {
            sql.append(" AND DATE($alias.$fecha)>=DATE(%s) AND DATE($alias.$fecha)<=DATE(%s)")
            args.addAll(listOf(fechaDesde, fechaHasta))
        }
        // Without dates, only the hour column is compared, so the hour window applies across all
        // days.
        if (!fechas && horas) {
            sql.append(" AND $alias.$hora>=%s AND $alias.$hora<=%s")
            args.addAll(listOf(horaDesde, horaHasta))
        }
        // The column for the cut depends on the alias, and corteFinal overrides that choice.
        val corteColumna = if (corteFinal) "idcortefinal" else if (alias == "ce") "foliocierrevta" else "idcorte"
        if (corte > 0) { sql.append(" AND $alias.$corteColumna=%s"); args.add(corte) }
        // Each value pairs with campos at the same index. A zero value, a blank name, or a missing
        // name skips that clause.
        listOf(empresa, bodega, caja, serie).forEachIndexed { index, valor ->
            if (valor > 0 && campos.getOrNull(index)?.isNotEmpty() == true) {
                sql.append(" AND $alias.${campos[index]}=%s")
                args.add(valor)
            }
        }
        return sql.toString() to args
    }
}
