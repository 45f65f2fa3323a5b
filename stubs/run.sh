#!/usr/bin/env bash
# The start, from the project root after the build: the web server (python3's http.server on
# stubs/web, port WEBPORT, default 8000) and the client in the background, then the DM stand-in
# in the foreground for typed commands; when it ends, the other two are stopped.
cd "$(dirname "$0")/.." || exit 1
port=${WEBPORT:-8000}
sh stubs/hosts.sh > target/hosts || exit 1
python3 -m http.server "$port" --bind 127.0.0.1 --directory stubs/web > target/web.log 2>&1 &
web=$!
PATH="$PATH:$PWD/stubs/bin" java -Djdk.net.hosts.file=target/hosts -jar target/Client.jar > target/client.log 2>&1 &
client=$!
trap 'kill $web $client 2>/dev/null' EXIT
echo "web server on 127.0.0.1:$port; the client's log is in log/; try: webserver 127.0.0.1:$port client.ini"
java stubs/DmServer.java
