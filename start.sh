#!/usr/bin/env bash
# Starts the app: runs the Bananabox stand-in (stubs/) on a free loopback port, saves its URL and
# API key in the app's settings, launches MainActivity under Robolectric and prints the Hub.
set -euo pipefail
cd "$(dirname "$0")"
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
key=${BANANABOX_API_KEY:-dojo-start-key}
python3 stubs/bananabox_stub.py --port "$port" --api-key "$key" > target-stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null; rm -f target-stub.log' EXIT
sleep 1
mvn -B -q -Dstyle.color=never test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Ddojo2box.url="http://127.0.0.1:$port/" -Ddojo2box.key="$key" | grep -v '^\[' || true
