#!/bin/bash
# Unpacks the AAR dependencies onto the class path and compiles the resources with Debian's aapt into
# com.meltetor.hott.viewer2.R, gde.lib.R and the libraries' own R classes (same ids).
set -e
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}; out=$t/aar; res=""; pkgs=gde.lib
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $out/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "../$(basename "$aar")")
  [ -f "$dir/classes.jar" ] && (cd $t/classes && jar xf "$dir/classes.jar" && rm -rf META-INF)
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res="$res -S $dir/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.meltetor.hott.viewer2
EOP
