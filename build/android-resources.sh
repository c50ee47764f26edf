#!/usr/bin/env bash
# Android build steps Maven has no plug-in for (no Gradle here):
# unzips the AARs that maven-dependency-plugin copied, puts their classes into the classes folders,
# and runs Debian's aapt to make R (the app's and each library's) and the resource APK Robolectric loads.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resdirs=()
packages=()
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$target/aars/main/$name.aar" ]; then
    classes=$target/classes
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      resdirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  else
    classes=$target/test-classes
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  "${assets[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
