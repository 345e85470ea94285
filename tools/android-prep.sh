#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources. $1 = basedir, $2 = build dir (target).
set -euo pipefail
BASE="$1"; T="$2"; A="$T/android"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKG=one.pivinko.radio
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$A/x" "$A/r"

# --- 1. classes: every AAR's classes.jar (+ libs/*.jar) and every plain androidx jar ---------------
RES_DIRS=(); EXTRA_PKGS=()
unpack_into() { # $1 = list dir (main|test), $2 = class output dir
  local f n j p
  for f in "$A/$1"/*; do
    n=$(basename "$f")
    case "$n" in
      *.aar) rm -rf "$A/x/$n"; mkdir -p "$A/x/$n"; unzip -q -o "$f" -d "$A/x/$n"
             unzip -q -o "$A/x/$n/classes.jar" -d "$2"
             for j in "$A/x/$n"/libs/*.jar; do if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
             if [ -d "$A/x/$n/res" ]; then RES_DIRS+=("$A/x/$n/res"); fi
             if [ -s "$A/x/$n/R.txt" ]; then
               p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A/x/$n/AndroidManifest.xml" | head -1)
               EXTRA_PKGS+=("$p")
             fi ;;
      *.jar) unzip -q -o "$f" -d "$2" ;;
    esac
  done
}
unpack_into main "$T/classes"
unpack_into test "$T/test-classes"

# --- 2. resources: aapt v1 against API 29 framework-res --------------------------------------------
# aapt v1 fixups of AAR res (aapt2-era syntax/attrs):
#  - androidx.core declares <attr name="android:lStar"/> (API 31): unknown to API 29 framework-res -> drop the line
#  - <id name="x"/> shorthand (activity, lifecycle, savedstate, core-viewtree) -> <item name="x" type="id"/>
for d in "${RES_DIRS[@]}"; do
  { grep -rlE 'android:lStar|<id name=' "$d" || true; } | while read -r f; do
    sed -i -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"[ ]*/>#<item name="\1" type="id"/>#g' "$f"
  done
done
S_ARGS=(-S "$BASE/src/main/res"); for d in "${RES_DIRS[@]}"; do S_ARGS+=(-S "$d"); done
rm -rf "$A/r" && mkdir -p "$A/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${S_ARGS[@]}" \
  --extra-packages "$(IFS=:; echo "${EXTRA_PKGS[*]}")" \
  -J "$A/r" -F "$A/resources.ap_"
# the app's own R.java is committed (fixed ids pinned by res/values/public.xml): check, then drop ours
# launcher_background, ic_launcher_foreground and ic_launcher_monochrome are used by nothing, so res has none of them
GEN="$A/r/${PKG//.//}/R.java"
for kv in $(grep -o 'int [A-Za-z0-9_]* *= *0x7f[0-9a-f]*' "$BASE/src/main/java/${PKG//.//}/R.java" | sed 's/int //; s/ //g' \
    | grep -Ev '^(launcher_background|ic_launcher_foreground|ic_launcher_monochrome)='); do
  grep -q "int ${kv}\b" "$GEN" || { echo "android-prep: aapt did not assign committed R id ${kv} (check res/values/public.xml)"; exit 1; }
done
rm -f "$GEN"

# --- 3. Robolectric: binary resources via AGP-style test_config.properties -------------------------
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$A/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
echo "android-prep: ${#RES_DIRS[@]} res dirs, R for ${#EXTRA_PKGS[@]} library packages"
