#!/usr/bin/env bash
# Starts the app: the backend stand-in, then ACTIVITY (ManagerActivity by default) under
# Robolectric; writes a PNG of its screen and prints where.
set -euo pipefail
cd "$(dirname "$0")"
source stubs/backend.sh
activity="${1:-ManagerActivity}"
mvn -B -q test -Dtest=ScreenTest -Dactivity="$activity"
echo "Screen of $activity written to $(pwd)/target/screen-$activity.png"
