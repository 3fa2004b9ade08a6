-- Stand-in for the columnar PostgreSQL's `cstore_server` foreign server (the columnar storage
-- extension behind it cannot be had here).
--
-- The code creates its column-store tables as
--     create foreign Table T_1 (__ZDBID BIGINT NOT NULL, c varchar(20)) SERVER cstore_server [OPTIONS(compression 'pglz')]
-- and then runs INSERT, UPDATE, DELETE, TRUNCATE, COPY ... FROM '<file>', ANALYZE, views and
-- DROP FOREIGN TABLE on them. Here `cstore_server` is a postgres_fdw server that loops back into
-- this same database:
--   * an event trigger on CREATE FOREIGN TABLE ... SERVER cstore_server creates a plain backing
--     table cstore_data.ft_<oid of the foreign table> with the same columns (types and NOT NULL)
--     and points the foreign table at it (options schema_name, table_name);
--   * an event trigger on every drop removes the backing table of each dropped foreign table, so
--     DROP FOREIGN TABLE (also DROP SCHEMA ... CASCADE) leaves nothing behind;
--   * the wrapper accepts the table option compression (and ignores it) and otherwise checks
--     options exactly as postgres_fdw does;
--   * every role reaches the backing tables as itself (a user mapping per role with its own name;
--     the loopback connection needs no password, which trust authentication on the loopback
--     address gives). Login roles that exist when this file is loaded get their mapping now, a role
--     creating a cstore_server table gets it then; a later role that only reads such tables gets
--     one by loading this file again.
--
-- Load it as a superuser into the columnar database (`reports`), e.g.
--     psql -h 127.0.0.1 -U postgres -d reports -v ON_ERROR_STOP=1 -f stubs/cstore_server.sql
-- Loading it again changes nothing that exists (existing foreign tables and their data stay).
--
-- Limits of the stand-in: the backing table lives in another session (the loopback connection),
-- so within one open transaction a table created by CREATE FOREIGN TABLE is not yet usable, and a
-- table written to in a transaction cannot be dropped later in that same transaction (the drop
-- waits for the loopback session, which waits for the commit). Run DDL in autocommit, as the code
-- does. VACUUM of such a table (the table rewrite) succeeds with a warning and skips it, since
-- PostgreSQL vacuums no foreign table; autovacuum looks after the backing tables.

BEGIN;

CREATE EXTENSION IF NOT EXISTS postgres_fdw;

-- Functions of the stand-in (owned by the loading superuser) and the backing tables (owned by the
-- role that created the foreign table).
CREATE SCHEMA IF NOT EXISTS cstore_stand_in;
CREATE SCHEMA IF NOT EXISTS cstore_data;
GRANT USAGE ON SCHEMA cstore_stand_in TO PUBLIC;
GRANT USAGE, CREATE ON SCHEMA cstore_data TO PUBLIC;

-- Validator: the compression table option is let through, everything else goes to postgres_fdw's validator.
DO $do$
DECLARE
    fdw_schema text := (SELECT n.nspname FROM pg_extension e JOIN pg_namespace n ON n.oid = e.extnamespace WHERE e.extname = 'postgres_fdw');
BEGIN
    EXECUTE format($f$
        CREATE OR REPLACE FUNCTION cstore_stand_in.validator(options text[], catalog oid) RETURNS void
        LANGUAGE plpgsql AS $body$
        DECLARE
            opt text;
            others text[] := '{}';
        BEGIN
            FOREACH opt IN ARRAY coalesce(options, '{}') LOOP
                CONTINUE WHEN catalog = 'pg_catalog.pg_foreign_table'::regclass AND opt LIKE 'compression=%%';
                others := others || opt;
            END LOOP;
            PERFORM %I.postgres_fdw_validator(others, catalog);
        END
        $body$
    $f$, fdw_schema);

    IF NOT EXISTS (SELECT 1 FROM pg_foreign_data_wrapper WHERE fdwname = 'cstore_stand_in_fdw') THEN
        EXECUTE format('CREATE FOREIGN DATA WRAPPER cstore_stand_in_fdw HANDLER %I.postgres_fdw_handler VALIDATOR cstore_stand_in.validator', fdw_schema);
    END IF;
END
$do$;

-- The server, looping back into this database over the address and port of this connection.
DO $do$
DECLARE
    loop_host text := coalesce(host(inet_server_addr()), '127.0.0.1');
    loop_port text := coalesce(inet_server_port(), current_setting('port')::int)::text;
    server_fdw name := (SELECT w.fdwname FROM pg_foreign_server s JOIN pg_foreign_data_wrapper w ON w.oid = s.srvfdw WHERE s.srvname = 'cstore_server');
