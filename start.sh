#!/usr/bin/env bash
# Starts the job service on this machine (as root): the stand-ins it needs from stubs/ (sshd on
# loopback, the FTP server on 127.0.0.1:21 and the CDMI server on 127.0.0.1:8091, user pmes /
# pmes1234, each started in the background unless it answers already), the database file (created
# from schema.sql and seeded when absent, by DBSetup), then Jetty on 127.0.0.1:8080 in the
# foreground (Ctrl-C stops it). Arguments go to Maven; -DtargetName= and -Dpmes.config= are also
# honoured by the steps outside Maven.
set -eu
cd "$(dirname "$0")"
T=target; J=()
for a; do case $a in -DtargetName=*) T=${a#*=};; -Dpmes.config=*) J+=("$a");; esac; done
command -v mvn >/dev/null || { apt-get update -qq && apt-get install -y -qq maven; }
bash stubs/bin/start-ssh
mvn -B -q -pl pmes -am "$@" process-classes dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$T/classpath"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
cp=stubs/$T/classes:$(cat "stubs/$T/classpath")
up 21 || { nohup java -cp "$cp" ftpstub.FTPServer 21 /tmp/pmes/ftp pmes pmes1234 >/tmp/pmes/ftp.log 2>&1 & }
up 8091 || { nohup java -cp "$cp" cdmistub.CDMIServer 8091 /tmp/pmes/cdmi pmes pmes1234 >/tmp/pmes/cdmi.log 2>&1 & }
java "${J[@]}" -cp "pmes/$T/classes:$(cat "pmes/$T/classpath")" com.zalderen.pmes.db.DBSetup
exec mvn -B -pl pmes -am -Dmaven.test.skip=true "$@" jetty:run
