#!/bin/bash
# Starts an FTP server for connections/Ftp.java (commons-net FTPClient, `server` preference, port 21,
# active mode, lists, fetches and deletes *.tp and each pack's datafile and pdffile).
# The server is Apache FtpServer (org.apache.ftpserver:ftpserver-core from Maven Central), not a
# stand-in of our own. Its own main (org.apache.ftpserver.main.CommandLine) needs Spring, which the
# build does not carry, so the few lines below only configure it through its factories.
#
# Usage: ftpserver.sh [port, default 21] [home folder]
# Users: users.properties beside this script. Without a home folder, the user's home is a fresh copy
# of the MapService sample mailbox (stubs/mapservice/mailbox/demo), since Ftp.java deletes what it fetches.
# Run folder: $FTP_RUN, default <project>/target/ftp (ftpserver.pid, ftpserver.log, home).
# Jars: $FTP_LIB, default <project>/target/lib (copied there by mvn package).
# Stop: kill $(cat <run folder>/ftpserver.pid)
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-21}
run=${FTP_RUN:-$here/../../target/ftp}
lib=${FTP_LIB:-$here/../../target/lib}
mkdir -p "$run"
run=$(cd "$run" && pwd)

if [ -f "$run/ftpserver.pid" ] && kill -0 "$(cat "$run/ftpserver.pid")" 2>/dev/null; then
    kill "$(cat "$run/ftpserver.pid")"
    sleep 1
fi

rm -rf "$run/home"
if [ -n "$2" ]; then
    ln -s "$(cd "$2" && pwd)" "$run/home"
else
    cp -r "$here/../mapservice/mailbox/demo" "$run/home"
fi

cat > "$run/FtpServerStart.java" <<'JAVA'
import java.io.File;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public class FtpServerStart
{
    public static void main(String[] args) throws Exception
    {
        FtpServerFactory server = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(Integer.parseInt(args[0]));
        server.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(new File(args[1]));
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        server.setUserManager(users.createUserManager());
        server.createServer().start();
        System.out.println("FTP server on 127.0.0.1:" + args[0]);
    }
}
JAVA

cd "$run"
nohup java -cp "$lib/*" "$run/FtpServerStart.java" "$port" "$here/users.properties" \
    > "$run/ftpserver.log" 2>&1 < /dev/null &
echo $! > "$run/ftpserver.pid"

for i in $(seq 100); do
    grep -q "^FTP server on" "$run/ftpserver.log" && exit 0
    kill -0 "$(cat "$run/ftpserver.pid")" 2>/dev/null || break
    sleep 0.2
done
cat "$run/ftpserver.log" >&2
exit 1
