#!/usr/bin/env bash
# The Java and Kotlin sources that are built: src/main/java and stubs/, less the files listed in
# exclude.txt (paths under src/main/java, globs allowed), copied afresh into target/src.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/src; mkdir -p target/src
cp -r src/main/java/. target/src/
if [ -d stubs ]; then cp -r stubs/. target/src/; fi
cd target/src
sed 's/#.*//' "${EXCLUDE:-../../exclude.txt}" | while read -r p; do [ -n "$p" ] && rm -rf $p; done
find . -type d -empty -delete
