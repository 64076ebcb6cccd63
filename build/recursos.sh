#!/usr/bin/env bash
# Run by Maven (generate-sources) with Capacitor's src/main folder as $1. Unpacks the AARs that
# maven-dependency-plugin copied to target/aar (their classes into target/classes), links the app's,
# Capacitor's and every AAR's res with Debian's aapt into target/app.apk and the R classes in
# target/r, merges the assets, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
capacitor=$1
alvo=$PWD/target
rm -rf "$alvo/aar-x" "$alvo/r" "$alvo/assets"
mkdir -p "$alvo/aar-x" "$alvo/r" "$alvo/assets" "$alvo/classes"

recursos=(-S src/main/res -S "$capacitor/res")
pacotes=()
for aar in "$alvo"/aar/*.aar; do
    dir=$alvo/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$alvo/classes"
    done
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
    # aapt 1 knows neither <id name=…/> nor the framework attribute android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    recursos+=(-S "$dir/res")
    pacotes+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done

cp -r "$capacitor"/assets/. src/main/assets/. "$alvo/assets/"

# --custom-package keeps aapt from writing a second tech.dalrovik.app.R beside the committed one.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${recursos[@]}" \
    -A "$alvo/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$alvo/r" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
    -F "$alvo/app.apk"

mkdir -p "$alvo/test-classes/com/android/tools"
cat > "$alvo/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$alvo/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$alvo/assets
android_custom_package=tech.dalrovik.app
EOF
