#!/bin/bash
# Generates R for the app and for each library that has resources (--extra-packages), and the
# resources package (target/resources.ap_) that Robolectric reads. The app's res comes first.
# First unpacks each AAR that Maven copied to target/aar-files, since javac cannot read inside an
# .aar: its classes go onto the main classpath, Robolectric's own two AARs onto the test classpath.
set -e
cd "$(dirname "$0")/.."
for f in target/aar-files/*.aar; do
  d=target/aars/$(basename "$f" .aar)
  [ "$d" -nt "$f" ] && continue
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  case "$d" in
    *.monitor|*.espresso-idling-resource) out=target/test-classes ;;
    *) out=target/classes ;;
  esac
  mkdir -p "$out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  touch "$d"
done
res=(-S src/main/res)
pkgs=()
for d in target/aars/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p target/generated-sources/r
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
