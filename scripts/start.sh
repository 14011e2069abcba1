#!/usr/bin/env bash
# Starts the app the way its host does: the server replacement on loopback, then the app under
# Robolectric from the launcher activity (src/test/java/com/dalmeria/inevent/AppStart.java), which
# prints the texts on the screen and saves a PNG of it under target/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
port=8080
java -cp "target/classes:$(cat target/classpath.txt)" stubserver.ApiServer "$port" &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.1
done
mvn -q -B surefire:test -Dtest=AppStart -Dinevent.server="http://127.0.0.1:$port/api/"
