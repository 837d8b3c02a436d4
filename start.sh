#!/usr/bin/env bash
# Starts the app: the backend stand-in on 127.0.0.1:8765, then SplashActivity through its launcher intent in
# Robolectric (StartTest), followed to the screen it settles on; the picture goes to target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
command -v aapt >/dev/null || { apt-get update && apt-get install -y aapt android-framework-res unzip; }
PORT=${PORT:-8765}
mkdir -p target
mvn -q -f stubs/backend/pom.xml compile exec:java -Dport="$PORT" > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null || true' EXIT
until grep -q "Backend stand-in on" target/backend.log 2>/dev/null; do kill -0 $BACKEND || { cat target/backend.log; exit 1; }; sleep 1; done
COFFEE_WS="http://127.0.0.1:$PORT/coffee/apps/index.php/UserApi12/" mvn -q test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false
