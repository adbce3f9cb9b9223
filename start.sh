#!/bin/sh
# Builds the suite jar and opens MicroEmulator on it: its launcher lists every game of the suite.
# The emulator gets its own classpath (without the suite); the jar is loaded by its MIDlet class loader.
# On a machine without a display, put xvfb-run in front: xvfb-run ./start.sh
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath
javac -nowarn -cp "$(cat target/emulator.classpath)" -d target/start start/SuiteStart.java
exec java -cp "$(cat target/emulator.classpath):target/start" SuiteStart target/games-suite.jar
