#!/usr/bin/env bash
# Starts a MariaDB for the authorization server on 127.0.0.1:3306 with database, user and password
# "bennoauth" and the schema, in a new data directory; prints that directory. Stop it with
#   kill "$(cat <directory>/mysqld.pid)"
# Installs Debian's mariadb-server first where it is missing (needs root).
set -eu
cd "$(dirname "$0")"
if ! command -v mariadbd > /dev/null; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server > /dev/null
fi
DB_DIR=$(mktemp -d /tmp/bennoauth-db.XXXXXX)
chown mysql:mysql "$DB_DIR"
mariadb-install-db --user=mysql --datadir="$DB_DIR/data" --skip-test-db > "$DB_DIR/install.log" 2>&1
mariadbd --user=mysql --datadir="$DB_DIR/data" --socket="$DB_DIR/mysqld.sock" --pid-file="$DB_DIR/mysqld.pid" \
    --bind-address=127.0.0.1 --port=3306 --log-error="$DB_DIR/error.log" > /dev/null 2>&1 &
for i in $(seq 60); do
    mariadb-admin --socket="$DB_DIR/mysqld.sock" ping > /dev/null 2>&1 && break
    sleep 1
done
mariadb --socket="$DB_DIR/mysqld.sock" -u root -e "CREATE DATABASE IF NOT EXISTS bennoauth; CREATE USER IF NOT EXISTS 'bennoauth'@'%' IDENTIFIED BY 'bennoauth'; GRANT ALL ON bennoauth.* TO 'bennoauth'@'%';"
mariadb --socket="$DB_DIR/mysqld.sock" -u root bennoauth < src/main/resources/db/mariadb-schema.sql
echo "$DB_DIR"
