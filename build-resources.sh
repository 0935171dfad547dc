#!/usr/bin/env bash
# The Android build's part that Maven lacks, run by pom.xml at generate-sources:
# - installs Capacitor from npm (package.json) when node_modules lacks it;
# - unpacks the AARs that maven-dependency-plugin copied: their classes go to target/classes
#   (test-only AARs to target/test-classes), their res/ to aapt;
# - builds resources with Debian's aapt: target/resources.ap_ and the R classes of every library
#   package (the app's own R.java and androidx/viewpager/R.java are committed and stay);
# - merges the app's and Capacitor's assets into target/assets;
# - writes Robolectric's test_config.properties, which points it at all of these.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=$base/target
cap=$base/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

[ -d "$cap" ] || npm ci --no-audit --no-fund

unpack() { # unpack <dir of .aar files> <classes dir> [dir whose AARs are skipped]
  local a d
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -n "${3:-}" ] && [ -f "$3/$(basename "$a")" ] && continue
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    (cd "$2" && jar xf "$d/classes.jar")
    # Debian's aapt takes ids only as <item type="id" .../>
    if [ -d "$d/res/values" ]; then
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
    fi
    echo "$d"
  done
}
main_aars=$(unpack "$t/aars" "$t/classes")
unpack "$t/test-aars" "$t/test-classes" "$t/aars" >/dev/null

res_args=(-S "$base/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for d in $main_aars; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done

rm -rf "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/assets" "$t/generated-sources/r"
cp -r "$base/src/main/assets/." "$cap/assets/." "$t/assets/"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$t/assets" -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$packages"
rm "$t/generated-sources/r/com/belralio/chat/R.java" "$t/generated-sources/r/androidx/viewpager/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.belralio.chat
EOF
