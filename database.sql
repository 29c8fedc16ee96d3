-- Local database of the box (DataCom) and the central database that connection.txt names (DataComF).
-- DataCom logs in as root over TCP with its own password; the socket login stays for this setup.
ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('<DB_PASSWORD>');

CREATE DATABASE IF NOT EXISTS donation;
USE donation;
CREATE TABLE IF NOT EXISTS parameter (field VARCHAR(32) NOT NULL, value VARCHAR(255));
CREATE TABLE IF NOT EXISTS counter (field VARCHAR(32) NOT NULL PRIMARY KEY, count INT NOT NULL);
CREATE TABLE IF NOT EXISTS cashin (denom INT NOT NULL, shift VARCHAR(8) NOT NULL, datetime DATETIME NOT NULL);
CREATE TABLE IF NOT EXISTS shift (shift VARCHAR(8) NOT NULL, datetime DATETIME NOT NULL);
INSERT IGNORE INTO counter (field, count) VALUES ('shift', 1);

CREATE DATABASE IF NOT EXISTS central;
USE central;
CREATE TABLE IF NOT EXISTS log_heartbeat (id_tabung VARCHAR(16) NOT NULL, heartbeat_at DATETIME NOT NULL);
