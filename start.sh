#!/usr/bin/env bash
# Starts the app: the backend stand-in, then ACTIVITY (ManagerActivity by default) under
# Robolectric, on tab TAB (0 by default) in language LANG (en or xh); writes a PNG of its screen.
# Usage: bash start.sh [ACTIVITY [TAB [LANG]]]
set -euo pipefail
cd "$(dirname "$0")"
source stubs/backend.sh
activity="${1:-ManagerActivity}"
mvn -B -q test -Dtest=ScreenTest -Dactivity="$activity" -Dtab="${2:-0}" -Dlang="${3:-en}"
ls -t target/screen-*.png | head -1
