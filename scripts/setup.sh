#!/bin/sh
# Creates the databases of the sync controller on this host and registers it as a CStore node.
# Every step may run again: databases and tables are created only where missing, rows are upserted.
#
#   scripts/setup.sh [cloud]
#       MariaDB: the admin DB (conf/schema/admin.sql) and this node's row in ColDBNode
#       (IPADDRESS = coldb.ipaddress, DBTYPE = COLDB_DBTYPE).
#       PostgreSQL: the columnar database (conf/schema/columnar.sql, stubs/cstore_server.sql).
#       The load folder (source.dir and destination.dir).
#   scripts/setup.sh rowstore <database> [<zsoid> [<zuid>]]
#       MariaDB: a customer's row store (conf/schema/rowstore.sql) in <database>, with <zsoid>
#       its ColDBRowStore row in the admin DB (127.0.0.1, <database>), and with <zuid> its
#       ColDBCustomer row on this node (scheduled syncs on, queries allowed).
#   scripts/setup.sh onpremise [<zsoid> [<zuid>]]
#       The on-premise Postgres build (coldb.onpremise.build=true, coldb.postgres.build=true): one
#       PostgreSQL database, named as the admin DB, holding the admin DB and the row store
#       (conf/schema/admin_pg.sql, rowstore_pg.sql) and, in the schema coldb_dbname, the columnar
#       tables (columnar.sql) on stubs/cstore_server.sql; this node's row; the load folder; and
#       with <zsoid> its ColDBRowStore row pointing at that database; with <zuid> as above.
#
# Names, hosts and users come from conf/coldb.properties. These environment variables override:
#   COLDB_ADMIN_DB  admin DB name         (zdb.rowstore.jbossDBName)
#   COLDB_DBNAME    columnar database     (coldb_dbname)
#   COLDB_LOAD_DIR  load folder           (source.dir and destination.dir)
#   COLDB_IPADDRESS address of this node  (coldb.ipaddress)
#   COLDB_DBTYPE    this node's DBTYPE    (default CStore; CStore_Cache makes a data-cache node)
set -eu

root=$(cd "$(dirname "$0")/.." && pwd)
conf="$root/conf/coldb.properties"

# prop KEY DEFAULT: the value of KEY in conf/coldb.properties, else DEFAULT.
prop() {
    key=$(printf '%s' "$1" | sed 's/[.[\*^$]/\\&/g')
    value=$(sed -n "s/^[[:space:]]*$key[[:space:]]*[=:][[:space:]]*//p" "$conf" | tail -n 1)
    if [ -n "$value" ]; then printf '%s' "$value"; else printf '%s' "$2"; fi
}

admin_db=${COLDB_ADMIN_DB:-$(prop zdb.rowstore.jbossDBName coldbadmin)}
col_db=${COLDB_DBNAME:-$(prop coldb_dbname reports)}
node_ip=${COLDB_IPADDRESS:-$(prop coldb.ipaddress 127.0.0.1)}
node_type=${COLDB_DBTYPE:-CStore}
source_dir=${COLDB_LOAD_DIR:-$(prop source.dir /tmp/coldb-load/)}
destination_dir=${COLDB_LOAD_DIR:-$(prop destination.dir "$source_dir")}

my_host=$(prop zdb.rowstore.jbossDBIpAddr 127.0.0.1)
my_port=$(prop zdb.rowstore.port 3306)
my_user=$(prop zdb.rowstore.jbossDBUserName root)
my_password=$(prop zdb.rowstore.jbossDBPassword "")

system_user=$(prop zdb.rowstore.system.username root)
export PGHOST="$node_ip"
export PGPORT="$(prop coldb.postgres.conn.port 5432)"
export PGUSER="$(prop coldb_grid_username "$system_user")"
export PGPASSWORD="$(prop coldb_grid_passwd "$(prop zdb.rowstore.system.password "")")"
export PGOPTIONS="-c client_min_messages=warning"

# my [DATABASE]: the MariaDB client on the admin DB's server, reading SQL from standard input.
my() {
    MYSQL_PWD="$my_password" mariadb -h "$my_host" -P "$my_port" -u "$my_user" ${1:+"$1"}
}

# pg DATABASE [psql options]: psql stopping at the first error.
pg() {
    db="$1"
    shift
    psql -X -q -v ON_ERROR_STOP=1 -d "$db" "$@"
}

# The SQL text of a string (single quotes doubled).
sql_string() {
    printf "'%s'" "$(printf '%s' "$1" | sed "s/'/''/g")"
}

create_pg_database() {
    pg postgres -v db="$1" <<'SQL'
SELECT format('CREATE DATABASE %I', :'db') WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
}

check_number() {
    case "$1" in
        ''|*[!0-9]*) echo "not a number: $1" >&2; exit 2 ;;
    esac
}

create_load_folder() {
    for dir in "$source_dir" "$destination_dir"; do
        mkdir -p "$dir"
        chmod 0777 "$dir"
    done
}

