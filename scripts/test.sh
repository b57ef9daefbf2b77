#!/usr/bin/env bash
# Builds the app and runs its tests; extra arguments go to Maven (e.g. -Dtest=MainActivityTest).
# Everything is resolved first; the tests then run offline, as root, in a private network
# namespace where only loopback exists, so DlnaScanner's SSDP multicast never leaves this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test "$@"
exec unshare -n sh -c 'ip link set lo up && ip link set lo multicast on &&
  ip route add 239.0.0.0/8 dev lo src 127.0.0.1 && exec mvn -o -B test "$@"' sh "$@"
