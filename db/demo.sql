-- Demo data for runs and tests (load after db/schema.sql, in database `nornelia`).
-- Every image is a tiny 16x16 PNG.
SET @logo  = FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mM4ISdHEmIY1TCqYfhqAADkYgQQ6ZuA8QAAAABJRU5ErkJggg==');
SET @azul  = FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOQizpBEmIY1TCqYfhqAAB1t0AQ8dIAngAAAABJRU5ErkJggg==');
SET @cola  = FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOI0hAhCTGMahjVMHw1AAAGipYBBbNGjwAAAABJRU5ErkJggg==');
SET @taco  = FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mN4tkWDJMQwqmFUw/DVAAD5b8IQbAE/VwAAAABJRU5ErkJggg==');
SET @carne = FROM_BASE64('iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOYJiJCEmIY1TCqYfhqAACGHb4BgM9jbgAAAABJRU5ErkJggg==');

-- PINs: ANA 1234 (nivacc 1, any permission), BETO 5678 (nivacc 5, permissions 3 and 7), CARLOS 7777 (deactivated).
INSERT INTO empleados (id, nombre, codigo, nivacc, permisos, NoActivado) VALUES
  (1, 'ANA',    AES_ENCRYPT('1234', '<AES_KEY>'), 1, '',    0),
  (2, 'BETO',   AES_ENCRYPT('5678', '<AES_KEY>'), 5, '3,7', 0),
  (3, 'CARLOS', AES_ENCRYPT('7777', '<AES_KEY>'), 5, '',    1);

INSERT INTO generales (id, empresa, rfc, logo) VALUES (1, 'Restaurante Demo', 'RDE010101AB1', @logo);
INSERT INTO generalesbodega (idempresa, idbodega, nombrebodega) VALUES (1, 1, 'Bodega principal');
INSERT INTO generalescaja (idempresa, idbodega, nocaja, loginchat, configventas2) VALUES
  (1, 1, 1, 'caja1', '[perm_eliminar_disminuir_productos_carrito=1|perm_motivo_cancelacion=1]'),
  (1, 1, 2, 'caja2', '[perm_eliminar_disminuir_productos_carrito=1|perm_motivo_cancelacion=1]');
INSERT INTO st (id, descripcion) VALUES (1, 'Serie A'), (2, 'Serie B');

-- Tables 1..4; table 4 is joined into table 3.
INSERT INTO generalesmesas (idempresa, idbodega, numeromesa, nombremesa, numerosillas) VALUES
  (1, 1, 1, 'Mesa 1', 4), (1, 1, 2, 'Mesa 2', 4), (1, 1, 3, 'Mesa 3', 6), (1, 1, 4, 'Mesa 4', 2);
INSERT INTO mesasunidas (idempresa, idbodega, numeromesa, mesaunida) VALUES (1, 1, 4, 3);

INSERT INTO linea (id, nombre, descripcion, foto, numimpresora) VALUES
  (1, 'BEBIDAS', 'Refrescos y aguas', @azul, 1),
  (2, 'TACOS', 'Tacos y carnes', NULL, 2);
INSERT INTO modelo (id, nombre, descripcion) VALUES (1, 'REFRESCOS', 'Refrescos embotellados'), (2, 'AGUAS', 'Aguas');
INSERT INTO presentacion (id, nombre) VALUES (1, 'BOTELLA 600 ML'), (2, 'ORDEN'), (3, 'KILO');

INSERT INTO almacen (codigo, nombre, precio, preciocostoreal, costopromedio, productofraccionario, kgmpza, favorito,
                     codigo_proveedor, linea, modelo, presentacion, codigodesactivado, proveedor, claveproductosat, clavedeunidadsat, tiva) VALUES
  ('7501000000011', 'REFRESCO DE COLA',    25.00,  12.00, 12.00, 0, 'PZA', 1, 'COLA600', 1, 1, 1, 0, 'Embotelladora Demo', '50202306', 'H87', 16),
  ('7501000000028', 'TACO AL PASTOR',      18.00,   7.00,  7.00, 0, 'PZA', 1, 'PASTOR',  2, 0, 2, 0, '',                   '90101501', 'H87', 16),
  ('7501000000035', 'CARNE ASADA KG',     320.00, 180.00,180.00, 1, 'KG',  0, 'ASADAKG', 2, 0, 3, 0, '',                   '90101501', 'KGM', 16),
  ('7501000000042', 'REFRESCO DE NARANJA', 25.00,  12.00, 12.00, 0, 'PZA', 0, 'NAR600',  1, 1, 1, 1, 'Embotelladora Demo', '50202306', 'H87', 16),
  ('7501000000059', 'AGUA NATURAL',        15.00,   5.00,  5.00, 0, 'PZA', 0, 'AGUA600', 1, 2, 1, 0, 'Embotelladora Demo', '50202301', 'H87', 16);

-- 26 more tacos so that line 2 has a second page (24 products a page): codes 7501000001001..7501000001026.
INSERT INTO almacen (codigo, nombre, precio, preciocostoreal, linea, presentacion, claveproductosat, clavedeunidadsat, tiva)
SELECT CONCAT('75010000010', LPAD(seq, 2, '0')), CONCAT('TACO SURTIDO ', LPAD(seq, 2, '0')), 20 + seq, 8, 2, 2, '90101501', 'H87', 16
FROM seq_1_to_26;

INSERT INTO imagenes (codigo, imagen) VALUES
  ('7501000000011', @cola), ('7501000000028', @taco), ('7501000000035', @carne);
INSERT INTO fotosmercancia (codigo, foto) VALUES
  ('7501000000011', @cola), ('7501000000028', @taco), ('7501000000035', @carne);
