#!/usr/bin/env bash
# Prepares the WmTN database: creates the tn role and database on the PostgreSQL server at
# $TN_DB_HOST:$TN_DB_PORT (default 127.0.0.1:5432) where they are missing and loads schema.sql.
# Safe to run twice. Only where no server answers does it install Debian's postgresql and start it.
set -euo pipefail
HOST=${TN_DB_HOST:-127.0.0.1}
PORT=${TN_DB_PORT:-5432}
DIR=$(cd "$(dirname "$0")" && pwd)

if ! pg_isready -q -h "$HOST" -p "$PORT" 2>/dev/null; then
    if ! ls /etc/postgresql/*/main >/dev/null 2>&1; then
        apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
    fi
    pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | head -1)" main start || true
    for _ in $(seq 30); do pg_isready -q -h "$HOST" -p "$PORT" && break; sleep 1; done
fi

# As the postgres superuser: over TCP where trust is set, else over the local socket as the postgres user.
admin() {
    if psql -h "$HOST" -p "$PORT" -U postgres -w -c 'select 1' >/dev/null 2>&1; then
        psql -h "$HOST" -p "$PORT" -U postgres -w -v ON_ERROR_STOP=1 -qAt "$@"
    else
        runuser -u postgres -- psql -p "$PORT" -v ON_ERROR_STOP=1 -qAt "$@"
    fi
}

if [ "$(admin -c "select 1 from pg_roles where rolname = 'tn'")" != "1" ]; then
    admin -c "create role tn login password 'tn'"
fi
if [ "$(admin -c "select 1 from pg_database where datname = 'tn'")" != "1" ]; then
    admin -c "create database tn owner tn"
fi
PGPASSWORD=tn PGOPTIONS="--client-min-messages=warning" psql -h "$HOST" -p "$PORT" -U tn -d tn -v ON_ERROR_STOP=1 -q -f "$DIR/schema.sql"
