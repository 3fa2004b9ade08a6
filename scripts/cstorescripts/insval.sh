#!/bin/sh
# Inserts the staged new and changed rows, <table>_insert, into a synced table of the PostgreSQL
# columnar store (after rmdelete.sh and rmdeletealone.sh have removed their old versions).
#
# Usage: insval.sh <table> <database> <user> [<password>]
# Caller: ChangeDataApplier.useDMLForSync when zdb.cstore.scripts.allowed=true (the password is
# left out of the command when it is empty).
# The server is PGHOST:PGPORT (default 127.0.0.1:5432).
set -eu

if [ $# -lt 3 ]; then
    echo "usage: $0 <table> <database> <user> [<password>]" >&2
    exit 2
fi
t="$1"
export PGDATABASE="$2" PGUSER="$3" PGPASSWORD="${4:-}"
export PGHOST="${PGHOST:-127.0.0.1}" PGPORT="${PGPORT:-5432}"

psql -X -q -v ON_ERROR_STOP=1 -c "INSERT INTO ${t} SELECT * FROM ${t}_insert"
