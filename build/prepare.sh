#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) with the build folder as $1. Explodes the AARs that
# maven-dependency-plugin copied (Maven cannot put an AAR on a class path): their classes go to
# target/classes (test-only ones to target/test-classes), their resources are compiled with the
# app's by Debian's aapt into target/resources.ap_, which Robolectric reads, and their R classes
# are generated into target/generated-sources/r.
set -euo pipefail
t=$1
base=$(cd "$(dirname "$0")/.." && pwd)
x=$t/aar-x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aar-$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$x/$(basename "$aar" .aar)
    [ -d "$d" ] && continue # a main AAR is also in the test copy
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
    done
    if [ "$scope" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 1 cannot read API 31+ resources or the short <id name=""/> form.
      rm -rf "$d"/res/values*-v31 "$d"/res/drawable*-v31
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res+=(-S "$d/res")
    fi
    if [ "$scope" = main ] && [ -f "$d/AndroidManifest.xml" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's R and lifecycle-runtime's R are committed under src/main/java.
rm -f "$t/generated-sources/r/id/quasatro/app/R.java" "$t/generated-sources/r/androidx/lifecycle/runtime/R.java"
# Robolectric reads its resources and manifest from this file on the test class path.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=id.quasatro.app
EOF
# ArchivedInboxStore's System.loadLibrary("sqlcipher") is answered by an empty native library built
# here (the SQLCipher stand-in in stubs/ does the work); surefire's java.library.path points here.
mkdir -p "$t/native" && gcc -shared -fPIC -o "$t/native/libsqlcipher.so" -x c /dev/null
