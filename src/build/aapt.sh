#!/usr/bin/env bash
# Build step run by the pom (antrun, generate-sources): unpacks each AAR that Maven copied to
# target/aars, puts its classes on the class path (test-only ones into target/test-classes) and
# runs aapt: R for the app and for every AAR package, and the resource APK Robolectric loads.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aars/unpacked
res=(-S src/main/res)
pkgs=com.android.sds.txz
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in $T/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d $dest -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
    done
    [ $kind = main ] || continue
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    if [ -n "$p" ]; then pkgs=$pkgs:$p; fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" "${res[@]}" \
  -A src/main/resources/assets -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $pkgs
