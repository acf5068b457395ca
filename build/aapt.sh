#!/usr/bin/env bash
# Desempaqueta las AAR de target/aars y genera con aapt R (app y librerias) y el apk de recursos
# que lee Robolectric. Uso: aapt.sh <target>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
x=$target/aars/x
mkdir -p "$x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1 aar, $2 carpeta de clases
    local name dir
    name=$(basename "$1" .aar)
    dir=$x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$2" -x "META-INF/*" 2>/dev/null || true; }
    done
    return 0
}

res=()
packages=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    name=$(basename "$aar" .aar)
    case "$name" in
        androidx.core.core-*|androidx.coordinatorlayout.coordinatorlayout-*) ;;
        *) if [ -d "$x/$name/res" ] && [ -n "$(ls -A "$x/$name/res")" ]; then res+=(-S "$x/$name/res"); fi ;;
    esac
    pkg=$(grep -o 'package="[^"]*"' "$x/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages+=("$pkg")
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=info.mobile.specapp
PROPS
