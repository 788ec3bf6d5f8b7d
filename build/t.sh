#!/usr/bin/env bash
# Developer test run: bash build/t.sh TestClass[#method] — one build at a time (lock); log in target/t/.
# The app is compiled again only when its sources changed since the last run.
cd "$(dirname "$0")/.."
mkdir -p target/t
exec 9>/tmp/kc.lock
flock 9
log=target/t/${1//[^A-Za-z0-9]/_}.log
if [ -f target/t/stamp ] && [ -z "$(find src/main stubs/src build/res.sh -newer target/t/stamp -print -quit)" ]; then
  mvn -o -q -B resources:testResources kotlin:test-compile@test-compile compiler:testCompile@java-test-compile \
    surefire:test -Dtest="$1" > "$log" 2>&1
else
  touch target/t/stamp.new
  mvn -o -q -B test -Dtest="$1" > "$log" 2>&1
  grep -q 'kotlin-maven-plugin:.*:compile\|aapt' "$log" || mv target/t/stamp.new target/t/stamp
fi
rc=$?
grep -E 'Tests run:|FAIL|ERROR\]' "$log" | grep -v '^\[ERROR\] *$' | head -30
echo "log: $log"
