#!/usr/bin/env bash
# Stand-in for the S3 service, which can't be had: runs s3proxy (the project's test dependency
# org.gaul:s3proxy) over its in-memory transient store on 127.0.0.1 with a free port, for runs.
# A filesystem-backed store can't hold an object at a key that is also a prefix, as a folder's
# manifest is; what the transient store holds lasts as long as the script runs.
# Usage: stubs/s3proxy.sh [BUCKET]   (BUCKET defaults to "sos")
# Once the server answers it creates the bucket, prints the settings that point the S3 providers
# at it, then serves until stopped; stopping the script stops the server. The program must sign
# with the same credentials: AWS_ACCESS_KEY_ID / AWS_SECRET_ACCESS_KEY (or the system properties
# aws.accessKeyId / aws.secretKey), and should run with -Dcom.amazonaws.sdk.disableEc2Metadata=true.
set -euo pipefail
bucket=${1:-sos}
identity=${AWS_ACCESS_KEY_ID:-sos-local}
credential=${AWS_SECRET_ACCESS_KEY:-sos-local-secret}
cd "$(dirname "$0")/.."
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
classpath=$(mktemp)
props=$(mktemp)
server=
trap '[ -n "$server" ] && kill "$server" 2>/dev/null; rm -f "$classpath" "$props"' EXIT
trap 'exit 143' TERM INT
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$classpath" >&2
cat > "$props" <<PROPS
s3proxy.endpoint=http://127.0.0.1:$port
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=$identity
s3proxy.credential=$credential
jclouds.provider=transient
jclouds.identity=$identity
jclouds.credential=$credential
PROPS
# s3proxy sends System.out and System.err to its logger; the logger must keep the streams it
# started with, or each line it writes is logged again without end.
java -Dorg.slf4j.simpleLogger.cacheOutputStream=true -cp "$(cat "$classpath")" \
    org.gaul.s3proxy.Main --properties "$props" &
server=$!
# The transient store starts empty: the bucket is created once the server accepts connections
# (the request signed with the SHA-256 of its empty body).
until curl -sf -o /dev/null --aws-sigv4 "aws:amz:us-east-1:s3" --user "$identity:$credential" \
        -H "x-amz-content-sha256: e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855" \
        -X PUT "http://127.0.0.1:$port/$bucket"; do
    kill -0 "$server" 2>/dev/null || { echo "s3proxy stopped" >&2; exit 1; }
    sleep 1
done
echo "sos.provider.s3.endpoint=http://127.0.0.1:$port"
echo "sos.provider.s3.bucket=$bucket"
wait "$server"
