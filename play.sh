#!/usr/bin/env bash
# Builds the game, starts the picture server's stand-in (stubs/) on this machine, and opens the
# game in MicroEmulator's window with a 240x320 screen. Closing the window stops both.
set -e
cd "$(dirname "$0")"
python3 -m http.server --bind 127.0.0.1 --directory stubs 18765 >/dev/null 2>&1 &
trap 'kill $!' EXIT
mvn -q -DskipTests package exec:exec