setup_cloud() {
    echo "MariaDB: admin DB $admin_db"
    echo "CREATE DATABASE IF NOT EXISTS \`$admin_db\`" | my
    my "$admin_db" < "$root/conf/schema/admin.sql"
    echo "INSERT INTO ColDBNode (IPADDRESS, DBTYPE) VALUES ($(sql_string "$node_ip"), $(sql_string "$node_type")) ON DUPLICATE KEY UPDATE DBTYPE = VALUES(DBTYPE)" | my "$admin_db"

    echo "PostgreSQL: columnar database $col_db"
    create_pg_database "$col_db"
    pg "$col_db" -f "$root/conf/schema/columnar.sql" -f "$root/stubs/cstore_server.sql"

    echo "Load folder: $source_dir"
    create_load_folder
}

setup_rowstore() {
    db="$1"
    echo "MariaDB: row store $db"
    echo "CREATE DATABASE IF NOT EXISTS \`$db\`" | my
    my "$db" < "$root/conf/schema/rowstore.sql"
    if [ -n "${2:-}" ]; then
        check_number "$2"
        echo "INSERT INTO ColDBRowStore (ZSOID, IPADDRESS, DBNAME) VALUES ($2, $(sql_string "$my_host"), $(sql_string "$db")) ON DUPLICATE KEY UPDATE IPADDRESS = VALUES(IPADDRESS), DBNAME = VALUES(DBNAME)" | my "$admin_db"
    fi
    if [ -n "${3:-}" ]; then
        check_number "$3"
        # SCHEDULER_TYPE 1: SyncConstants.SCHEDULER_YES_QUERY_ALLOWED
        echo "INSERT INTO ColDBCustomer (ZUID, ZSOID, NODEID, SCHEDULER_TYPE) SELECT $3, $2, NODEID, 1 FROM ColDBNode WHERE IPADDRESS = $(sql_string "$node_ip") ON DUPLICATE KEY UPDATE ZSOID = VALUES(ZSOID), NODEID = VALUES(NODEID), SCHEDULER_TYPE = VALUES(SCHEDULER_TYPE)" | my "$admin_db"
    fi
}

setup_onpremise() {
    export PGHOST="$my_host" PGUSER="$my_user" PGPASSWORD="$my_password"
    echo "PostgreSQL: admin DB, row store and columnar schema $col_db in database $admin_db"
    create_pg_database "$admin_db"
    pg "$admin_db" -f "$root/conf/schema/admin_pg.sql" -f "$root/conf/schema/rowstore_pg.sql"
    pg "$admin_db" -v schema="$col_db" <<'SQL'
SELECT format('CREATE SCHEMA IF NOT EXISTS %I', :'schema') \gexec
SQL
    PGOPTIONS="$PGOPTIONS -c search_path=$col_db" pg "$admin_db" -f "$root/conf/schema/columnar.sql"
    pg "$admin_db" -f "$root/stubs/cstore_server.sql"
    pg "$admin_db" -v ip="$node_ip" -v type="$node_type" <<'SQL'
INSERT INTO ColDBNode (IPADDRESS, DBTYPE) VALUES (:'ip', :'type') ON CONFLICT (IPADDRESS) DO UPDATE SET DBTYPE = EXCLUDED.DBTYPE;
SQL
    if [ -n "${1:-}" ]; then
        check_number "$1"
        pg "$admin_db" -v zsoid="$1" -v ip="$my_host" -v db="$admin_db" <<'SQL'
INSERT INTO ColDBRowStore (ZSOID, IPADDRESS, DBNAME) VALUES (:zsoid, :'ip', :'db') ON CONFLICT (ZSOID) DO UPDATE SET IPADDRESS = EXCLUDED.IPADDRESS, DBNAME = EXCLUDED.DBNAME;
SQL
    fi
    if [ -n "${2:-}" ]; then
        check_number "$2"
        pg "$admin_db" -v zuid="$2" -v zsoid="$1" -v ip="$node_ip" <<'SQL'
INSERT INTO ColDBCustomer (ZUID, ZSOID, NODEID, SCHEDULER_TYPE) SELECT :zuid, :zsoid, NODEID, 1 FROM ColDBNode WHERE IPADDRESS = :'ip' ON CONFLICT (ZUID) DO UPDATE SET ZSOID = EXCLUDED.ZSOID, NODEID = EXCLUDED.NODEID, SCHEDULER_TYPE = EXCLUDED.SCHEDULER_TYPE;
SQL
    fi

    echo "Load folder: $source_dir"
    create_load_folder
}

case "${1:-cloud}" in
    cloud)
        setup_cloud
        ;;
    rowstore)
        if [ $# -lt 2 ]; then
            echo "usage: $0 rowstore <database> [<zsoid> [<zuid>]]" >&2
            exit 2
        fi
        setup_rowstore "$2" "${3:-}" "${4:-}"
        ;;
    onpremise)
        setup_onpremise "${2:-}" "${3:-}"
        ;;
    *)
        echo "usage: $0 [cloud] | rowstore <database> [<zsoid> [<zuid>]] | onpremise [<zsoid> [<zuid>]]" >&2
        exit 2
        ;;
esac
