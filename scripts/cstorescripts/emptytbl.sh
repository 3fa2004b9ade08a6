#!/bin/sh
# Empties the staging tables of one synced table in the PostgreSQL columnar store:
# <table>_insert, <table>_delete, <table>_delete_alone, and <table>_temp where it exists.
#
# Usage: emptytbl.sh <table> <database> <user> [<password>]
# Caller: ChangeDataApplier.clearRowsInColStoreStagingTables when zdb.cstore.scripts.allowed=true
# (the password is left out of the command when it is empty).
# The server is PGHOST:PGPORT (default 127.0.0.1:5432).
set -eu

if [ $# -lt 3 ]; then
    echo "usage: $0 <table> <database> <user> [<password>]" >&2
    exit 2
fi
t="$1"
export PGDATABASE="$2" PGUSER="$3" PGPASSWORD="${4:-}"
export PGHOST="${PGHOST:-127.0.0.1}" PGPORT="${PGPORT:-5432}"

psql -X -q -v ON_ERROR_STOP=1 <<SQL
TRUNCATE TABLE ${t}_insert;
TRUNCATE TABLE ${t}_delete;
TRUNCATE TABLE ${t}_delete_alone;
SELECT to_regclass('${t}_temp') IS NOT NULL AS has_temp \gset
\if :has_temp
TRUNCATE TABLE ${t}_temp;
\endif
SQL
