#!/bin/bash
# Starts the MapService server stand-in (stubs.mapservice.MapServiceServer) in the background.
# Run folder: $MAPSERVICE_RUN, default <project>/target/mapservice. It gets a fresh copy of the
# settings, key store, installer and sample mailbox (so runs never consume the committed one),
# the compiled class, mapservice.pid and mapservice.log. Posted documents land in its outbox/.
# Ports: 80/443 from the settings, or $MAPSERVICE_HTTP_PORT / $MAPSERVICE_HTTPS_PORT.
# Stop: kill $(cat <run folder>/mapservice.pid)
set -e
here=$(cd "$(dirname "$0")" && pwd)
run=${MAPSERVICE_RUN:-$here/../../target/mapservice}
mkdir -p "$run"
run=$(cd "$run" && pwd)

# a server left running from this run folder holds the ports
if [ -f "$run/mapservice.pid" ] && kill -0 "$(cat "$run/mapservice.pid")" 2>/dev/null; then
    kill "$(cat "$run/mapservice.pid")"
    sleep 1
fi

rm -rf "$run/mailbox" "$run/outbox"
cp -r "$here/mailbox" "$here/mapservice.properties" "$here/mapservice.jks" "$here/installer.exe" "$run/"
[ -n "$MAPSERVICE_HTTP_PORT" ] && echo "http.port=$MAPSERVICE_HTTP_PORT" >> "$run/mapservice.properties"
[ -n "$MAPSERVICE_HTTPS_PORT" ] && echo "https.port=$MAPSERVICE_HTTPS_PORT" >> "$run/mapservice.properties"

src=$here/src/stubs/mapservice/MapServiceServer.java
if [ ! "$run/classes/stubs/mapservice/MapServiceServer.class" -nt "$src" ]; then
    javac -d "$run/classes" "$src"
fi

nohup java -cp "$run/classes" stubs.mapservice.MapServiceServer "$run/mapservice.properties" \
    > "$run/mapservice.log" 2>&1 < /dev/null &
echo $! > "$run/mapservice.pid"

# wait until it listens
for i in $(seq 50); do
    grep -q "^MapService stand-in on" "$run/mapservice.log" && exit 0
    kill -0 "$(cat "$run/mapservice.pid")" 2>/dev/null || break
    sleep 0.2
done
cat "$run/mapservice.log" >&2
exit 1
