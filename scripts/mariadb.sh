#!/usr/bin/env bash
# Ensures a local MariaDB (127.0.0.1:3306, lower_case_table_names=1) with the formengine
# databases and user. Needs root; safe to run again.
set -euo pipefail
D=/usr/sbin/mariadbd CNF=/etc/mysql/mariadb.conf.d/99-formengine.cnf
die() { echo "mariadb.sh: $*" >&2; exit 1; }
running() { start-stop-daemon --status --exec "$D"; }
sql() { mariadb -uroot -N -B "$@"; }
wait_for() { for _ in $(seq 60); do "$@" && return 0; sleep 1; done; return 1; }
up() { running && mariadb-admin -uroot --silent ping >/dev/null 2>&1; }
[ "$(id -u)" = 0 ] || die "run as root"

if [ ! -x "$D" ]; then
  echo "installing mariadb-server"
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

mkdir -p "${CNF%/*}"
printf '[mariadbd]\nuser = mysql\nbind-address = 127.0.0.1\nport = 3306\nlower_case_table_names = 1\n' > "$CNF.new"
cmp -s "$CNF.new" "$CNF" && rm "$CNF.new" || { mv "$CNF.new" "$CNF"; echo "wrote $CNF"; }
grep -qs '^!includedir /etc/mysql/mariadb.conf.d' /etc/mysql/my.cnf \
  || { echo '!includedir /etc/mysql/mariadb.conf.d/' >> /etc/mysql/my.cnf; echo "my.cnf now includes ${CNF%/*}"; }

if running; then
  wait_for up || die "mariadbd runs but does not answer"
  if [ "$(sql -e 'select @@lower_case_table_names')" != 1 ]; then
    echo "restarting mariadbd for lower_case_table_names=1"
    mariadb-admin -uroot shutdown
    wait_for eval '! running' || die "mariadbd did not stop"
  fi
fi
if ! running; then
  echo "starting mariadbd"
  install -d -o mysql -g mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec "$D"
fi
wait_for up || die "mariadbd did not answer in 60 s (see /var/log/mysql/error.log)"
[ "$(sql -e 'select @@lower_case_table_names')" = 1 ] || die "lower_case_table_names is not 1"

sql <<'SQL'
CREATE DATABASE IF NOT EXISTS formengine;
CREATE DATABASE IF NOT EXISTS formengine_test;
CREATE USER IF NOT EXISTS 'formengine'@'localhost' IDENTIFIED BY 'formengine';
CREATE USER IF NOT EXISTS 'formengine'@'127.0.0.1' IDENTIFIED BY 'formengine';
GRANT ALL PRIVILEGES ON formengine.* TO 'formengine'@'localhost', 'formengine'@'127.0.0.1';
GRANT ALL PRIVILEGES ON formengine_test.* TO 'formengine'@'localhost', 'formengine'@'127.0.0.1';
SQL
echo "mariadb ready: formengine, formengine_test (user formengine) on 127.0.0.1:3306"
