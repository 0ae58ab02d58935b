#!/bin/bash
# Copies src/main/java into target/src-main, leaving out the files listed in left-out.txt
# (one "path  reason" a line, path relative to src/main/java; '#' starts a comment).
set -euo pipefail
cd "${1:-.}"
OUT=target/src-main
rm -rf "$OUT"; mkdir -p "$OUT"
LIST=$(mktemp)
sed -e 's/#.*//' left-out.txt | awk 'NF { print "./" $1 }' | sort -u > "$LIST"
(cd src/main/java && find . -type f | sort | comm -23 - "$LIST" | tar -cf - -T -) | tar -C "$OUT" -xf -
echo "sources.sh: $(find "$OUT" -type f | wc -l) source files, $(wc -l < "$LIST") left out"
rm -f "$LIST"
