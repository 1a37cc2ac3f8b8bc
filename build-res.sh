#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes, and has Debian's aapt package the app's
# manifest and resources with the AARs' into target/app.ap_, writing their R classes.
set -euo pipefail
T=target; R=$T/generated-sources/r; res=(-S src/main/res); pkgs=()
rm -rf $T/aar/x $R; mkdir -p $T/aar/x $T/classes $R $T/test-classes/com/android/tools
for aar in $T/aar/*.aar; do
  d=$T/aar/x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt reads neither <id name="x"/> nor attributes newer than its framework-res.apk (lStar).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $R -F $T/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R.java is the app's R; public.xml keeps aapt's ids equal to it.
rm $R/com/elvifen/app/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.elvifen.app\n' \
  "$PWD/$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
