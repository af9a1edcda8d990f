#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes.jar onto target/classes, res/ for aapt2),
# links all resources with Debian's aapt2 against framework-res.apk, generates R and
# writes the test_config.properties through which Robolectric finds the app's resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen $T/res-zips; mkdir -p $T/aar $T/gen $T/res-zips $T/classes
pkgs=(); libs=()
for a in $T/aar-files/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n; mkdir -p $d
  unzip -qo "$a" 'classes.jar' 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -x 'META-INF/*' -d $T/classes
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    aapt2 compile --dir $d/res -o $T/res-zips/$n.zip
    libs+=(-R $T/res-zips/$n.zip)
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$p" ] && [ -d $d/res ] && pkgs+=("$p")
done
aapt2 compile --dir src/main/res -o $T/res-zips/app.zip
aapt2 link --auto-add-overlay -I $FW --manifest src/main/AndroidManifest.xml "${libs[@]}" \
  -R $T/res-zips/app.zip --java $T/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o $T/resources.apk
javac -nowarn -d $T/classes $(find $T/gen -name '*.java') >/dev/null
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.priviria.phone
P
