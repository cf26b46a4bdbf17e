#!/usr/bin/env bash
# The start command: builds the app, then runs it under Robolectric (its host here) against the
# replacement server in stubs/. Arguments are steps, e.g.: bash start.sh "link followme://events" "tap Keynote" back
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" \
	com.talnora.android.followme.StartRunner "$@"
