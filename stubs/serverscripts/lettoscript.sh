#!/bin/sh
# Stand-in for the server's own restart and update scripts (global settings restartServer and
# updateServer), which belong to the server and are not rebuilt: it only records the call, one line
# per call (time, script name, arguments), in the file $LETTO_SCRIPT_LOG (default
# /tmp/lettoscript.log) and prints that line.
line="$(date '+%Y-%m-%d %H:%M:%S') $(basename "$0") $*"
echo "$line" >> "${LETTO_SCRIPT_LOG:-/tmp/lettoscript.log}"
echo "$line"
