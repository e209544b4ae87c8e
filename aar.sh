#!/bin/sh
# Run by Maven in generate-sources. Maven copies every AAR to target/aar but puts none on a class path:
# this unpacks their classes (classes.jar and libs/*.jar) into target/classes and links the app's
# resources with theirs by Debian's aapt, which writes R.java for the app and for each library package
# (not for com.google.android.gms.maps, whose R is in the tree) and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
out=target/aar-unpacked
rm -rf $out target/generated-sources/r
mkdir -p $out target/classes target/generated-sources/r
res="-S src/main/res"
pkgs=""
for aar in target/aar/*.aar; do
    d=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    if [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
        # aapt v1 knows no <id name="x"/> shorthand
        find "$d"/res -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $d/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n 1)
        [ "$pkg" = com.google.android.gms.maps ] || pkgs="$pkgs $pkg"
    fi
done
pkgs=$(echo $pkgs | tr ' ' '\n' | sort -u | paste -s -d :)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$pkgs"
