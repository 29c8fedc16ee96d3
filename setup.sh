#!/bin/bash
# Installs from Debian's packages and starts what prinotor needs on this machine: MariaDB loaded with
# database.sql, sudo (main runs it), CUPS with the PDF printer as default (lpr from cups-bsd), and
# the stand-ins in stubs/: the central server on port 80 and the validator at /dev/ttyUSB0.
set -e
cd "$(dirname "$0")"
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server sudo socat cups cups-bsd printer-driver-cups-pdf poppler-utils
service mariadb start
mariadb < database.sql
service cups start
until lpstat -r >/dev/null 2>&1; do sleep 1; done
lpadmin -p PDF -v cups-pdf:/ -E -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
pgrep -f TCP-LISTEN:80 >/dev/null || setsid stubs/central-server.sh >/dev/null 2>&1 &
pgrep -f link=/dev/ttyUSB0 >/dev/null || setsid stubs/validator.sh >/dev/null 2>&1 &
