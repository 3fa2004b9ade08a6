#!/bin/sh
# Deletes from a synced table of the PostgreSQL columnar store the rows whose key is in
# <table>_delete_alone (rows deleted in the row store, or cascaded from a deleted parent).
#
# Usage: rmdeletealone.sh <table> <key column> <database> <user> [<password>]
# Caller: ChangeDataApplier.useDMLForSync when zdb.cstore.scripts.allowed=true (key column __ZDBID;
# the password is left out of the command when it is empty).
# The server is PGHOST:PGPORT (default 127.0.0.1:5432).
set -eu

if [ $# -lt 4 ]; then
    echo "usage: $0 <table> <key column> <database> <user> [<password>]" >&2
    exit 2
fi
t="$1"
k="$2"
export PGDATABASE="$3" PGUSER="$4" PGPASSWORD="${5:-}"
export PGHOST="${PGHOST:-127.0.0.1}" PGPORT="${PGPORT:-5432}"

psql -X -q -v ON_ERROR_STOP=1 -c "DELETE FROM ${t} WHERE ${k} IN (SELECT ${k} FROM ${t}_delete_alone)"
