#!/bin/bash
# Unpacks the AAR dependencies onto the class path and compiles the resources with Debian's aapt into
# com.meltetor.hott.viewer2.R, gde.lib.R and the libraries' own R classes (same ids).
set -e
cd "$(dirname "$0")/.."
out=target/aar; res=""; pkgs=gde.lib
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
for aar in $out/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "../$(basename "$aar")")
  [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar" && rm -rf META-INF)
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res="$res -S $dir/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.meltetor.hott.viewer2
EOP
