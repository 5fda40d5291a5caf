#!/bin/sh
# Starts or stops the private PostgreSQL cluster that the tests and the start command use:
#   ./db.sh start   a new cluster on 127.0.0.1:55432, database wmdesigner, with the schema files
#                   of src/main/resources loaded
#   ./db.sh stop    stops it
# The cluster runs as the postgres user; its folder is $PGCLUSTER (default /tmp/wmdesigner-pg).
set -e
cd "$(dirname "$0")"
PATH=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | tail -n 1):$PATH
dir=${PGCLUSTER:-/tmp/wmdesigner-pg}
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
case "$1" in
start)
    as_postgres pg_ctl -D "$dir" -m fast -w stop >/dev/null 2>&1 || true
    rm -rf "$dir"
    mkdir -p "$dir"
    [ "$(id -u)" = 0 ] && chown postgres "$dir"
    as_postgres initdb -D "$dir" -U postgres -A trust >/dev/null
    as_postgres pg_ctl -D "$dir" -l "$dir/server.log" -w \
        -o "-p 55432 -c listen_addresses=127.0.0.1 -c max_connections=300 -k $dir" start >/dev/null
    psql -q -h 127.0.0.1 -p 55432 -U postgres -c "CREATE DATABASE wmdesigner"
    for schema in src/main/resources/*.sql; do
        psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 55432 -U postgres -d wmdesigner -f "$schema"
    done
    echo "PostgreSQL started on 127.0.0.1:55432 (database wmdesigner)";;
stop)
    as_postgres pg_ctl -D "$dir" -m fast -w stop >/dev/null
    echo "PostgreSQL stopped";;
*)
    echo "usage: $0 start|stop" >&2
    exit 2;;
esac
