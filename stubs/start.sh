#!/usr/bin/env bash
# Starts the local stand-ins of the hosts the app talks to (all on this machine, loopback only):
#   MariaDB 127.0.0.1:3306 with database nornelia (re)created from db/schema.sql + db/demo.sql,
#   dnsmasq (DNS for *.example -> 127.0.0.1) on 127.0.0.53:53, prosody (XMPP servidor.example) on 127.0.0.1:5222
#   with the kitchen-printer stand-in caja1@servidor.example, and the HTTPS stand-in (stubs/HttpsStandIn.java) on 127.0.0.1:443.
# Idempotent; run from anywhere (works in the repo root). Run folder: target/stubs. Stop with stubs/stop.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
STUBS=$ROOT/stubs
RUN=$ROOT/target/stubs
CERTS=$RUN/certs
JAR=$RUN/lib/mariadb-java-client-3.5.3.jar
CAJA1_CLAVE=caja1-clave
export COMANDERA_STUBS_RUN=$RUN COMANDERA_STUBS_DIR=$STUBS
mkdir -p "$CERTS" "$RUN/lib" "$RUN/archivos" "$RUN/prosody-data"

die() { echo "stubs/start.sh: $*" >&2; exit 1; }
have() { command -v "$1" >/dev/null 2>&1; }
UPDATED=
apt_install() {
  echo "Installing $*"
  [ -n "$UPDATED" ] || { apt-get update -qq; UPDATED=1; }
  # Keep packaged services (prosody, mariadb) from starting on their own: these scripts start them.
  local policy=
  if [ ! -e /usr/sbin/policy-rc.d ]; then printf '#!/bin/sh\nexit 101\n' >/usr/sbin/policy-rc.d; chmod +x /usr/sbin/policy-rc.d; policy=1; fi
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@" || { [ -z "$policy" ] || rm -f /usr/sbin/policy-rc.d; die "apt-get install $* failed"; }
  [ -z "$policy" ] || rm -f /usr/sbin/policy-rc.d
}
have prosody || apt_install prosody
have dnsmasq || apt_install dnsmasq-base
have openssl || apt_install openssl
have mariadb && [ -x /usr/sbin/mariadbd ] || apt_install mariadb-server mariadb-client
have java && have keytool || apt_install openjdk-17-jdk-headless
[ -f "$JAR" ] || { have mvn || apt_install maven; mvn -q dependency:copy -Dartifact=org.mariadb.jdbc:mariadb-java-client:3.5.3 -DoutputDirectory="$RUN/lib"; }
[ -f "$JAR" ] || die "missing $JAR"

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }
tcp_up() { timeout 1 bash -c "exec 3<>/dev/tcp/$1/$2" 2>/dev/null; }
dns_up() {  # one A query for servidor.example; answer must end in 127.0.0.1
  timeout 2 bash -c 'exec 3<>/dev/udp/127.0.0.53/53
    printf "\x12\x34\x01\x00\x00\x01\x00\x00\x00\x00\x00\x00\x08servidor\x07example\x00\x00\x01\x00\x01" >&3
    dd bs=512 count=1 status=none <&3' 2>/dev/null | tail -c 4 | od -An -tu1 | grep -q '127 *0 *0 *1'
}
wait_for() {  # name check... ; pidfile (may be empty)
  local name=$1 pidfile=$2; shift 2
  for _ in $(seq 1 60); do
    if "$@"; then echo "$name: up"; return 0; fi
    if [ -n "$pidfile" ] && [ -f "$pidfile" ] && ! alive "$pidfile"; then break; fi
    sleep 0.5
  done
  die "$name did not come up (see the logs in $RUN)"
}

