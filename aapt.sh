#!/bin/sh
# Build step run by maven-antrun-plugin with every AAR that Maven resolved: puts their classes on the
# class path (target/classes), then makes R for the app and each library and the resource apk with aapt.
set -e
gen=target/generated-sources/r
mkdir -p target/classes $gen
res="" packages=""
for aar in "$@"; do
    d=target/aar/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
        # Debian's aapt (API 29) reads neither <id name=…> nor the API 31 attribute android:lStar.
        sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' "$d"/res/values/values.xml
        res="$res -S $d/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)"
    fi
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $res -J $gen --extra-packages "${packages#:}" -F target/app.ap_
javac -nowarn -d target/classes $(find $gen -name R.java)
