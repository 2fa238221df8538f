#!/usr/bin/env bash
# The Android steps of the Maven build (see pom.xml), run from the project root.
#   main: AAR classes into target/classes; aapt: target/resources.ap_, library R classes, target/caixa-2.apk
#   test: test AAR classes into target/test-classes; target/test/resources.ap_ (test manifest);
#         Robolectric's com/android/tools/test_config.properties
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
MANIFEST=src/main/AndroidManifest.xml

# unpack KIND CLASSES: unzip each AAR of target/aar/KIND, and its jars into CLASSES
unpack() {
  rm -rf "$T/aar/$1-x"
  for aar in "$T/aar/$1"/*.aar; do
    local d=$T/aar/$1-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}

# res_dirs: src/main/res and the res of each main AAR, as aapt -S arguments
res_dirs() {
  res=(-S src/main/res)
  for d in "$T"/aar/main-x/*/res; do res+=(-S "$d"); done
}

if [ "$1" = main ]; then
  unpack main "$T/classes"
  pkgs=()
  for d in "$T"/aar/main-x/*; do
    if [ -d "$d/res" ]; then
      # aapt's framework is API 29: drop -v30+ folders, use the long form of <id>, rename android:lStar
      find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
  res_dirs
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
  gen=$T/generated-sources/aapt
  rm -rf "$gen" && mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$MANIFEST" "${res[@]}" -I "$FW" \
    -J "$gen" -F "$T/resources.ap_" --extra-packages "$extra"
  rm "$gen/br/com/calvenex/caixa/R.java" # the hand-written R.java keeps the app's ids
  find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$T/classes"
  # The next version of the app, served as the update by the ERP server's stand-in
  aapt package -f --auto-add-overlay -M "$MANIFEST" "${res[@]}" -I "$FW" -F "$T/caixa-2.apk" \
    --version-code 2 --version-name 1.0.1 --replace-version
else
  unpack test "$T/test-classes"
  # Robolectric reads the manifest inside the resource APK: the tests' one adds ui-test-manifest's
  # activity, as a debug build's merged manifest does
  mkdir -p "$T/test"
  sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    "$MANIFEST" > "$T/test/AndroidManifest.xml"
  res_dirs
  aapt package -f --auto-add-overlay -M "$T/test/AndroidManifest.xml" "${res[@]}" -I "$FW" -F "$T/test/resources.ap_"
  mkdir -p "$T/test-classes/com/android/tools"
  printf '%s\n' "android_merged_manifest=$T/test/AndroidManifest.xml" "android_resource_apk=$T/test/resources.ap_" \
    "android_custom_package=br.com.calvenex.caixa" > "$T/test-classes/com/android/tools/test_config.properties"
fi
