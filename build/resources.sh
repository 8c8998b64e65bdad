#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs, compiles the AIDL of stubs/,
# makes R and the resource table with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
base=$1
out=${2:-$base/target}
aars=$out/aar
work=$out/aar-unpacked
mkdir -p "$work" "$out/classes" "$out/generated-sources/r" "$out/generated-sources/aidl" "$out/test-classes/com/android/tools"
framework=/usr/share/android-framework-res/framework-res.apk

resdirs=()
packages=com.journeyui.commonui
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages=$packages:$pkg
    fi
done

aidl_src=$base/stubs/main/aidl
find "$aidl_src" -name 'I*.aidl' | while read -r f; do
    aidl -I"$aidl_src" -o"$out/generated-sources/aidl" "$f"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$base/stubs/res" "${resdirs[@]}" \
    $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
    -I "$framework" \
    --extra-packages "$packages" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
PROPS
