#!/usr/bin/env bash
# android-prep.sh - Android build steps for a plain-Maven build (no Gradle, no Android SDK).
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# of the resolved dependency tree into <build-dir>/aar-files/{main,test}.
#
#   1. unpacks every AAR into <build-dir>/aar/<name>/ and puts the classes of its classes.jar
#      (+ libs/*.jar) on the class path by extracting them into <build-dir>/classes (javac,
#      kotlinc and surefire put the output folder first on their class paths; kapt needs the
#      <output> trick in the pom); test-only AARs (androidx.test:monitor) go to <build-dir>/test-classes;
#   2. makes the AAR res/ folders readable by aapt v1 (they are written for aapt2);
#   3. runs aapt v1 against Debian's framework-res.apk: R.java for the app package, for the
#      extra packages and for the package of every AAR, plus the resource package resources.ap_;
#   4. writes com/android/tools/test_config.properties so that Robolectric (binary resources)
#      uses that manifest and resources.ap_.
#
# usage: android-prep.sh <basedir> <build-dir> <app-package> [extra:packages:colon:separated]
# needs: aapt, android-framework-res, unzip, perl (apt-get install -y aapt android-framework-res unzip)
set -euo pipefail

BASE=$1
OUT=$2
PKG=$3
EXTRA=${4:-}
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets

die() { echo "android-prep: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null 2>&1 || die "'$AAPT' not found: apt-get install -y aapt android-framework-res"
[ -f "$FW" ] || die "$FW not found: apt-get install -y android-framework-res"
command -v unzip >/dev/null 2>&1 || die "unzip not found: apt-get install -y unzip"
command -v perl >/dev/null 2>&1 || die "perl not found"
[ -f "$MANIFEST" ] || die "$MANIFEST not found"

WORK=$OUT/aar
GEN=$OUT/generated-sources/r
COMPAT=$WORK/_aapt1-compat/res/values
rm -rf "$WORK" "$GEN"
mkdir -p "$WORK" "$GEN" "$COMPAT" "$OUT/test-classes"

# ---------------------------------------------------------------- 0. sources less the exclusions
# build-exclusions.txt: one source path a line (relative to src/main/java), then its reason;
# the build compiles a copy of src/main/java without them from <build-dir>/src.
rm -rf "$OUT/src"
mkdir -p "$OUT/src"
cp -a "$BASE/src/main/java/." "$OUT/src/"
# stand-ins for outside code that no registry serves (stubs/java) compile with the program
[ -d "$BASE/stubs/java" ] && cp -a "$BASE/stubs/java/." "$OUT/src/"
if [ -f "$BASE/build-exclusions.txt" ]; then
  { grep -vE '^\s*(#|$)' "$BASE/build-exclusions.txt" || true; } | awk '{print $1}' | while read -r f; do
    [ -e "$BASE/src/main/java/$f" ] || die "build-exclusions.txt: $f does not exist"
    rm -rf "$OUT/src/$f"
  done
fi

# the native library "keys" that JNIHelper loads: a stand-in built for this machine (stubs/native)
if [ -f "$BASE/stubs/native/keys.c" ]; then
  JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  mkdir -p "$OUT/native"
  ${CC:-cc} -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o "$OUT/native/libkeys.so" "$BASE/stubs/native/keys.c"
fi

# ---------------------------------------------------------------- 1. AAR classes
STAGE=$OUT/classes
mkdir -p "$STAGE"
unpack() { # <aar file> <class output dir>
  local n=$(basename "$1" .aar)
  mkdir -p "$WORK/$n"
  unzip -q -o "$1" -d "$WORK/$n"
  local j
  for j in "$WORK/$n/classes.jar" "$WORK/$n"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$2"
  done
  # a module-info.class would turn the class folder into a module; signatures would not match
  rm -rf "$2/module-info.class" "$2/META-INF/versions" "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
}
MAIN_AARS=()
shopt -s nullglob
for f in "$OUT"/aar-files/main/*.aar; do
  unpack "$f" "$STAGE"
  MAIN_AARS+=("$(basename "$f" .aar)")
done
for f in "$OUT"/aar-files/test/*.aar; do
  [ -d "$WORK/$(basename "$f" .aar)" ] || unpack "$f" "$OUT/test-classes"
done

# ---------------------------------------------------------------- 2. aapt v1 compatibility
# Attributes that Debian's framework-res.apk (Android 10, API 29) defines.
"$AAPT" dump resources "$FW" 2>/dev/null \
  | perl -ne 'print "$1\n" if m{ android:attr/(\w+):}' | sort -u > "$WORK/framework-attrs.txt"
[ -s "$WORK/framework-attrs.txt" ] || die "could not list the attributes of $FW"

RES_DIRS=()
for n in "${MAIN_AARS[@]}"; do
  [ -d "$WORK/$n/res" ] && RES_DIRS+=("$WORK/$n/res")
done
perl "$(dirname "$0")/aapt1-compat.pl" "$WORK/framework-attrs.txt" "$COMPAT" "${RES_DIRS[@]}"

# ---------------------------------------------------------------- 3. aapt: R.java + resources.ap_
PKGS=()
IFS=':' read -r -a PKGS <<< "$EXTRA"
for n in "${MAIN_AARS[@]}"; do
  # an AAR whose R.txt is empty has no code that reads an R class: no R for it (saves compile time)
  [ -f "$WORK/$n/R.txt" ] && [ ! -s "$WORK/$n/R.txt" ] && continue
  p=$(perl -0ne 'print $1 if /<manifest\b[^>]*?\bpackage="([^"]+)"/s' "$WORK/$n/AndroidManifest.xml")
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRAS=$(printf '%s\n' "${PKGS[@]}" | awk -v p="$PKG" 'NF && $0 != p' | sort -u | paste -sd:)

ARGS=(package -f -m --auto-add-overlay
      -M "$MANIFEST" -I "$FW" -J "$GEN" -F "$OUT/resources.ap_")
[ -d "$RES" ] && ARGS+=(-S "$RES")
for d in "${RES_DIRS[@]}"; do ARGS+=(-S "$d"); done
ARGS+=(-S "$WORK/_aapt1-compat/res")
[ -d "$ASSETS" ] && ARGS+=(-A "$ASSETS")
[ -n "$EXTRAS" ] && ARGS+=(--extra-packages "$EXTRAS")
echo "android-prep: ${#MAIN_AARS[@]} AARs; R classes for $PKG${EXTRAS:+:$EXTRAS}" | cut -c1-300
"$AAPT" "${ARGS[@]}"

# ---------------------------------------------------------------- 4. Robolectric test config
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
EOF
