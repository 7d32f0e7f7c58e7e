#!/usr/bin/env bash
# Runs aapt: R.java for org.telegram.messenger (and the AARs' own R classes) from src/main/res and
# the manifest, and the resource package that Robolectric reads (named in test_config.properties).
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out_r=$target/generated-sources/r
res_copy=$target/aar-res
rm -rf "$out_r" "$res_copy"
mkdir -p "$out_r" "$res_copy" "$target/test-classes/com/android/tools"

args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/main/*/; do
    name=$(basename "$aar")
    if [ -d "$aar/res" ]; then
        cp -r "$aar/res" "$res_copy/$name"
        # aapt (API 29) reads no newer resource syntax: rewrite the two forms the AARs use.
        find "$res_copy/$name" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' \
            -e 's/android:lStar/android_lStar/g' {} +
        args+=(-S "$res_copy/$name")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
    -I "$framework" -J "$out_r" ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.ap_"

echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
