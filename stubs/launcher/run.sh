#!/bin/sh
# Stands in for the Android device: builds the app, then runs DeviceLauncher under Robolectric.
# Usage (from the repo root): stubs/launcher/run.sh [PlayAuthActivity|GameActivity|ModuleGameActivity]
# Commands are read from standard input (see DeviceLauncher.java). Extra JVM options, e.g.
# -Dalredor.server.port=43594, go in LAUNCHER_OPTS.
set -e
cd "$(dirname "$0")/../.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/launcher.cp -Dmdep.includeScope=test </dev/null >&2
CP="target/test-classes:target/classes:target/aar/classes.jar:$(cat target/launcher.cp)"
rm -rf target/launcher && mkdir -p target/launcher
javac -nowarn -d target/launcher -cp "$CP" $(find stubs/launcher/src stubs/keystore/src -name '*.java' 2>/dev/null)
exec java -Drobolectric.usePreinstrumentedJars=false -Dalredor.launch.activity="${1:-PlayAuthActivity}" $LAUNCHER_OPTS \
	-cp "target/launcher:$CP" org.junit.runner.JUnitCore org.alredor.stubs.launcher.DeviceLauncher
