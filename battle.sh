#!/bin/sh
# Runs a battle in Robocode from Debian with the built robot: ./battle.sh <battle file> [Robocode options]
set -e
WORK=target/robocode
mkdir -p "$WORK/robots"
cp -r /usr/share/games/robocode/robots/sample "$WORK/robots/"
rm -rf "$WORK/robots/lt"
cp -r target/classes/lt "$WORK/robots/"
BATTLE="$1"
shift
# The window also needs sun.awt, to give each robot its own AWT event queue.
exec java --add-opens java.base/sun.net.www.protocol.jar=ALL-UNNAMED --add-exports java.desktop/sun.awt=ALL-UNNAMED \
    -DWORKINGDIRECTORY="$WORK" -cp /usr/share/java/robocode.jar robocode.Robocode -battle "$BATTLE" "$@"
