-- Schema of the restaurant point-of-sale database that the app's SQL (Repositorio.kt, OrigenSql.kt) uses.
-- Plain MariaDB; runs in the current database (the caller selects `nornelia`, e.g. `mariadb nornelia < db/schema.sql`).
-- Money and quantities are DECIMAL(18,4); every column that no INSERT of the app fills has a default.

CREATE TABLE empleados (
  id INT PRIMARY KEY,
  nombre VARCHAR(100) NOT NULL DEFAULT '',
  codigo VARBINARY(255) NULL,            -- AES_ENCRYPT(pin, key)
  nivacc INT NOT NULL DEFAULT 999,
  permisos VARCHAR(1000) NOT NULL DEFAULT '',
  NoActivado TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE generales (
  id INT PRIMARY KEY,
  empresa VARCHAR(200) NOT NULL DEFAULT '',
  rfc VARCHAR(20) NOT NULL DEFAULT '',
  logo MEDIUMBLOB NULL
);

CREATE TABLE generalesbodega (
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  nombrebodega VARCHAR(200) NOT NULL DEFAULT '',
  PRIMARY KEY (idempresa, idbodega)
);

CREATE TABLE generalescaja (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  nocaja INT NOT NULL,
  loginchat VARCHAR(200) NOT NULL DEFAULT '',
  configventas2 TEXT NULL,
  UNIQUE KEY (idempresa, idbodega, nocaja)
);

CREATE TABLE st (
  id INT PRIMARY KEY,
  descripcion VARCHAR(100) NOT NULL DEFAULT ''
);

CREATE TABLE linea (
  id INT PRIMARY KEY,
  nombre VARCHAR(100) NULL,
  descripcion VARCHAR(255) NULL,
  foto MEDIUMBLOB NULL,
  numimpresora INT NOT NULL DEFAULT 0
);

CREATE TABLE modelo (
  id INT PRIMARY KEY,
  nombre VARCHAR(100) NULL,
  descripcion VARCHAR(255) NULL,
  foto MEDIUMBLOB NULL
);

CREATE TABLE presentacion (
  id INT PRIMARY KEY,
  nombre VARCHAR(100) NULL
);

CREATE TABLE almacen (
  id INT AUTO_INCREMENT PRIMARY KEY,
  codigo VARCHAR(50) NOT NULL,
  nombre VARCHAR(200) NOT NULL DEFAULT '',
  descripcionlarga VARCHAR(1000) NOT NULL DEFAULT '',
  precio DECIMAL(18,4) NOT NULL DEFAULT 0,
  preciocostoreal DECIMAL(18,4) NOT NULL DEFAULT 0,
  costopromedio DECIMAL(18,4) NOT NULL DEFAULT 0,
  productofraccionario TINYINT NOT NULL DEFAULT 0,
  kgmpza VARCHAR(20) NOT NULL DEFAULT 'PZA',   -- unit
  favorito TINYINT NOT NULL DEFAULT 0,
  codigo_proveedor VARCHAR(50) NOT NULL DEFAULT '',
  linea INT NOT NULL DEFAULT 0,
  modelo INT NOT NULL DEFAULT 0,
  presentacion INT NOT NULL DEFAULT 0,
  soloalmacen TINYINT NOT NULL DEFAULT 1,
  codigodesactivado TINYINT NOT NULL DEFAULT 0,
  taquillamostrardia INT NOT NULL DEFAULT 0,   -- 0 or DAYOFWEEK to show it on
  dianomostrar INT NOT NULL DEFAULT 0,         -- 0 or DAYOFWEEK to hide it on
  proveedor VARCHAR(200) NOT NULL DEFAULT '',
  entregarenventanilla TINYINT NOT NULL DEFAULT 0,
  claveproductosat VARCHAR(20) NOT NULL DEFAULT '',
  clavedeunidadsat VARCHAR(20) NOT NULL DEFAULT '',
  tiva DECIMAL(18,4) NOT NULL DEFAULT 0,
  tipoiva INT NOT NULL DEFAULT 1,
  ieps DECIMAL(18,4) NOT NULL DEFAULT 0,
  isr DECIMAL(18,4) NOT NULL DEFAULT 0,
  tasaisr DECIMAL(18,4) NOT NULL DEFAULT 0,
  UNIQUE KEY (codigo),
  KEY (linea, modelo)
);

CREATE TABLE fotosmercancia (
  codigo VARCHAR(50) PRIMARY KEY,
  foto MEDIUMBLOB NULL
);

CREATE TABLE imagenes (
  codigo VARCHAR(50) PRIMARY KEY,
  imagen MEDIUMBLOB NULL
);

-- Items of the open accounts (formulario = table number, 0 = the register's own account).
CREATE TABLE ventastemp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  clavecliente INT NOT NULL DEFAULT 0,
  clavevendedor INT NOT NULL DEFAULT 0,
  claveencturno INT NOT NULL DEFAULT 0,
  fecha DATE NULL,
  hora TIME NULL,
  cantidad DECIMAL(18,4) NOT NULL DEFAULT 0,
  codigo VARCHAR(50) NOT NULL DEFAULT '',
  unidad VARCHAR(20) NOT NULL DEFAULT '',
  descripcion VARCHAR(200) NOT NULL DEFAULT '',
  precio DECIMAL(18,4) NOT NULL DEFAULT 0,
  preciovendido DECIMAL(18,4) NOT NULL DEFAULT 0,
  movpcte DECIMAL(18,4) NOT NULL DEFAULT 0,
  importe DECIMAL(18,4) NOT NULL DEFAULT 0,
  linea VARCHAR(100) NOT NULL DEFAULT '',
  presentacion VARCHAR(100) NOT NULL DEFAULT '',
  clavecajero INT NOT NULL DEFAULT 0,
  nocaja INT NOT NULL DEFAULT 0,
  tiva DECIMAL(18,4) NOT NULL DEFAULT 0,
  nomproveedor VARCHAR(200) NOT NULL DEFAULT '',
  modelo VARCHAR(100) NOT NULL DEFAULT '',
  pcto DECIMAL(18,4) NOT NULL DEFAULT 0,
  productofraccionario TINYINT NOT NULL DEFAULT 0,
  formulario INT NOT NULL DEFAULT 0,
  serieticket INT NOT NULL DEFAULT 0,
  numeroalmacen INT NOT NULL DEFAULT 0,
  idempresa INT NOT NULL DEFAULT 0,
  numeroclientemesa INT NOT NULL DEFAULT 1,
  pcostoultimo DECIMAL(18,4) NOT NULL DEFAULT 0,
  entregarenventanilla TINYINT NOT NULL DEFAULT 0,
  ieps DECIMAL(18,4) NOT NULL DEFAULT 0,
  tasaieps DECIMAL(18,4) NOT NULL DEFAULT 0,
  claveproductosat VARCHAR(20) NOT NULL DEFAULT '',
  claveunidadmedidasat VARCHAR(20) NOT NULL DEFAULT '',
  tipoiva INT NOT NULL DEFAULT 1,
  isr DECIMAL(18,4) NOT NULL DEFAULT 0,
  tasaisr DECIMAL(18,4) NOT NULL DEFAULT 0,
  tc DECIMAL(18,4) NOT NULL DEFAULT 1,
  nombremoneda VARCHAR(20) NOT NULL DEFAULT 'MXN',
  descriplarga VARCHAR(1000) NOT NULL DEFAULT '',
  interno VARCHAR(50) NOT NULL DEFAULT '',
  mesaocupada TINYINT NOT NULL DEFAULT 0,
  pcosto DECIMAL(18,4) NOT NULL DEFAULT 0,
  notaderestaurant VARCHAR(256) NOT NULL DEFAULT '',
  numimpresora INT NOT NULL DEFAULT 0,
  comandado TINYINT NOT NULL DEFAULT 0,
  platilloentregado TINYINT NOT NULL DEFAULT 0,
  fechaentregado DATE NULL,
  horaentregado TIME NULL,
  cancelado TINYINT NOT NULL DEFAULT 0,
  folioespera INT NOT NULL DEFAULT 0,
  KEY (idempresa, numeroalmacen, formulario)
);

-- Open accounts per table (idterminal = table number the account is kept under).
CREATE TABLE ventastempmesas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idterminal INT NOT NULL DEFAULT 0,
  idempresa INT NOT NULL DEFAULT 0,
  idbodega INT NOT NULL DEFAULT 0,
  idmesa INT NOT NULL DEFAULT 0,
  idmesero INT NULL,
  reservada TINYINT NOT NULL DEFAULT 0,
  finalizada TINYINT NOT NULL DEFAULT 0,
  inicia DATETIME NULL,
  idcliente INT NOT NULL DEFAULT 0,
  KEY (idempresa, idbodega, idterminal)
);

