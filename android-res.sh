#!/usr/bin/env bash
# Usage: android-res.sh <basedir> <builddir>
# Run by Maven (antrun, generate-sources) after copy-dependencies put every AAR in <builddir>/aars.
#  1. unzip each AAR's classes.jar (and libs/*.jar) into <builddir>/classes  -> javac + surefire see them
#  2. collect each AAR's res/ and package name
#  3. aapt: R.java for the app + every library package, and the resource APK
#  4. write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$OUT/aars; EXP=$OUT/aar-exploded; CLASSES=$OUT/classes
GEN=$OUT/generated-sources/r; APK=$OUT/android/resources.ap_
rm -rf "$EXP" "$GEN"; mkdir -p "$EXP" "$CLASSES" "$GEN" "$(dirname "$APK")"

res_args=(); pkgs=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar); d=$EXP/$name
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$CLASSES" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$CLASSES" -x 'META-INF/*'; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AAR res is written for aapt2; make it palatable to aapt (v1):
    #  <id name="x"/>                          -> <item type="id" name="x"/>
    #  <attr format="f" name="android:x"/>     -> <attr name="android:x"/>  (no re-declaring framework attrs)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'com.dorvanex.gallerygo' | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$APK"

cfg=$OUT/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOP
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=com.dorvanex.gallerygo
EOP
