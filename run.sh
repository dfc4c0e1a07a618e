#!/bin/sh
# Starts AbkTools in MicroEmulator's window on a fresh copy of the sample card (stubs/card),
# laid anew in target/card; the MIDlet's own folder on it is Java/jam/AbkTools.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
rm -rf target/card
mkdir -p target/card/Java/jam/AbkTools
cp -r stubs/card/. target/card/
exec java -Dfile.encoding=ISO-8859-1 -Dcom.siemens.mp.io.root=target/card/Java/jam/AbkTools \
	-cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
	--device org/microemu/device/default/sl45i.xml --appclassloader system AbkTools
