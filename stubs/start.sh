#!/usr/bin/env bash
# Starts the services the back end needs on this machine, installing what is missing:
# dynalite (npm), an in-memory stand-in for DynamoDB, on localhost:8000, and the real
# Redis server (Debian's redis-server) on localhost:6379. A service that already answers is left alone.
set -eu
cd "$(dirname "$0")"

answers() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }

wait_for() {
    for _ in $(seq 1 60); do answers "$1" && return 0; sleep 0.5; done
    echo "nothing answers on localhost:$1" >&2; exit 1
}

if ! answers 8000; then
    [ -x node_modules/.bin/dynalite ] || npm ci --no-audit --no-fund
    nohup node_modules/.bin/dynalite --port 8000 --createTableMs 0 > dynalite.log 2>&1 &
fi
if ! answers 6379; then
    if ! command -v redis-server > /dev/null; then
        apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q redis-server
    fi
    redis-server --port 6379 --bind 127.0.0.1 --daemonize yes --save '' --appendonly no
fi
wait_for 8000
wait_for 6379
echo "dynalite on localhost:8000, redis on localhost:6379"
