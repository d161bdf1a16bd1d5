#!/usr/bin/env bash
# Helper run by Maven (exec-maven-plugin, generate-sources) after dependency:copy put
# the AARs in target/aar/{main,test}/. It
#  1. unpacks each AAR's classes.jar + libs/*.jar into target/classes (main AARs) or
#     target/test-classes (test AARs), so they are on the compile and test class paths;
#  2. runs Debian's aapt (v1) over src/main/res + every AAR's res/ to make
#     R.java for the app package and every library package (--extra-packages) and the
#     resource apk that Robolectric loads;
#  3. writes com/android/tools/test_config.properties for Robolectric.
# Needs: aapt, android-framework-res (apt), unzip.
set -euo pipefail
T=${1:-target}                     # build directory
MANIFEST=${2:-src/test/AndroidManifest.xml}
RES=${3:-src/main/res}
EXCLUDED=${4:-}                    # app sources left out of the build for now (file names)
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$(cd "$T" && pwd)
for tool in aapt unzip; do command -v $tool >/dev/null || { echo "missing $tool (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "missing $FW (apt-get install android-framework-res)" >&2; exit 1; }

X=$T/aar-x; rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/test-classes"
resargs=(); pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? -eq 11 ]
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      resargs+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# aapt v1 fixes on the AARs' values: it has no <id name=".."/> shorthand, and its
# framework-res.apk is API 29, which lacks android:lStar (API 31) used in androidx.core's
# ColorStateListItem styleable: swap in a local float attr "android_lStar", so the
# R.styleable.ColorStateListItem_android_lStar field that androidx.core reads still exists.
find "$X" -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: -)
R=$T/generated-sources/r; rm -rf "$R"; mkdir -p "$R" "$T/robolectric"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" -S "$RES" "${resargs[@]}" \
  --extra-packages "$extra" -J "$R" -F "$T/robolectric/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(cd "$(dirname "$MANIFEST")" && pwd)/$(basename "$MANIFEST")
android_resource_apk=$T/robolectric/resources.ap_
android_merged_assets=$T/robolectric/assets
android_custom_package=$app_pkg
EOF
mkdir -p "$T/robolectric/assets"

# The app's Kotlin sources minus the X.N.kt fragments and the excluded files, as a kotlinc
# @argfile, plus a stub .kt (kotlin-maven-plugin skips a compile whose roots hold no .kt).
find "$PWD/src/main/java" -name '*.kt' ! -name '*.[0-9]*.kt' | sort \
  | grep -v -x -F -f <(for f in $EXCLUDED; do find "$PWD/src/main/java" -name "$f"; done; echo /) > "$T/app-sources.txt"
mkdir -p "$T/app-stub"; echo '// stub, see android-res.sh' > "$T/app-stub/AppSources.kt"
