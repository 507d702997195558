#!/usr/bin/env bash
# Build step that the pom runs in generate-sources: unpacks the AARs copied to target/aar-files,
# collects their classes in target/aar-classes (for kotlinc and Surefire), makes R.java and the
# resource APK with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1
target=$2
cd "$target"
rm -rf aar aar-classes aar-res generated-sources/r
mkdir -p aar aar-classes aar-res generated-sources/r test-classes/com/android/tools
res=()
pkgs=()
for f in aar-files/*.aar; do
    name=$(basename "$f" .aar)
    mkdir -p "aar/$name"
    (cd "aar/$name" && jar xf "../../$f")
    if [ -f "aar/$name/classes.jar" ]; then
        (cd aar-classes && jar xf "../aar/$name/classes.jar")
    fi
    if [ -d "aar/$name/res" ] && [ -n "$(ls -A "aar/$name/res")" ]; then
        cp -r "aar/$name/res" "aar-res/$name"
        res+=(-S "aar-res/$name")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -n 1)")
    fi
done
# aapt v1 rejects <id name="x"/>
find aar-res -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ai.osmos\n' \
    "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
