#!/usr/bin/env bash
# Builds the app and runs every test, with the backend stand-in (stubs/Backend.java) running.
set -euo pipefail
cd "$(dirname "$0")"
source stubs/backend.sh
mvn -B test "$@"
