#!/bin/sh
# Run by LogMgr when the date changes: keeps the newest LogFileMax webclnt*.log files
# in LogDirectory (both from jmon.ini in the working directory) and deletes the older ones.
setting() { sed -n "s/^$1=//p" jmon.ini | tr -d '\r' | head -n 1; }
dir=$(setting LogDirectory)
max=$(setting LogFileMax)
ls "$dir"/webclnt*.log 2>/dev/null | sort -r | tail -n +$((max + 1)) | while read -r f; do rm -f "$f"; done
