#!/bin/bash
# Unpacks the AARs in target/aar: classes to the class path (androidx.test's to the test one),
# res/ to aapt, which links them with the app's into target/resources.ap_ and writes R.
set -e
cd "$(dirname "$0")/target"
# the shop stand-in's TLS certificate, which the tests' JVM trusts (pom)
[ -f shop.p12 ] || keytool -genkeypair -alias shop -keyalg RSA -validity 3650 -dname CN=www.shop.example \
    -ext SAN=dns:www.shop.example -keystore shop.p12 -storepass shopshop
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
