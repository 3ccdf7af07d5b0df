#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) with the shipped config, after starting the
# expiry server's stand-in on this machine (the config's secureUrl points at it), and prints the screen.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
java -cp target/classes expiry.ExpiryServer 18080 &
server=$!
trap 'kill $server' EXIT
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
