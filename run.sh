#!/bin/sh
# Runs a battle with mn.Combat in Debian's Robocode (package robocode):
#   ./run.sh battles/duel.battle -nodisplay
# Builds first; the build lays out the working folder target/robocode, whose
# robots/ holds the sample robots and the built classes.
set -e
battle=$(realpath "$1")
shift
cd "$(dirname "$0")"
mvn -q -B process-classes
cd target/robocode
exec java --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED \
	--add-exports=java.desktop/sun.awt=ALL-UNNAMED -Xmx512M \
	-DWORKINGDIRECTORY="$PWD" -cp /usr/share/java/robocode.jar \
	robocode.Robocode -battle "$battle" "$@"
