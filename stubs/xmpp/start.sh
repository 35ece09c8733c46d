#!/bin/bash
# Starts the stand-in XMPP server (Debian's prosody) for the app's tests and start command.
# Usage: start.sh [RUN_DIR]   (default /tmp/lannorio-xmpp)
# Makes once a self-signed certificate for localhost and RUN_DIR/truststore.jks (password
# changeit) for the test JVM, writes RUN_DIR/prosody.cfg.lua, wipes RUN_DIR/data, starts prosody
# and waits until port 5222 accepts. Does nothing if it is already running.
set -eu

RUN_DIR=${1:-/tmp/lannorio-xmpp}
STUB_DIR=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$RUN_DIR"
RUN_DIR=$(cd "$RUN_DIR" && pwd)
PIDFILE="$RUN_DIR/prosody.pid"
CFG="$RUN_DIR/prosody.cfg.lua"

port_open() {
    (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null
}

command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install -y prosody prosody-modules)" >&2; exit 1; }

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    echo "prosody already running (pid $(cat "$PIDFILE"))"
    exit 0
fi

if [ ! -f "$RUN_DIR/certs/localhost.crt" ] || [ ! -f "$RUN_DIR/truststore.jks" ]; then
    mkdir -p "$RUN_DIR/certs"
    rm -f "$RUN_DIR/truststore.jks"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 \
        -keyout "$RUN_DIR/certs/localhost.key" -out "$RUN_DIR/certs/localhost.crt" \
        -subj /CN=localhost -addext subjectAltName=DNS:localhost 2>/dev/null
    keytool -importcert -noprompt -alias localhost -file "$RUN_DIR/certs/localhost.crt" \
        -keystore "$RUN_DIR/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
fi

rm -rf "$RUN_DIR/data"
mkdir -p "$RUN_DIR/data"
rm -f "$PIDFILE"

cat > "$CFG" <<CFGEOF
-- Runtime configuration of the stand-in XMPP server, written by $STUB_DIR/start.sh.
run_as_root = true
data_path = "$RUN_DIR/data"
pidfile = "$PIDFILE"
log = { info = "$RUN_DIR/prosody.log" }
plugin_paths = { "$STUB_DIR" }
ssl = { certificate = "$RUN_DIR/certs/localhost.crt"; key = "$RUN_DIR/certs/localhost.key" }
Include "$STUB_DIR/prosody.cfg.lua"
CFGEOF

prosody --config "$CFG" -D >>"$RUN_DIR/prosody.out" 2>&1 &

i=0
until [ -f "$PIDFILE" ] && port_open; do
    i=$((i + 1))
    if [ "$i" -ge 100 ]; then
        echo "prosody did not open port 5222 within 20 s; see $RUN_DIR/prosody.log and $RUN_DIR/prosody.out" >&2
        exit 1
    fi
    sleep 0.2
done
echo "prosody running on localhost:5222 (run dir $RUN_DIR)"
