#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks each AAR that copy-dependencies left in target/aars,
# merges their classes into target/aar-classes (for javac and surefire), and runs aapt over the
# project's and the AARs' resources to make R and the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/aar-classes" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/aar-classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"

res=() packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/aar-classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects the <id name="x"/> shorthand of newer AARs.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
# The game's assets, as Android's build packages them.
assets=src/main/assets
[ -d "$assets" ] || { assets=$t/assets; mkdir -p "$assets"; }
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A "$assets" -I "$framework" -J "$t/generated-sources/aapt" \
  -F "$t/resources.ap_" --custom-package com.lorvelia.sdk "${extra[@]}"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$(realpath "$assets")
android_resource_apk=$(realpath "$t/resources.ap_")
android_custom_package=com.lorvelia.sdk
PROPS
