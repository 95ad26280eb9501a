-- Stand-in for the chat (XMPP) server servidor.example:5222 that the app and the register's desktop
-- program talk to. Debian's prosody 0.12; started by stubs/start.sh, which sets COMANDERA_STUBS_RUN (run folder)
-- and COMANDERA_STUBS_DIR (this folder). Loopback only, no server-to-server.
local run = ENV_COMANDERA_STUBS_RUN or error("COMANDERA_STUBS_RUN is not set (use stubs/start.sh)")
local stubs = ENV_COMANDERA_STUBS_DIR or error("COMANDERA_STUBS_DIR is not set (use stubs/start.sh)")

run_as_root = true                 -- prosodyctl otherwise switches to the 'prosody' user
data_path = run .. "/prosody-data"
pidfile = run .. "/prosody.pid"
plugin_paths = { stubs }
log = { info = run .. "/prosody.log" }
certificates = run .. "/certs"

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }

admins = { }
authentication = "internal_hashed"
storage = "internal"
c2s_require_encryption = true
allow_registration = true

modules_enabled = {
  "roster", "saslauth", "tls", "disco", "ping", "register", "vcard", "private", "carbons", "blocklist",
}
modules_disabled = { "s2s", "s2s_auth_certs" }

VirtualHost "servidor.example"
  ssl = { certificate = run .. "/certs/servidor.pem", key = run .. "/certs/servidor.key" }
  modules_enabled = { "comanda_impresora", "vcard_vacia" }
  comanda_impresora_usuario = "caja1"
