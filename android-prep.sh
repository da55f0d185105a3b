#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs to
# target/aars/{main,test}/. Needs Debian's unzip, aapt and android-framework-res (framework-res.apk, API 29).
#  1. classes.jar (+ libs/*.jar) of every AAR -> target/classes (main) or target/test-classes (test).
#  2. aapt: app res + every AAR's res -> one resource table target/resources.ap_ (Robolectric loads it),
#     plus R.java (same ids) for every library package -> target/generated-sources/r.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=() PKGS=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T/aars/$scope"/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  done
done
# aapt (v1) predates aapt2's <id name=".."/> shorthand, and framework-res.apk (API 29) lacks android:lStar (API 31)
find "$T/aar" -path "*/res/values*" -name "*.xml" -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -I "$FW" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# The app's R is hand-written (ids pinned by res/values/public.xml): each of its ids whose resource the
# app ships must be the one aapt assigned; then aapt's copy goes. Launcher art, backup rules and template
# colours are named in R.java but used by no job, so they are not shipped.
R=src/main/java/com/example/rutasonrisafsb/R.java
gen=$T/generated-sources/r/com/example/rutasonrisafsb/R.java
grep -oE '[A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+' "$R" | tr -d ' ' | while IFS== read -r n v; do
  grep -q "int $n=" "$gen" || continue
  grep -q "int $n=$v;" "$gen" || { echo "R.java: $n=$v is not what aapt assigned" >&2; exit 1; }
done
rm -f "$gen"
