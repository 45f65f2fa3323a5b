#!/bin/sh
# Stand-in for the signage PC's control tool (restart, shutdown, setMonitorOn, setMonitorOff,
# update FILE, upgrade FILE), which DmHndl runs as ./bin/jmonTool.sh: it appends its arguments
# to stubs/jmonTool.log and reboots, powers and installs nothing.
echo "$*" >> "$(dirname "$(readlink -f "$0")")/jmonTool.log"
