#!/usr/bin/env bash
# Runs a command with the back-end stand-in running on 127.0.0.1, then stops the stand-in.
# usage: stubs/server/with-server.sh COMMAND...   (for example: mvn -B -ntp test)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
tls=$here/../../target/stub-tls
bash "$here/tls.sh" "$tls"
python3 "$here/server.py" --cert "$tls" &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  python3 -c "import socket; socket.create_connection(('127.0.0.1', 18080), 1)" 2>/dev/null && break
  sleep 0.2
done
"$@"
