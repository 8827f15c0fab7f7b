#!/usr/bin/env bash
# Puts support-compat's classes (unpacked from its AAR) into the build output, packages src/main/res
# with Debian's aapt into the resource APK that Robolectric loads, and fails when the ids aapt gives
# differ from the ones src/main/java/com/sohu/news/advertisement/R.java holds.
# Arguments: the build folder, the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
framework=$2
mkdir -p "$out/r" "$out/robolectric/com/android/tools" "$out/classes"
for aar in support-compat monitor; do
    mkdir -p "$out/aar/$aar"
    (cd "$out/aar/$aar" && jar xf "../$aar.aar" classes.jar)
done
(cd "$out/classes" && jar xf "$out/aar/support-compat/classes.jar")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" \
    -F "$out/resources.ap_" -J "$out/r"
ids() { grep -o '[A-Za-z0-9_]*=0x[0-9a-f]*' "$1"; }
diff <(ids "$out/r/com/sohu/news/advertisement/R.java") \
     <(ids src/main/java/com/sohu/news/advertisement/R.java)
cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.sohu.news.advertisement
PROPS
