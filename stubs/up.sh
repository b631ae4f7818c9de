#!/usr/bin/env bash
# Brings up the stand-ins for the app's outside servers (not the real servers): starts MariaDB if it is
# not running, reloads the stand-in station database from stubs/db/ (fresh each time), makes the TLS
# keystore target/stubs/standin.jks (one SAN per name in stubs/hosts), and starts stubs/server/StandInServer.java
# on 127.0.0.1:80/443 unless it already answers. Idempotent; run as root from anywhere: bash stubs/up.sh
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
jar=$out/mariadb-java-client.jar
mkdir -p "$out"

# MariaDB
if ! mariadb -e 'select 1' >/dev/null 2>&1; then
  echo "starting MariaDB"
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb -e 'select 1' >/dev/null 2>&1 && break; sleep 0.5; done
  mariadb -e 'select 1' >/dev/null
fi
mariadb -e "DROP DATABASE IF EXISTS station; CREATE DATABASE station CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS 'station'@'localhost' IDENTIFIED BY 'station';
  CREATE USER IF NOT EXISTS 'station'@'127.0.0.1' IDENTIFIED BY 'station';
  GRANT SELECT ON station.* TO 'station'@'localhost';
  GRANT SELECT ON station.* TO 'station'@'127.0.0.1';"
mariadb station < stubs/db/schema.sql
mariadb station < stubs/db/data.sql
# tests switch the app off and on with their own SQL
mariadb -e "GRANT UPDATE ON station.apps TO 'station'@'127.0.0.1'"
# the loyalty stand-in adds members (sign-up) and points (credit)
mariadb -e "GRANT INSERT, UPDATE ON station.loyalty_members TO 'station'@'127.0.0.1'"

# Keystore: remade when stubs/hosts changes (the server is then restarted below)
if [ ! -f "$out/standin.jks" ] || [ stubs/hosts -nt "$out/standin.jks" ]; then
  san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
  rm -f "$out/standin.jks"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
    -ext "SAN=$san" -keystore "$out/standin.jks" -storepass changeit -keypass changeit
fi

# Stand-in server: restarted when its source or the keystore is newer than the running one
answers() { curl -s -o /dev/null --max-time 2 --resolve appdata.example:80:127.0.0.1 'http://appdata.example/app/getnodes.php?table=blog&nid=1'; }
pidfile=$out/server.pid
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
  if [ -n "$(find stubs/server -newer "$pidfile")" ] || [ "$out/standin.jks" -nt "$pidfile" ]; then
    echo "restarting stand-in server"
    kill "$(cat "$pidfile")"
    while kill -0 "$(cat "$pidfile")" 2>/dev/null; do sleep 0.2; done
  fi
fi
if ! answers; then
  [ -f "$jar" ] || mvn -q -B initialize
  echo "starting stand-in server (log: $out/server.log)"
  rm -rf "$out/server" && javac -d "$out/server" stubs/server/*.java
  nohup java -cp "$out/server:$jar" StandInServer >> "$out/server.log" 2>&1 &
  echo $! > "$pidfile"
  for _ in $(seq 120); do answers && break; sleep 0.5; done
  answers || { echo "stand-in server does not answer; see $out/server.log" >&2; exit 1; }
fi
echo "stand-ins up"
