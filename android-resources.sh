#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (see pom.xml): unpacks the AARs that the
# dependency plugin copied to TARGET/aar, puts their classes on the class path, links every
# resource with Debian's aapt against framework-res.apk into TARGET/app.apk, writes the R classes
# of the libraries and tells Robolectric where the linked resources are.
# Usage: bash android-resources.sh TARGET
set -euo pipefail
cd "$(dirname "$0")"
target=$1
gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

for scope in main test; do
  out=$target/classes
  [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null
  done
done

# aapt reads ids declared as <item type="id">, not the shorter <id> tag of newer tools.
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
for dir in "$target/aar/main"/*/res; do
  sed -i 's/<id name=/<item type="id" name=/' "$dir"/values/values.xml 2>/dev/null || true
  res+=(-S "$dir")
done
packages=$(grep -ho 'package="[^"]*"' "$target/aar/main"/*/AndroidManifest.xml | cut -d'"' -f2 | sort -u | paste -sd:)

aapt package -f --auto-add-overlay --non-constant-id -m -J "$gen" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "com.getcapacitor.android:$packages" -F "$target/app.apk"

# These two R classes are committed in src/main/java with the ids that public.xml pins.
rm -f "$gen/com/rennorix/app/R.java" "$gen/androidx/coordinatorlayout/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(cd "$target" && pwd)/app.apk
android_custom_package=com.rennorix.app
EOF
