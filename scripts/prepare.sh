#!/bin/bash
# Run by Maven before compiling: puts the classes of the AARs on the class path, links the app's
# resources with those of the AARs through Debian's aapt (which also makes every R class), writes
# Robolectric's test_config.properties and builds the REST server stand-in (stubs/server).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
D=$T/deps
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar" "$T/generated-sources/r" "$T/server-classes"

for f in "$D"/*.aar "$D"/test/*androidx.test*.aar; do
    n=$(basename "$f" .aar)
    if [ ! -d "$T/aar/$n" ]; then
        unzip -qo "$f" -d "$T/aar/$n"
        if [ -f "$T/aar/$n/classes.jar" ]; then
            case "$f" in
                "$D"/test/*) out=$T/test-classes ;;
                *) out=$T/classes ;;
            esac
            unzip -qo "$T/aar/$n/classes.jar" -d "$out" -x 'META-INF/*' > /dev/null
        fi
    fi
done

res=()
pkgs=()
for d in "$T"/aar/*; do
    case "$d" in *androidx.test*) continue ;; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

mkdir -p "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.ap4.mm
PROPS

javac -nowarn -d "$T/server-classes" -cp "$(ls "$D"/com.google.code.gson.gson-*.jar)" $(find stubs/server -name '*.java')
