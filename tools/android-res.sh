#!/bin/bash
# Run by Maven (initialize) after maven-dependency-plugin copied every AAR dependency to target/aar/.
# 1. AAR classes.jar (+ libs/*.jar) -> target/classes   2. aapt: R.java for the app + every library package,
# resource table target/app.ap_   3. javac R -> target/classes   4. test_config.properties for Robolectric.
set -euo pipefail
T=target; GEN=$T/generated-sources/r; LRES=$T/lib-res; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$GEN" "$LRES"; mkdir -p "$GEN" "$LRES" $T/classes $T/test-classes/com/android/tools
pkgs=(); sargs=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n/; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  pkg=$(grep -o 'package="[^"]*"' "$d"AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -s "$d"R.txt ] && [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    cp -r "$d"res "$LRES/$n"; sargs+=(-S "$LRES/$n")
    # aapt 10 predates <id name=".."/> and framework attrs newer than its framework-res (API 29): androidx.core's
    # <attr name="android:lStar"/> becomes a local attr so R.styleable.ColorStateListItem_android_lStar still exists
    find "$LRES/$n" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]+)"/>|<item type="id" name="\1"/>|g; s|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res "${sargs[@]}" \
  -I $FW --extra-packages "$extra" -F $T/app.ap_
javac -nowarn -d $T/classes $(find "$GEN" -name '*.java')
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=it.veltera.camper
P
