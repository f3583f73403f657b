#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class paths, makes the R classes and
# the resource package with aapt, and writes Robolectric's test config. Argument: framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar"
res=(-S src/main/res)
packages=com.syvetra.widgets.progress
declare -A seen
unpack() { # folder of copied AARs (the test ones hold the main ones too), class output folder
  [ -d "$1" ] || return 0
  for aar in $(find "$1" -name '*.aar' | sort); do
    name=$(basename "$aar" .aar); dir=$t/aar/$name
    [ -n "${seen[$name]:-}" ] && continue
    seen[$name]=1
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
      done
      touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages=$packages:$pkg
  done
}
unpack "$t/aars" "$t/classes"
unpack "$t/test-aars" "$t/test-classes"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
