#!/bin/bash
# Unpacks the support library AARs onto the class path and links the app's resources with aapt.
set -e
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aar-x && mkdir -p $out/aar-x $out/classes $out/test-classes $out/generated-sources/r
res=(); pkgs=()
for aar in $out/aar/*.aar; do
  d=$out/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  case "$(basename "$aar")" in androidx.test.monitor-*) dest=$out/test-classes;; *) dest=$out/classes;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r -F $out/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
