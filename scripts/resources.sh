#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that the build copied to
# target/aars, runs Debian's aapt on the manifest and src/main/res with each AAR's res, and writes
# the R classes, the resource APK and Robolectric's test_config.properties.
#   scripts/resources.sh TARGET_DIR
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
aars=$target/aars
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes" "$target/robolectric-config/com/android/tools"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Debian's aapt does not read <id name="x"/> in values
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  # androidx.test's classes belong to the tests only
  case "$name" in
    monitor-*|espresso-*) out=$target/test-classes ;;
    *) out=$target/classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    (cd "$out" && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    res_args+=(-S "$dir/res")
    packages+=("$pkg")
  fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")

aapt package -f -m --auto-add-overlay --non-constant-id \
  -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" "${extra[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.veldavik.mobile
PROPS
