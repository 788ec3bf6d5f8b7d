#!/usr/bin/env bash
# Developer compile check: one build at a time (lock); errors to target/kc/errors.txt.
cd "$(dirname "$0")/.."
mkdir -p target/kc
exec 9>/tmp/kc.lock
flock 9
KC=1 mvn -o -q -B compile "$@" > target/kc/log.txt 2>&1
grep -E '^\[ERROR\] .*\.kt|^e: ' target/kc/log.txt | sed 's/^\[ERROR\] //' | sort -u > target/kc/errors.txt
grep -E '^ERROR|aapt|res.sh' target/kc/log.txt | head -20
echo "$(wc -l < target/kc/errors.txt) errors in target/kc/errors.txt ($(date +%T))"
