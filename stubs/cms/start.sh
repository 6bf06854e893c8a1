#!/usr/bin/env bash
# Starts the replacement CMS of this folder (see CmsServer.java) on this machine:
#   bash stubs/cms/start.sh [--data folder] [--port number] [--keystore folder]
# Defaults: the data folder stubs/cms/data, port 443 (the app's URLs have no port; needs root),
# certificate files in target/cms (made on the first start).
set -euo pipefail
cd "$(dirname "$0")/../.."
[ -f target/classes/cms/CmsServer.class ] || mvn -B -q compile
mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cms/classpath.txt >/dev/null
exec java -cp "target/classes:$(cat target/cms/classpath.txt)" cms.CmsServer "$@"
