#!/bin/sh
# Builds the game, starts the stand-in of the game's server and then the game in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
PORT=${PORT:-8642}
java -cp "$CP" server.GameServer "$PORT" &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main \
	--appclassloader system --resizableDevice 240 320 unnamed.GameMIDlet031611_134143435
