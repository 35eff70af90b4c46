#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar: their classes go on the class path
# (androidx.test's on the test one), their res/ to aapt, which links them with the app's
# manifest, res and assets into target/resources.ap_ and writes R into generated-sources.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes test-classes generated-sources/r
res=() pkgs=()
for a in aar/*.aar; do
    d=aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    out=classes
    case "$a" in *androidx.test*) out=test-classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r
# the project's own Manifest.java holds the permission constant
rm generated-sources/r/com/garrerio/app/Manifest.java
