#!/bin/sh
# Stand-in for the signage PC's network set-up: prints a hosts file, for the JVM's
# -Djdk.net.hosts.file, that maps localhost to 127.0.0.1 and this machine's name to its
# first non-loopback address, whose interface has the MAC address that StartupMod sends.
set -- $(hostname -I)
echo "127.0.0.1 localhost"
echo "$1 $(hostname)"
