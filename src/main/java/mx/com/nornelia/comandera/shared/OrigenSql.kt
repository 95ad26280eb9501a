/*
 * Holds named SQL templates with %s placeholders for the ordering screens: cash register numbers,
 * employee permission checks, product lines, models and product detail lookups, plus the insert
 * for a pending sale line. Callers fetch a template by key through get and must fill the
 * placeholders in the order they appear. A key that is not in the map fails at the lookup instead
 * of sending an empty query.
 */
package mx.com.nornelia.comandera.shared

object OrigenSql {
    /**
     * Both catalogue queries keep only warehouse rows with soloalmacen = 1 and codigodesactivado =
     * 0 that may show today: taquillamostrardia is 0 or equals MySQL DAYOFWEEK, where 1 is Sunday,
     * and dianomostrar is 0 or differs from it. The employee check wraps permisos in commas after
     * removing spaces, so "a, b" becomes ",a,b," and a LIKE pattern can match whole entries;
     * nivacc <= 1 passes without any permission. The insert takes fecha and hora from the server
     * clock, so its placeholders follow the column list with those two columns left out. The
     * product lookup uses LEFT JOINs, so a product with no line, model or presentation still
     * returns a row with empty names.
     */
    val queries = mapOf(
        "FiltroEmpresaMovilControl_xaml_3" to """
SELECT DISTINCT nocaja AS nocaja
FROM generalescaja
WHERE idempresa = %s
  AND idbodega = %s
ORDER BY nocaja""",

        "ProductoInfoCard_xaml_0" to """
SELECT id
FROM empleados
WHERE NoActivado = 0
AND id = %s
AND (
    nivacc <= 1
    OR CONCAT(',', REPLACE(IFNULL(permisos, ''), ' ', ''), ',') LIKE %s
)
LIMIT 1""",

        "VentaTouchMovilService_0" to """
SELECT DISTINCT 
       almacen.linea AS codigo,
       UCASE(IFNULL(linea.nombre,'')) AS nombre,
       IFNULL(linea.descripcion, '') AS descripcion,
       linea.foto AS foto,
       IF(linea.foto IS NULL,0,1) AS tiene_foto
FROM almacen
INNER JOIN linea ON linea.id = almacen.linea
WHERE linea.nombre IS NOT NULL
  AND linea.nombre <> '{}'
  AND linea.nombre <> ''
  AND almacen.linea > 0
  AND almacen.soloalmacen = 1
  AND almacen.codigodesactivado = 0
  AND (almacen.taquillamostrardia = 0 OR almacen.taquillamostrardia = DAYOFWEEK(CURDATE()))
  AND (almacen.dianomostrar = 0 OR almacen.dianomostrar <> DAYOFWEEK(CURDATE()))
ORDER BY nombre ASC""",

        "VentaTouchMovilService_1" to """
SELECT DISTINCT
       almacen.modelo AS codigo,
       UCASE(IFNULL(modelo.nombre,'')) AS nombre,
       IFNULL(modelo.descripcion, '') AS descripcion,
       modelo.foto AS foto,
       IF(modelo.foto IS NULL,0,1) AS tiene_foto
FROM almacen
INNER JOIN modelo ON modelo.id = almacen.modelo
WHERE modelo.nombre IS NOT NULL
  AND modelo.nombre <> ''
  AND almacen.modelo > 0
  AND almacen.linea = %s
  AND almacen.soloalmacen = 1
  AND almacen.codigodesactivado = 0
  AND (almacen.taquillamostrardia = 0 OR almacen.taquillamostrardia = DAYOFWEEK(CURDATE()))
  AND (almacen.dianomostrar = 0 OR almacen.dianomostrar <> DAYOFWEEK(CURDATE()))
ORDER BY modelo.nombre ASC""",

        "VentaTouchTemporalMovilService_0" to """
INSERT INTO ventastemp
(
    clavecliente,
    clavevendedor,
    claveencturno,
    fecha,
    hora,
    cantidad,
    codigo,
    unidad,
    descripcion,
    precio,
    preciovendido,
    movpcte,
    importe,
    linea,
    presentacion,
    clavecajero,
    nocaja,
    tiva,
    nomproveedor,
    modelo,
    pcto,
    productofraccionario,
    formulario,
    serieticket,
    numeroalmacen,
    idempresa,
    numeroclientemesa,
    pcostoultimo,
    entregarenventanilla,
    ieps,
    tasaieps,
    claveproductosat,
    claveunidadmedidasat,
    tipoiva,
    isr,
    tasaisr,
    tc,
    nombremoneda,
    descriplarga,
    interno,
    mesaocupada,
    pcosto
)
VALUES
(
    %s,
    %s,
    %s,
    CURDATE(),
    CURTIME(),
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s,
    %s
);""",

        "VentaTouchTemporalMovilService_3" to """
SELECT
    almacen.codigo AS CodigoP,
    IFNULL(almacen.nombre,'') AS descripcion,
    IFNULL(almacen.kgmpza,'') AS kgmpza,
    IFNULL(linea.nombre,'') AS linea,
    IFNULL(modelo.nombre,'') AS modelo,
    IFNULL(presentacion.nombre,'') AS presentacion,
    IFNULL(almacen.productofraccionario,0) AS productofraccionario,
    IFNULL(almacen.proveedor,'') AS proveedor,
    IFNULL(almacen.entregarenventanilla,0) AS entregarenventanilla,
    IFNULL(almacen.claveproductosat,'') AS claveproductosat,
    IFNULL(almacen.clavedeunidadsat,'') AS clavedeunidadsat,
    IFNULL(almacen.descripcionlarga,'') AS descripcionlarga,
    IFNULL(almacen.tiva,0) AS tiva,
    0 AS pcto,
    IFNULL(almacen.ieps,0) AS ieps,
    0 AS tasaieps,
    IFNULL(almacen.isr,0) AS isr,
    IFNULL(almacen.tasaisr,0) AS tasaisr,
    IFNULL(almacen.tipoiva,1) AS tipoiva,
    IFNULL(almacen.preciocostoreal,0) AS preciocostoreal,
    IFNULL(almacen.costopromedio,0) AS costopromedio,
    IFNULL(almacen.precio,0) AS precio
FROM almacen
LEFT JOIN linea ON linea.id = almacen.linea
LEFT JOIN modelo ON modelo.id = almacen.modelo
LEFT JOIN presentacion ON presentacion.id = almacen.presentacion
WHERE almacen.codigo = %s
LIMIT 1"""
    )

    /**
     * Returns the raw template with its placeholders still unfilled.
     */
    fun get(key: String): String {
        // A missing key throws IllegalStateException from error(), with the key in the message.
        return queries[key] ?: error("Consulta no disponible: $key")
    }
}
