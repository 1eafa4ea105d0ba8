#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs and jars that
# maven-dependency-plugin copied into target/libs onto the class paths, builds the resources apk
# and the libraries' R classes with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/assets"

unpack() {  # unpack <copied libs folder> <class folder>
  for f in "$1"/*; do
    case "$f" in
      *.aar)
        d=$t/aar/$(basename "$f" .aar)
        rm -rf "$d"; unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done ;;
      *.jar) unzip -qo "$f" -d "$2" ;;
    esac
  done
}
unpack "$t/libs/main" "$t/classes"
unpack "$t/libs/test" "$t/test-classes"

# aapt v1 knows neither aapt2's <id name="x"/> nor android:lStar, which framework-res lacks.
res=() packages=()
for f in "$t"/libs/main/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/ *android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$d/res")
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$t/gen"; mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$t/gen" -F "$t/resources.ap_"
# The app's own R.java is checked in, with the ids that res/values/public.xml pins.
rm "$t/gen/fr/dallarix/radio/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=fr.dallarix.radio
PROPS
