# Sourced by the launchers ElletraDesktop and qbsocket.exe: does what the product's
# native LaunchAnywhere launcher did. $1 is the program's name (its .lax), the rest
# its arguments. The user folder (configroot) is $ELLETRA_CONFIGROOT, else ~/.elletra:
# made on first start, with the shipped default settings.
name=$1; shift
app=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$app")
conf=${ELLETRA_CONFIGROOT:-$HOME/.elletra}
mkdir -p "$conf/config" "$conf/tpacks" "$conf/outbound" "$conf/inbound"
[ -f "$conf/config/preferences.dat" ] || cp "$app/config/preferences.dat" "$conf/config/"
tmp=$(mktemp)
printf 'programroot=%s\nconfigroot=%s\nlogFile=%s\n' "$app" "$conf" "$conf/$name.log" > "$tmp"
cd "$app"
exec java -cp "$top/target/classes:$top/target/lib/*" -Djava.library.path="$top/target/natives" \
    $ELLETRA_JAVA_OPTS com.zerog.lax.LAX "$name.lax" "$tmp" "$@"
