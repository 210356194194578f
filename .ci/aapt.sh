#!/bin/sh
# Called by pom.xml at generate-sources: puts the support library's AAR classes on the class path and
# links the app's resources with Debian's aapt into R.java and the resource apk that Robolectric loads.
set -e
b=$1
a=$b/aars
mkdir -p "$b/classes" "$b/test-classes" "$b/generated-sources/r"
res=""
pkgs=""
for scope in compile test; do
  [ "$scope" = compile ] && out=$b/classes || out=$b/test-classes
  for aar in "$a/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$a/unzipped/$scope/$(basename "$aar" .aar)
    rm -rf "$d"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ "$scope" = compile ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res="$res -S $d/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res -A src/main/assets --extra-packages "${pkgs#:}" \
  -J "$b/generated-sources/r" -F "$b/resources.ap_"
