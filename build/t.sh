#!/usr/bin/env bash
# Developer test run: bash build/t.sh TestClass[#method] — one build at a time (lock); log in target/t/.
# The app is compiled again only when its sources changed since the last run.
cd "$(dirname "$0")/.."
mkdir -p target/t
exec 9>/tmp/kc.lock
flock 9
log=target/t/${1//[^A-Za-z0-9]/_}.log
touch target/t/start
if [ -f target/t/stamp ] && [ -z "$(find src/main stubs/src build/res.sh -newer target/t/stamp -print -quit)" ]; then
  mvn -o -q -B build-helper:add-test-source@test-sources resources:testResources kotlin:test-compile@test-compile compiler:testCompile@java-test-compile \
    surefire:test -Dtest="$1" > "$log" 2>&1
else
  touch target/t/stamp.new
  mvn -o -q -B test -Dtest="$1" > "$log" 2>&1
  grep -q 'kotlin-maven-plugin:.*:compile\|aapt' "$log" || mv target/t/stamp.new target/t/stamp
fi
grep -E '^\[ERROR\] .*\.kt' "$log" | head -20
find target/surefire-reports -name '*.txt' -newer target/t/start -exec cat {} + 2>/dev/null | grep -v '^-*$' | cut -c1-400 | head -40
echo "log: $log"
