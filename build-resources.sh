#!/usr/bin/env bash
# Runs in Maven's generate-sources, after the AARs are copied into target/aars: unpacks them, puts their
# classes on the compile class path (target/classes), links the app's resources with theirs by
# Debian's aapt (R for the app and for each library package) and tells Robolectric where the
# linked resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
res=()
pkgs=()
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for aar in $(find "$T/aars" -name '*.aar'); do
    [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
for dir in $(find "$T/aars" -name AndroidManifest.xml -printf '%h\n' | sort); do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixlenia.fishvpn
PROPS
