#!/usr/bin/env bash
# Runs inside `mvn` (generate-sources): puts the AARs' classes on the class paths, links the app's
# and the AARs' resources with Debian's aapt (R classes + resource apk) and points Robolectric at
# that apk. Maven lists the AARs in target/aars-main.txt and target/aars-test.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar $t/generated-r
tr ':' '\n' < $t/aars-main.txt | sort -u > $t/aars-main.lst
tr ':' '\n' < $t/aars-test.txt | sort -u | comm -23 - $t/aars-main.lst > $t/aars-test-only.lst

unpack() { # aar, destination of its classes
  local dir=$t/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  rm -f "$2/module-info.class"
  echo "$dir"
}

res_args=(-S src/main/res)
packages=()
while read -r aar; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" $t/classes)
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ] && [ ! -f "$dir/.res-fixed" ]; then
    # aapt v1 takes neither the <id name="x"/> shorthand nor attributes newer than the
    # framework-res.apk (API 29) it links against: API 30+ variants give way to the base ones.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:(lStar|clipToOutline)"\s*/>##g' \
      -e 's#<item name="android:(lStar|clipToOutline)">[^<]*</item>##g' \
      -e 's# android:lStar="[^"]*"##g' {} +
    touch "$dir/.res-fixed"
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done < $t/aars-main.lst
while read -r aar; do
  [ -n "$aar" ] && unpack "$aar" $t/test-classes > /dev/null
done < $t/aars-test-only.lst

extra=$(IFS=:; echo "${packages[*]}")
rm -rf $t/generated-r && mkdir -p $t/generated-r
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
  -J $t/generated-r -F $t/resources.apk
find $t/generated-r -name '*.java' > $t/generated-r.lst
javac -nowarn -d $t/classes @$t/generated-r.lst
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$(pwd)/$t/resources.apk" "$(pwd)/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