BEGIN
    IF server_fdw IS NULL THEN
        EXECUTE format('CREATE SERVER cstore_server FOREIGN DATA WRAPPER cstore_stand_in_fdw OPTIONS (host %L, port %L, dbname %L, batch_size %L)',
                       loop_host, loop_port, current_database(), '1000');
    ELSIF server_fdw <> 'cstore_stand_in_fdw' THEN
        RAISE EXCEPTION 'cstore_server already exists here with foreign-data wrapper %', server_fdw;
    END IF;
END
$do$;
GRANT USAGE ON FOREIGN SERVER cstore_server TO PUBLIC;

-- A user mapping of the role to itself. Setting password_required needs a superuser, hence SECURITY
-- DEFINER; any role may call it, since a mapping of a role to its own name gives no one more rights.
CREATE OR REPLACE FUNCTION cstore_stand_in.ensure_user_mapping(role_name name) RETURNS void
LANGUAGE plpgsql SECURITY DEFINER SET search_path = pg_catalog AS $body$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_user_mappings WHERE srvname = 'cstore_server' AND usename = role_name) THEN
        EXECUTE format('CREATE USER MAPPING FOR %I SERVER cstore_server OPTIONS (user %L, password_required %L)',
                       role_name, role_name, 'false');
    END IF;
END
$body$;

DO $do$ BEGIN PERFORM cstore_stand_in.ensure_user_mapping(rolname) FROM pg_roles WHERE rolcanlogin; END $do$;

-- CREATE FOREIGN TABLE ... SERVER cstore_server: create the backing table and point the foreign
-- table at it. Runs as the creating role, which then owns the backing table.
CREATE OR REPLACE FUNCTION cstore_stand_in.create_backing_table() RETURNS event_trigger
LANGUAGE plpgsql AS $body$
DECLARE
    cmd record;
    backing text;
    columns text;
BEGIN
    FOR cmd IN SELECT objid FROM pg_event_trigger_ddl_commands() WHERE object_type = 'foreign table' LOOP
        CONTINUE WHEN NOT EXISTS (SELECT 1 FROM pg_foreign_table t JOIN pg_foreign_server s ON s.oid = t.ftserver
                                  WHERE t.ftrelid = cmd.objid AND s.srvname = 'cstore_server');
        backing := 'ft_' || cmd.objid;
        SELECT string_agg(format('%I %s%s', attname, format_type(atttypid, atttypmod),
                                 CASE WHEN attnotnull THEN ' NOT NULL' ELSE '' END), ', ' ORDER BY attnum)
          INTO columns
          FROM pg_attribute
         WHERE attrelid = cmd.objid AND attnum > 0 AND NOT attisdropped;
        EXECUTE format('CREATE TABLE cstore_data.%I (%s)', backing, coalesce(columns, ''));
        EXECUTE format('ALTER FOREIGN TABLE %s OPTIONS (ADD schema_name %L, ADD table_name %L)',
                       cmd.objid::regclass, 'cstore_data', backing);
        PERFORM cstore_stand_in.ensure_user_mapping(current_user);
    END LOOP;
END
$body$;

-- Any drop of a foreign table: drop its backing table too.
CREATE OR REPLACE FUNCTION cstore_stand_in.drop_backing_table() RETURNS event_trigger
LANGUAGE plpgsql AS $body$
DECLARE
    obj record;
BEGIN
    FOR obj IN SELECT objid FROM pg_event_trigger_dropped_objects() WHERE object_type = 'foreign table' LOOP
        IF to_regclass(format('cstore_data.%I', 'ft_' || obj.objid)) IS NOT NULL THEN
            EXECUTE format('DROP TABLE cstore_data.%I', 'ft_' || obj.objid);
        END IF;
    END LOOP;
END
$body$;

DROP EVENT TRIGGER IF EXISTS cstore_stand_in_create;
CREATE EVENT TRIGGER cstore_stand_in_create ON ddl_command_end WHEN TAG IN ('CREATE FOREIGN TABLE')
    EXECUTE FUNCTION cstore_stand_in.create_backing_table();
DROP EVENT TRIGGER IF EXISTS cstore_stand_in_drop;
CREATE EVENT TRIGGER cstore_stand_in_drop ON sql_drop
    EXECUTE FUNCTION cstore_stand_in.drop_backing_table();

COMMIT;
