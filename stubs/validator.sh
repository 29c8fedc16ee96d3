#!/bin/sh
# Stand-in for the bill validator (a device that can't be had here): a socat pty pair.
# The program's end is linked at $1 (default /dev/ttyUSB0, the port main opens); the device's end at
# $2 (default /tmp/validator). Bytes written to the device's end reach the program as they are, and
# the packets that the program sends can be read there. Nothing is answered by itself.
exec socat pty,rawer,link="${1:-/dev/ttyUSB0}" pty,rawer,link="${2:-/tmp/validator}"
