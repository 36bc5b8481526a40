#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven: unpack the AARs that maven-dependency-plugin
# copied (their classes into the class path folders), run aapt over the app's and the AARs'
# resources (R.java and the resource APK that Robolectric loads), and tell Robolectric where those
# are. Usage: android-prep.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
stamp=$target/aar/.done
if [ -f "$stamp" ] && [ -z "$(find "$base/pom.xml" "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, classes folder
  local dir=$target/aar/x/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
res=(); pkgs=()
for a in "$target"/aar/main/*.aar; do
  unpack "$a" "$target/classes"
  dir=$target/aar/x/$(basename "$a" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
for a in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$a")" ] || unpack "$a" "$target/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra" \
  -S "$base/src/main/res" "${res[@]}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ph.pelrerix.smstxt
EOF
touch "$stamp"
