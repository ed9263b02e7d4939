#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts mariadbd on 127.0.0.1:3306 with
# lower_case_table_names=1, creates the databases and their user, and loads db/schema/*.sql with the seed rows.
# The schema is loaded into each database that is new; with --fresh the databases are dropped and built again first.
# Idempotent: run it as often as you like.
set -e
here=$(cd "$(dirname "$0")" && pwd)
DB=formengine
DB2=formengine_other
USER=formengine
PASS=formengine

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi
# The CJK font of the engine's PDF pages (template variable pdfFonts=/usr/share/fonts/truetype/wqy/wqy-microhei.ttc,0).
if [ ! -f /usr/share/fonts/truetype/wqy/wqy-microhei.ttc ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq fonts-wqy-microhei >/dev/null
fi

sql() { mariadb --protocol=socket -uroot "$@"; }

if mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1 \
   && [ "$(sql -N -e 'select @@lower_case_table_names')" != "1" ]; then
  mariadb-admin --protocol=socket -uroot shutdown
  sleep 2
fi
if ! mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  nohup mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 --lower-case-table-names=1 \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci >/tmp/mariadbd.log 2>&1 &
  for i in $(seq 1 60); do
    mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb-admin --protocol=socket -uroot ping >/dev/null

if [ "$1" = "--fresh" ]; then
  sql -e "drop database if exists $DB; drop database if exists $DB2"
fi
new=$(sql -N -e "select schema_name from information_schema.schemata where schema_name in ('$DB','$DB2')")
sql -e "create database if not exists $DB character set utf8mb4;
        create database if not exists $DB2 character set utf8mb4;
        create user if not exists '$USER'@'127.0.0.1' identified by '$PASS';
        create user if not exists '$USER'@'localhost' identified by '$PASS';
        grant all on $DB.* to '$USER'@'127.0.0.1';
        grant all on $DB.* to '$USER'@'localhost';
        grant all on $DB2.* to '$USER'@'127.0.0.1';
        grant all on $DB2.* to '$USER'@'localhost';"
# The second database gets the same schema, so that the import jobs find their tables there.
for d in $DB $DB2; do
  if ! echo "$new" | grep -qx "$d"; then
    for f in "$here"/schema/*.sql; do
      sql --default-character-set=utf8mb4 "$d" < "$f"
    done
  fi
done
