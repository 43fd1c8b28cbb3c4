#!/usr/bin/env bash
# Starts the app: MainActivity in Robolectric (src/test/java/.../Launcher.kt) with the click host's
# stand-in on port 8443, in a JVM of its own with the settings that the tests get from pom.xml.
set -euo pipefail
cd "$(dirname "$0")"
bash setup.sh
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false @stubs/jvm.args \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" cz.taltavio.deeplinks.demo.Launcher
