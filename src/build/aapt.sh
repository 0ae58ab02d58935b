#!/bin/bash
# Compiles app + AAR resources with Debian's aapt (v1) against API-29 framework-res.apk.
# In:  src/main/res, src/main/AndroidManifest.xml, target/aars/*/res (unpacked AARs)
# Out: target/aapt/resources.ap_ (resources.arsc + res/ + binary manifest) for Robolectric,
#      target/generated-sources/aapt/**/R.java (library R classes; the app's own R.java is committed).
set -euo pipefail
BASE=${1:-.}
cd "$BASE"
FW=/usr/share/android-framework-res/framework-res.apk
OUT=target/aapt
GEN=target/generated-sources/aapt
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/res" "$GEN"
S_ARGS=(-S src/main/res)
PKGS=()
for d in target/aars/*/; do
  name=$(basename "$d")
  # only AARs that declare resources (R.txt non-empty) get an R class / res folder
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  PKGS+=("$pkg")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$OUT/res/$name"
  # aapt v1 does not know AAPT2's <id name="x"/> short form, nor android:lStar (API 31) in framework-res 29
  find "$OUT/res/$name" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
  S_ARGS+=(-S "$OUT/res/$name")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'ru.dravitix.app' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${S_ARGS[@]}" -I "$FW" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
# put android:lStar (API 31, id 0x01010647 in android-all 15) back into the generated ColorStateListItem
# styleable, so androidx.core's ColorStateListInflaterCompat finds R.styleable.ColorStateListItem_android_lStar
python3 - "$GEN" <<'PY'
import glob, re, sys
LSTAR = 0x01010647
for f in glob.glob(sys.argv[1] + '/**/R.java', recursive=True):
    s = open(f).read()
    m = re.search(r'(public static (?:final )?int\[\] ColorStateListItem = \{)([^}]*)(\};)', s)
    if not m or 'ColorStateListItem_android_lStar' in s: continue
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    fields = re.findall(r'public static (?:final )?int ColorStateListItem_(\w+) ?= ?(\d+);', s)
    new = sorted(ids + [LSTAR])
    s = s[:m.start(2)] + '\n            ' + ', '.join('0x%08x' % i for i in new) + '\n        ' + s[m.end(2):]
    for name, idx in fields:
        s = re.sub(r'(int ColorStateListItem_%s ?= ?)\d+;' % name, r'\g<1>%d;' % new.index(ids[int(idx)]), s)
    last = list(re.finditer(r'public static (final )?int ColorStateListItem_\w+ ?= ?\d+;', s))[-1]
    s = s[:last.end()] + '\n        public static %sint ColorStateListItem_android_lStar=%d;' % (last.group(1) or '', new.index(LSTAR)) + s[last.end():]
    open(f, 'w').write(s)
PY
# the app's R.java is committed with fixed ids (public.xml pins them): check, then drop the generated copy
APP_R="$GEN/ru/dravitix/app/R.java"
for line in $(grep -oE 'public static (final )?int [A-Za-z_0-9]+ ?= ?0x[0-9a-f]+' src/main/java/ru/dravitix/app/R.java | sed -E 's/public static (final )?int //; s/ //g'); do
  n=${line%%=*}; v=${line#*=}
  grep -qE "int $n=$v;" "$APP_R" || { echo "aapt.sh: id mismatch for $n (committed $v): $(grep -E "int $n=" "$APP_R")" >&2; exit 1; }
done
rm -f "$APP_R"
echo "aapt.sh: $(unzip -l "$OUT/resources.ap_" | tail -1 | awk '{print $2}') files in $OUT/resources.ap_, R for ${#PKGS[@]} packages"

