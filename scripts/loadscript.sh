#!/bin/sh
# Loads one CSV batch file into a Vectorwise (Actian Vector) table with vwload.
# Written for the Vectorwise engine (dbType Vectorwise / Vectorwise_Cache); it cannot run on a
# machine without Vector.
#
# Usage: loadscript.sh <database> <table> <file> <true|false>
#   <file>   absolute path of the batch file
#   true     the file has no backslash escapes (load without an escape character)
#   false    the file escapes with a backslash, as MySQL's SELECT ... INTO OUTFILE writes it
# The file is CSV: fields separated by ',', enclosed in '"', NULL written as \N, one row a line.
# Caller: ParallelFastLoader.exec and ChangeDataApplier.populateRowsBySelectIntoOutCSVAndLoad,
# through LinuxCommands.getLoadScriptCommand. A non-zero exit fails the load (ParallelFastLoader
# reports it as a table structure change, which re-syncs the table).
# vwload must be on the PATH of the controller (the Vector installation's environment).
set -eu

if [ $# -ne 4 ]; then
    echo "usage: $0 <database> <table> <file> <true|false>" >&2
    exit 2
fi
db="$1"
table="$2"
file="$3"
noescape="$4"

if [ "$noescape" = "true" ]; then
    exec vwload --table "$table" --fdelim "," --quote '"' --nullvalue '\N' "$db" "$file"
fi
exec vwload --table "$table" --fdelim "," --quote '"' --escape '\' --nullvalue '\N' "$db" "$file"
