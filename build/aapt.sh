#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class paths and runs aapt over the app's
# resources and theirs: R.java for every package, the resource APK, and Robolectric's test_config.
set -euo pipefail
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
GEN=$B/generated-sources/aapt
CFG=$B/generated-resources/aapt/com/android/tools
mkdir -p "$GEN" "$CFG" "$B/classes" "$B/test-classes" "$B/aar"
res=() pkgs=()
for a in "$B"/aars/*.aar; do
  n=$(basename "$a" .aar); d=$B/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    # test-scoped AARs (androidx.test) go to the test class path only
    if [ -e "$B/aars/main/$n.aar" ]; then out=$B/classes; else out=$B/test-classes; fi
    unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'
    [ -f "$d/res/values/values.xml" ] && sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
ASSETS=()
[ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
aapt package -f -m -J "$GEN" -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res[@]}" \
  "${ASSETS[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$B/resources.ap_"
cat > "$CFG/test_config.properties" <<EOT
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.syririx.ime
EOT
