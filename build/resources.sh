#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars (app) and target/test-aars
# (tests), puts their classes on the class paths, and links src/main/res with theirs through
# Debian's aapt: R sources into target/generated-sources/r, the resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, folder
    rm -rf "$2"; mkdir -p "$2"
    unzip -qo "$1" -d "$2"
}

res_args=(-S src/main/res)
packages=com.renranor.datalock_resources
for aar in "$target"/aars/*.aar; do
    dir="$target/aars/unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unpack "$aar" "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
        # This aapt reads neither <id name=".."/> nor android:lStar (core 1.9.0 and its lifecycle AAR).
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"/d' {} +
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx/cardview/R.java is part of the sources, so aapt writes no R for that package.
        [ "$package" != androidx.cardview ] && packages="$packages:$package"
    fi
done

for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    [ -f "$target/aars/$(basename "$aar")" ] && continue
    dir="$target/test-aars/unpacked/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    unpack "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/test-classes"
done

rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

# Ids stay final (no --non-constant-id): HelpActivity and DriveResetActivity switch on R.id values.
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.renranor.datalock_bt
PROPS
