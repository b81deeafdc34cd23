#!/bin/sh
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes into target/classes, and links the app's resources with the
# libraries' by Debian's aapt against framework-res.apk. It writes target/resources.ap_ (read by
# Robolectric) and the libraries' R classes to target/generated-sources/r; the app's own R.java is
# the committed one, whose ids res/values/public.xml pins.
set -e
T=$(pwd)/target
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
res=""
pkgs=""
mkdir -p "$T/classes"
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
  done
  # Debian's aapt predates the <id> tag (it reads the older <item type="id"> form), and its
  # framework-res.apk predates android:lStar, which only colour state lists of API 31 read.
  [ -d "$d/res" ] && res="$res -S $d/res" &&
    find "$d/res" -path "*values*" -name "*.xml" -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"
rm "$T/generated-sources/r/com/zalmevan/app/R.java"
