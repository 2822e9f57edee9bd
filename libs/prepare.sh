#!/usr/bin/env bash
# Unzips each AAR's classes into target/classes and links R for the app and every AAR with
# Debian's aapt (v1), against the framework's resources; writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/target"
app=$(cd ../../src/main && pwd)
rm -rf aar gen && mkdir -p aar gen classes
res=() pkgs=()
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d classes
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt v1 reads none of these aapt2 forms: <id name=".."/> in values, a format on android:
# attributes inside declare-styleable, and @id/x used before its @+id/x (declared ahead here).
grep -rlE '<id name=' aar/*/res/values* | xargs -r sed -i -E 's|<id name=("[^"]*")( ?/>)|<item type="id" name=\1\2|g'
grep -rlE '<attr format="[^"]*" name="android:' aar/*/res/values* | xargs -r sed -i -E 's|<attr format="[^"]*" name="android:|<attr name="android:|g'
ids=$(grep -rhoE '@id/[A-Za-z0-9_]+' aar/*/res/layout* | sort -u | sed 's|@id/||')
mkdir -p aar/ids/res/values
{ echo '<resources>'; for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > aar/ids/res/values/ids.xml
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" -S aar/ids/res \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
find gen -name R.java > gen/sources
javac -nowarn -d classes @gen/sources
mkdir -p classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=co.dornezo.letsconnect\n' \
    "$PWD/app.apk" "$app/AndroidManifest.xml" > classes/com/android/tools/test_config.properties
