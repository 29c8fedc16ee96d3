#!/bin/sh
# Stand-in for the central server's web front (a server that can't be had here): heartbeat() first
# connects to http://<first line of connection.txt>, so this listens on port 80 and answers every
# request with an empty 200. The central database itself is the `central` database in MariaDB.
exec socat TCP-LISTEN:80,reuseaddr,fork SYSTEM:'echo HTTP/1.0 200 OK; echo'
