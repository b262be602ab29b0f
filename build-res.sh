#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to target/aar by Maven) into target/classes and links the
# app's resources with Debian's aapt: target/resources.ap_ for Robolectric and the libraries' R
# classes. The app's own R stays src/main/java/com/synoza/appdialog/R.java.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=target/generated-sources/aapt
rm -rf target/aar-x "$GEN"
mkdir -p target/aar-x target/classes "$GEN"
res_args=()
packages=()
for aar in target/aar/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --auto-add-overlay --non-constant-id --extra-packages "$extra" \
    -A src/main/assets -I "$FRAMEWORK" -F target/resources.ap_
rm -f "$GEN"/com/synoza/appdialog/R.java