CREATE TABLE generalesmesas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  numeromesa INT NOT NULL,
  nombremesa VARCHAR(100) NOT NULL DEFAULT '',
  descripciontemporal VARCHAR(100) NOT NULL DEFAULT '',
  numerosillas INT NOT NULL DEFAULT 4,
  idlistaprecios INT NOT NULL DEFAULT 1,
  idmeserodefault INT NULL,
  oculto TINYINT NOT NULL DEFAULT 0,
  UNIQUE KEY (idempresa, idbodega, numeromesa)
);

-- numeromesa is joined into mesaunida.
CREATE TABLE mesasunidas (
  id INT AUTO_INCREMENT PRIMARY KEY,
  idempresa INT NOT NULL,
  idbodega INT NOT NULL,
  numeromesa INT NOT NULL,
  mesaunida INT NOT NULL
);

-- Operations log.
CREATE TABLE master (
  id INT AUTO_INCREMENT PRIMARY KEY,
  fecha DATE NULL,
  hora TIME NULL,
  encargado VARCHAR(100) NOT NULL DEFAULT '',
  cajero VARCHAR(100) NOT NULL DEFAULT '',
  quienautoriza VARCHAR(100) NOT NULL DEFAULT '',
  operacion VARCHAR(255) NOT NULL DEFAULT '',
  monto DECIMAL(18,4) NOT NULL DEFAULT 0,
  memo TEXT NULL,
  folio INT NOT NULL DEFAULT 0,
  cliente VARCHAR(200) NOT NULL DEFAULT '',
  clavecliente INT NOT NULL DEFAULT 0,
  origen VARCHAR(100) NOT NULL DEFAULT '',
  idcaja INT NOT NULL DEFAULT 0,
  idempresa INT NOT NULL DEFAULT 0,
  idcajero INT NOT NULL DEFAULT 0,
  idrespturno INT NOT NULL DEFAULT 0,
  seleccionado VARCHAR(10) NOT NULL DEFAULT '',
  transferido TINYINT NOT NULL DEFAULT 0,
  fechatransferidotpv DATETIME NULL,
  idbodega INT NOT NULL DEFAULT 0
);
