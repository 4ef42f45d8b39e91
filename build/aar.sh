#!/bin/sh
# Maven puts no AAR on a class path: unzip each AAR's classes into target/classes, link the AARs'
# resources with aapt (target/resources.ap_, read by Robolectric) and compile their R classes.
set -e
T=target
rm -rf $T/aar-x $T/gen
mkdir -p $T/aar-x $T/gen $T/classes
res=""
pkgs=""
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  if [ -d "$d/res" ]; then
    # framework-res is API 29: drop API 31's lStar; aapt v1 rejects <id name=".."/>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
