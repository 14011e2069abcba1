#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven copied into
# target/aar on the class path, and runs Debian's aapt over src/main/res and the AARs' res/
# to make R (the app's and one per AAR package) and the resources package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
aar=target/aar
gen=target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

# Maven puts no AAR on a class path: the classes of each AAR that Maven copied into target/aar go
# into target/classes, those of the AARs that only the tests use (target/aar/test) into
# target/test-classes.
mkdir -p target/classes target/test-classes "$gen"
for file in "$aar"/*.aar "$aar"/test/*.aar; do
    dir="${file%.aar}" name=$(basename "$file")
    if [ "$(dirname "$file")" = "$aar" ]; then
        classes=target/classes
    else
        [ -e "$aar/$name" ] && continue
        classes=target/test-classes
    fi
    rm -rf "$dir" && unzip -qo "$file" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$classes"
done

# The R of each AAR package that has resources; src/main/java holds the R of the libraries that come with no AAR.
args=() packages=()
for dir in "$aar"/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    "${assets[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -F target/resources.ap_

# Where Robolectric finds the manifest and the resources (read from the test class path).
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.dalmeria.inevent
PROPS
