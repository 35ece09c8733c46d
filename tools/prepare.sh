#!/usr/bin/env bash
# Build step run by Maven (generate-sources): copies the sources brought into the build,
# puts the AARs' classes on the class paths and has aapt make R and the resource APK.
# Usage: prepare.sh <project dir> <build dir>
set -euo pipefail
base=$1; bd=$2
fw=/usr/share/android-framework-res/framework-res.apk

# 1. the app's sources: src/main/java less the files listed in excluded-sources.txt
rm -rf "$bd/app-src"; mkdir -p "$bd/app-src"
cp -r "$base/src/main/java/." "$bd/app-src/"
grep -v '^\s*\(#\|$\)' "$base/excluded-sources.txt" | while read -r f; do
  rm -f "$bd/app-src/$f"
done

# 2. AARs: classes.jar (and libs/*.jar) into the main or test class path, res/ for aapt
mkdir -p "$bd/classes" "$bd/test-classes" "$bd/aar"
res_args=(); pkgs=()
for aar in "$bd"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); dir="$bd/aar/$name"
  if [ -f "$bd/aars/main/$name.aar" ]; then out="$bd/classes"; else out="$bd/test-classes"; fi
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    touch "$dir/.done"
  fi
  if [ "$out" = "$bd/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done

# 3. R for the app and every library package with resources, and the APK Robolectric loads
rm -rf "$bd/generated-sources/r"; mkdir -p "$bd/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I "$fw" \
  -J "$bd/generated-sources/r" -F "$bd/resources.ap_"
# the project keeps its own Manifest.java of permission names
rm -f "$bd/generated-sources/r/com/lannorio/android/Manifest.java"
