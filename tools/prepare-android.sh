#!/usr/bin/env bash
# Called by Maven (generate-sources): takes Capacitor's Android runtime from the npm registry,
# puts the classes of every unpacked AAR on the class path (target/classes), and compiles the
# app's and the libraries' resources with Debian's aapt into the package Robolectric reads.
set -euo pipefail
capacitor_version=$1
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

# Capacitor's sources, res and native-bridge.js, pinned.
if [ ! -f "$target/capacitor/package.json" ]; then
    mkdir -p "$target/capacitor"
    tgz=$(cd "$target" && npm pack --silent "@capacitor/android@$capacitor_version")
    tar xzf "$target/$tgz" -C "$target/capacitor" --strip-components=1
fi

res_args=(-S src/main/res -S "$target/capacitor/capacitor/src/main/res")
packages=com.getcapacitor.android
mkdir -p "$target/classes"
for file in "$target"/aar-files/*.aar; do
    aar="$target/aar/$(basename "$file" .aar)"
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
        # aapt 1 knows ids only in the <item type="id"> form.
        [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done

# Assets: the app's web page and config, and Capacitor's native bridge.
rm -rf "$target/assets" "$target/aapt-gen"
mkdir -p "$target/assets" "$target/aapt-gen" "$target/generated-sources/r"
cp -r src/main/assets/. "$target/assets/"
cp "$target/capacitor/capacitor/src/main/assets/native-bridge.js" "$target/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
    -I "$framework" --extra-packages "$packages" \
    -J "$target/aapt-gen" -F "$target/resources.ap_"

# The app's own R.java is the first commit's; only the libraries' R classes are compiled.
rm -f "$target/aapt-gen/com/ralnevio/pro/R.java"
cp -r "$target/aapt-gen/." "$target/generated-sources/r/"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_custom_package=com.ralnevio.pro
PROPS
