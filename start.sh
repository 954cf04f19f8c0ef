#!/usr/bin/env bash
# Builds the mod and runs it in the example launcher (stubs/.../standin/launcher) against the
# stand-in servers on 127.0.0.1. Type the launcher's lines on standard input; "quit" ends.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dfabric.configDir=run/config \
    -cp "001_abdiksmod/target/abdiksmod-1.0.0.0.jar:$(cat 001_abdiksmod/target/classpath.txt)" \
    standin.launcher.Launcher
