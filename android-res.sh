#!/bin/sh
# Android resource step of the plain-Maven build; exec-maven-plugin runs it in generate-sources.
# Needs Debian's aapt (v1) and framework-res.apk:  apt-get install -y aapt android-framework-res
#  1. unpacks each AAR listed in target/aar.list (written by dependency:build-classpath) to
#     target/aar/N-name/ and extracts its classes.jar and libs/*.jar into target/classes, which
#     is on both the compile and the test class path
#  2. aapt writes R.java for the app and, with the same ids, for every library package that
#     has an R (non-empty R.txt), and target/resources.ap_ (binary manifest, resources.arsc,
#     res/, assets/): the resources APK that Robolectric's binary resource mode loads
#  3. writes com/android/tools/test_config.properties (what the Android Gradle plugin would
#     write) into target/test-classes, where Robolectric looks for it
set -eu
cd "$(dirname "$0")"
T=$(pwd)/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: needs aapt and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
: > "$T/aar/packages"
set -- -S src/main/res   # the app's own resources and assets first: the first -S / -A wins
if [ -d src/main/assets ]; then set -- "$@" -A src/main/assets; fi
i=0
IFS=:; set -f
for aar in $(cat "$T/aar.list"); do   # split on ':' only, no globbing; then back to normal
  unset IFS; set +f
  d=$T/aar/$i-$(basename "$aar" .aar); i=$((i + 1))
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
  if [ -d "$d/assets" ]; then set -- "$@" -A "$d/assets"; fi
  if [ -s "$d/R.txt" ]; then package_of "$d/AndroidManifest.xml" >> "$T/aar/packages"; fi
done
unset IFS; set +f
PKGS=$(sort -u "$T/aar/packages" | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "$@" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${PKGS:+--extra-packages "$PKGS"}

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(package_of src/main/AndroidManifest.xml)
PROPS
