#!/bin/sh
# Starts the example host: example/run.sh [-Dname=value ...] COMMAND [ARGUMENTS ...]
# (see README.md). Builds the classes and the class path first when they are missing.
cd "$(dirname "$0")/.." || exit 1
if [ ! -f target/classpath.txt ] || [ ! -d target/test-classes ]; then
	mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test || exit 1
fi
JAVA_OPTIONS=""
while [ "${1#-D}" != "$1" ]; do JAVA_OPTIONS="$JAVA_OPTIONS $1"; shift; done
exec java $JAVA_OPTIONS --add-opens java.base/jdk.internal.loader=ALL-UNNAMED -Djava.security.properties=example/java.security -Duser.home=target/home \
	-cp "target/classes:target/test-classes:$(cat target/classpath.txt)" com.quaterio.update.example.Example "$@"