# --- certificates: a small test CA and one leaf for every stand-in name ---
if [ ! -f "$CERTS/server.p12" ] || [ ! -f "$RUN/truststore.p12" ] || [ ! -f "$CERTS/servidor.pem" ]; then
  rm -f "$CERTS"/* "$RUN/truststore.p12"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Comandera stand-in test CA" \
    -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign \
    -keyout "$CERTS/ca.key" -out "$CERTS/ca.pem" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=servidor.example" -keyout "$CERTS/servidor.key" -out "$CERTS/servidor.csr" 2>/dev/null
  printf '%s\n' "subjectAltName=DNS:servidor.example,DNS:chat.example,DNS:archivos.example,DNS:www.pos-vendor.example,DNS:pos-vendor.example,DNS:localhost" \
    "basicConstraints=CA:FALSE" "keyUsage=digitalSignature,keyEncipherment" "extendedKeyUsage=serverAuth,clientAuth" >"$CERTS/leaf.ext"
  openssl x509 -req -in "$CERTS/servidor.csr" -CA "$CERTS/ca.pem" -CAkey "$CERTS/ca.key" -set_serial "0x$(openssl rand -hex 8)" \
    -days 3650 -extfile "$CERTS/leaf.ext" -out "$CERTS/servidor.crt" 2>/dev/null
  cat "$CERTS/servidor.crt" "$CERTS/ca.pem" >"$CERTS/servidor.pem"
  openssl pkcs12 -export -name stand-in -in "$CERTS/servidor.crt" -inkey "$CERTS/servidor.key" -certfile "$CERTS/ca.pem" \
    -out "$CERTS/server.p12" -passout pass:changeit
  keytool -importcert -noprompt -storetype PKCS12 -keystore "$RUN/truststore.p12" -storepass changeit \
    -alias comandera-stand-in-ca -file "$CERTS/ca.pem" >/dev/null 2>&1
  chmod 600 "$CERTS"/*.key
  echo "certificates: made in $CERTS (CA: $CERTS/ca.pem, truststore: $RUN/truststore.p12)"
fi

# --- MariaDB ---
if ! mariadb -e 'SELECT 1' >/dev/null 2>&1; then
  install -d -o mysql -g mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
  touch "$RUN/mariadb.started"
fi
wait_for "MariaDB 127.0.0.1:3306" "" tcp_up 127.0.0.1 3306
for _ in $(seq 1 20); do mariadb -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 0.5; done
# root over TCP with an empty password, as the app's demo profile uses it
mariadb -h127.0.0.1 -uroot -e 'SELECT 1' >/dev/null 2>&1 || mariadb -e \
  "CREATE USER IF NOT EXISTS 'root'@'127.0.0.1' IDENTIFIED BY ''; GRANT ALL ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;"
mariadb -e 'DROP DATABASE IF EXISTS nornelia; CREATE DATABASE nornelia CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci'
mariadb nornelia <"$ROOT/db/schema.sql"
mariadb nornelia <"$ROOT/db/demo.sql"
echo "MariaDB: database nornelia loaded from db/schema.sql and db/demo.sql"

# --- DNS (dnsmasq): *.example -> 127.0.0.1 (other record types: no data), any other name: NXDOMAIN; nothing is
# forwarded, and no answer is REFUSED (MiniDNS would then try the next, public, server) ---
if ! alive "$RUN/dnsmasq.pid"; then
  dnsmasq --conf-file=/dev/null --no-resolv --no-hosts --bind-interfaces --listen-address=127.0.0.53 --port=53 \
    --address=/example/127.0.0.1 --local=/example/ --address=/#/ --log-queries --pid-file="$RUN/dnsmasq.pid" --log-facility="$RUN/dnsmasq.log"
fi
wait_for "dnsmasq 127.0.0.53:53" "$RUN/dnsmasq.pid" dns_up

# --- XMPP (prosody) with the kitchen-printer stand-in ---
prosodyctl --config "$STUBS/prosody.cfg.lua" register caja1 servidor.example "$CAJA1_CLAVE" >/dev/null
if ! alive "$RUN/prosody.pid"; then
  rm -f "$RUN/prosody.pid"
  setsid nohup prosody --config "$STUBS/prosody.cfg.lua" -F >>"$RUN/prosody.out" 2>&1 </dev/null &
fi
wait_for "prosody 127.0.0.1:5222" "$RUN/prosody.pid" tcp_up 127.0.0.1 5222

# --- HTTPS stand-in ---
cp "$STUBS/planes.json" "$STUBS/version_app.json" "$RUN/"
if ! alive "$RUN/https.pid"; then
  setsid nohup java -cp "$JAR" "$STUBS/HttpsStandIn.java" "$RUN" >>"$RUN/https.log" 2>&1 </dev/null &
  echo $! >"$RUN/https.pid"
fi
wait_for "HTTPS stand-in 127.0.0.1:443" "$RUN/https.pid" tcp_up 127.0.0.1 443

echo "stand-ins up; JVM options: -Djdk.net.hosts.file=$STUBS/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
