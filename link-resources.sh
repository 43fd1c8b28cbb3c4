#!/usr/bin/env bash
# Build step of pom.xml (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aars (main ones into target/classes, test ones into target/test-classes), links the app's
# resources with theirs through Debian's aapt (v1), writes the R classes of the AAR packages, and
# tells Robolectric where the linked resources and the manifest are.
set -euo pipefail
framework=$1
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar (API 31; framework-res is 29).
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -F "$t/resources.ap_" -J "$t/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R stays the one in src/main/java; res/values/public.xml gives it the same ids.
rm "$t/generated-sources/aapt/cz/taltavio/deeplinks/demo/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=cz.taltavio.deeplinks.demo
PROPS
