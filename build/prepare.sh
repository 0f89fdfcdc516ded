#!/usr/bin/env bash
# Turns the served AARs and Capacitor's npm package into what javac and Robolectric read:
# each AAR's classes in target/classes, R.java for the app's and every library's package,
# the linked resource apk and the merged assets. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm install --no-audit --no-fund --loglevel=error
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/assets
res=() pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes; fi
    done
    if [ -d "$dir/res" ]; then
      # Debian's aapt reads neither <id name="x"/> nor android:lStar (API 31).
      grep -rl -e '<id ' -e 'android:lStar' "$dir/res" | xargs -r sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#name="android:lStar"\s*/>#format="float" name="android_lStar"/>#g' || true
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $CAP/res "${res[@]}" \
  -A $T/assets --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -m -J $T/generated-sources/r -F $T/app.ap_
