#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that the dependency
# plugin copied to target/aars, makes R and the resource apk with Debian's aapt, builds the native
# stand-in of stubs/native and puts OpenCV's desktop natives on the library path.
# Usage: prepare-android.sh <project dir> <java home>
set -euo pipefail
base=$1
java_home=$2
target=$base/target
aars=$target/aars
natives=$target/natives
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$natives" "$gen"

# AARs: classes.jar onto the class path (test-only AARs onto the test one), res for aapt
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    out=$target/classes
    case $(basename "$dir") in androidx.test.*) out=$target/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" '*.class' -d "$out" || [ $? -eq 11 ]  # 11: no classes in it
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" "${extra[@]}" \
    -F "$target/smoohscan.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/smoohscan.ap_
android_custom_package=ch.fenrivo.smoohscan
PROPS

# OpenCV's real natives for this machine, under the name SMApplication loads
case $(uname -m) in
    x86_64) arch=x86_64 ;;
    aarch64|arm64) arch=ARMv8 ;;
    *) echo "no OpenCV natives for $(uname -m)" >&2; exit 1 ;;
esac
unzip -q -o -j "$natives/openpnp-opencv.jar" "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d "$natives"
mv -f "$natives/libopencv_java490.so" "$natives/libopencv_java3.so"

# the code-line OCR's stand-in
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    "$base/stubs/native/scanner.c" -o "$natives/libch.fenrivo.scanner.so"
