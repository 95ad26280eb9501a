#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started (by the pids in target/stubs); MariaDB only if start.sh started it.
set -uo pipefail
cd "$(dirname "$0")/.."
RUN=$PWD/target/stubs
stop_pid() {  # name pid
  local name=$1 pid=$2
  kill -0 "$pid" 2>/dev/null || return 0
  kill "$pid"
  for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || { echo "$name: stopped"; return 0; }; sleep 0.25; done
  kill -9 "$pid" 2>/dev/null; echo "$name: killed"
}
for name in https prosody dnsmasq; do
  f=$RUN/$name.pid
  [ -f "$f" ] && stop_pid "$name" "$(cat "$f")"
  rm -f "$f"
done
if [ -f "$RUN/mariadb.started" ]; then
  [ -f /run/mysqld/mysqld.pid ] && stop_pid mariadb "$(cat /run/mysqld/mysqld.pid)"
  rm -f "$RUN/mariadb.started"
fi
exit 0
