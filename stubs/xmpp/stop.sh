#!/bin/bash
# Stops the stand-in XMPP server (Debian's prosody) started by start.sh for the app's tests.
# Usage: stop.sh [RUN_DIR]   (default /tmp/lannorio-xmpp)
set -eu

RUN_DIR=${1:-/tmp/lannorio-xmpp}
PIDFILE="$RUN_DIR/prosody.pid"

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    PID=$(cat "$PIDFILE")
    kill "$PID"
    i=0
    while kill -0 "$PID" 2>/dev/null && [ "$i" -lt 50 ]; do
        i=$((i + 1))
        sleep 0.2
    done
    if kill -0 "$PID" 2>/dev/null; then
        kill -9 "$PID"
    fi
    echo "prosody stopped"
else
    echo "prosody not running"
fi
rm -f "$PIDFILE"
