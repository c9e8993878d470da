#!/usr/bin/env bash
# Run by Maven before compiling: gets Capacitor's Android code, unpacks the AARs that Maven copied
# (classes into target/classes) and links their res into target/app.apk, with each library's R.
set -euo pipefail
cd "$(dirname "$0")/target"
if [ ! -d capacitor ]; then
  npm pack -q @capacitor/android@7.6.10 >/dev/null
  mkdir capacitor && tar xzf capacitor-android-7.6.10.tgz -C capacitor --strip-components=2 package/capacitor
fi
res=(-S capacitor/src/main/res) pkgs=com.getcapacitor.android
for aar in aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
    # aapt v1 reads neither <id name=…/> nor android:lStar (API 31).
    [ ! -d "$d/res" ] || find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
done
mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A capacitor/src/main/assets \
  -F app.apk -J gen --custom-package com.getcapacitor.android --extra-packages "$pkgs"
