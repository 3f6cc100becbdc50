#!/usr/bin/env bash
# Starts the stub servers (stubs/server/MsnStub.java) unless they are running, then Q-MSN in
# MicroEmulator's Swing window, with the settings that point the MSN, Passport and licence
# hosts at this machine. Run it again for a second window, to sign in as a second account.
set -e
cd "$(dirname "$0")"
[ -f target/Q-MSN.jar ] || mvn -q package -DskipTests
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/classpath.txt
if ! (exec 3<>/dev/tcp/127.0.0.1/1863) 2>/dev/null; then
    java stubs/server/MsnStub.java stubs/accounts.txt stubs/passport.jks &
    until (exec 3<>/dev/tcp/127.0.0.1/1863) 2>/dev/null; do sleep 0.5; done
fi
exec java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/passport.jks -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "target/Q-MSN.jar:$(cat target/classpath.txt)" org.microemu.app.Main --appclassloader system msn
