#!/bin/sh
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that the dependency plugin
# copied to target/aar, puts their classes into target/classes (the test AARs' into
# target/test-classes), and makes R and the resources apk with Debian's aapt from src/main/res and
# the AARs' res. It also writes Robolectric's test_config.properties, which points it at that apk
# and the manifest.
set -e
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res="-S src/main/res"
pkgs=""
for a in "$t"/aar-test/*.aar; do
    unzip -p "$a" classes.jar > "$t/aar-test/classes.jar" && unzip -qo "$t/aar-test/classes.jar" -x 'META-INF/*' -d "$t/test-classes"
done
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not read aapt2's short form <id name="x"/>.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
    -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=us.lanrenia.musicaudio.unlimitedmp3downloader
PROPS
