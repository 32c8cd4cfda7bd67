#!/bin/bash
# Usage: android-prepare.sh <target dir> <java.home>
# - unpacks every AAR listed by dependency:build-classpath (target/aars-*.txt):
#   classes.jar (+ libs/*.jar) of runtime AARs -> target/classes, of test-only AARs -> target/test-classes
# - runs aapt v1 over app res + every runtime AAR's res: R.java for app + library packages, resource apk
# - builds the stand-in JNI library libbimostitch from stubs/native into target/native
set -euo pipefail
T="$1"; JH="$2"
FW=/usr/share/android-framework-res/framework-res.apk
U="$T/aars"; mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"
tr ':' '\n' < "$T/aars-main.txt" | sed '/^$/d' > "$U/main.lst"
tr ':' '\n' < "$T/aars-test.txt" | sed '/^$/d' > "$U/test.lst"
RES_ARGS=(); RES_DIRS=(); PKGS=()
n=0
while read -r aar || [ -n "$aar" ]; do
  n=$((n+1)); d="$U/$(printf %03d $n)-$(basename "$aar" .aar)"
  if grep -qxF "$aar" "$U/main.lst"; then dest="$T/classes"; main=1; else dest="$T/test-classes"; main=0; fi
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    # aapt v1 compatibility: <id name=".."/> shorthand, and format= on android: attrs in styleables
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} + 2>/dev/null || true
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  if [ $main = 1 ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res"); RES_DIRS+=("$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < "$U/test.lst"

# aapt v1 rejects forward references (@id/x before @+id/x in a layout): pre-declare every @+id as a value
IDS="$T/aapt-ids/res/values"; mkdir -p "$IDS"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "${RES_DIRS[@]}" | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$IDS/aapt_ids.xml"
RES_ARGS+=(-S "$T/aapt-ids/res")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FW" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libbimostitch.so" stubs/native/*.c
