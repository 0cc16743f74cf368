#!/bin/bash
# Starts Elletra Desktop on the stand-ins of stubs/: the MapService server stand-in with
# its sample mailbox, a fresh copy of the sample QuickBooks company file, stubs/bin
# (rundll32, regedit) on PATH and the hosts setting that points www.mapservice.example
# at this machine. The user folder is $ELLETRA_CONFIGROOT, default target/demo-user.
set -e
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
export ELLETRA_CONFIGROOT=${ELLETRA_CONFIGROOT:-$top/target/demo-user}
mkdir -p "$ELLETRA_CONFIGROOT"
"$here/mapservice/start.sh"
export QB_COMPANY_FILE=${QB_COMPANY_FILE:-$ELLETRA_CONFIGROOT/qbcompany.xml}
cp "$here/quickbooks/company.xml" "$QB_COMPANY_FILE"
export PATH="$here/bin:$PATH"
export ELLETRA_JAVA_OPTS="-Djdk.net.hosts.file=$here/mapservice/hosts $ELLETRA_JAVA_OPTS"
exec "$top/app/ElletraDesktop" "$@"
