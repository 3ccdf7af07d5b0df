#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) with the shipped config, after starting the
# expiry server's stand-in (the config's secureUrl points at it) and the update server's stand-in
# (the shipped version.txt's configURL points at it) on this machine, and prints the screen.
# Usage: bash scripts/start.sh [ZIP VERSION]   (offers ZIP as hot update VERSION)
set -euo pipefail
update=()
if [ $# -gt 0 ]; then
    update=("$(realpath "$1")" "${2:?usage: bash scripts/start.sh [ZIP VERSION]}")
fi
cd "$(dirname "$0")/.."
mvn -B -q test-compile
java -cp target/classes expiry.ExpiryServer 18080 &
server=$!
java -cp target/classes update.UpdateServer 18081 "${update[@]}" &
updates=$!
trap 'kill $server $updates' EXIT
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
