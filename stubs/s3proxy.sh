#!/usr/bin/env bash
# Stand-in for the S3 service, which can't be had: runs s3proxy (the project's test dependency
# org.gaul:s3proxy) over its filesystem-nio2 store on 127.0.0.1 with a free port, for runs.
# Usage: stubs/s3proxy.sh DATA_DIR [BUCKET]   (BUCKET defaults to "sos")
# It prints the settings that point the S3 providers at it, then serves until stopped. The program
# must sign with the same credentials: AWS_ACCESS_KEY_ID / AWS_SECRET_ACCESS_KEY (or the system
# properties aws.accessKeyId / aws.secretKey), and should run with
# -Dcom.amazonaws.sdk.disableEc2Metadata=true.
set -euo pipefail
data=$(realpath -m "${1:?usage: stubs/s3proxy.sh DATA_DIR [BUCKET]}")
bucket=${2:-sos}
cd "$(dirname "$0")/.."
# A bucket of the filesystem-nio2 store is a folder under its base directory.
mkdir -p "$data/$bucket"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
classpath=$(mktemp)
props=$(mktemp)
trap 'rm -f "$classpath" "$props"' EXIT
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$classpath" >&2
cat > "$props" <<PROPS
s3proxy.endpoint=http://127.0.0.1:$port
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=${AWS_ACCESS_KEY_ID:-sos-local}
s3proxy.credential=${AWS_SECRET_ACCESS_KEY:-sos-local-secret}
jclouds.provider=filesystem-nio2
jclouds.identity=${AWS_ACCESS_KEY_ID:-sos-local}
jclouds.credential=${AWS_SECRET_ACCESS_KEY:-sos-local-secret}
jclouds.filesystem.basedir=$data
PROPS
echo "sos.provider.s3.endpoint=http://127.0.0.1:$port"
echo "sos.provider.s3.bucket=$bucket"
# s3proxy sends System.out and System.err to its logger; the logger must keep the streams it
# started with, or each line it writes is logged again without end.
java -Dorg.slf4j.simpleLogger.cacheOutputStream=true -cp "$(cat "$classpath")" \
    org.gaul.s3proxy.Main --properties "$props"
