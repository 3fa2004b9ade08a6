#!/bin/sh
# Turns one MariaDB/MySQL "SELECT ... INTO OUTFILE" batch file, written with
#   FIELDS TERMINATED BY ',' ENCLOSED BY '"' LINES TERMINATED BY '\n' (ESCAPED BY '\' by default),
# into a CSV file that PostgreSQL reads with
#   COPY <table> FROM '<file>' WITH (FORMAT csv, DELIMITER ',', QUOTE '"', NULL '\N').
# The file is rewritten in place; the second argument is the scratch file used on the way.
#
# Usage: removeslash.sh <batch file> <scratch file>
# Caller: ParallelFastLoader.exec (PostgreSQL engine, every table but the _delete ones).
#
# The MySQL escapes and what becomes of them:
#   \N (unquoted, SQL NULL)   stays \N, the NULL string of the COPY
#   \\                        \
#   \"                        ""   (CSV doubles the quote inside a quoted value)
#   \<newline>                <newline> (inside the quoted value)
#   \0 (NUL)                  dropped (PostgreSQL text cannot hold it)
#   \<any other character>    that character
set -eu

if [ $# -ne 2 ]; then
    echo "usage: $0 <batch file> <scratch file>" >&2
    exit 2
fi
in="$1"
tmp="$2"

perl -pe 's/\\(.)/$1 eq q(") ? q("") : $1 eq q(N) ? q(\N) : $1 eq q(0) ? q() : $1/gse' "$in" > "$tmp"
mv -f "$tmp" "$in"
chmod 0644 "$in"
