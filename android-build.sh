#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs that pom.xml copies, puts their
# classes on the class path, runs aapt for R and the resource apk, and writes the config through
# which Robolectric finds them. Also makes the TLS key of the backend stand-in (stubs/server).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
      [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
    fi
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.mivavel.gf
PROPS

# made again when an older key lacks the fixed upload addresses
if ! keytool -list -v -keystore "$target/backend.jks" -storepass backend1 2>/dev/null | grep 203.0.113.10 >/dev/null; then
  rm -f "$target/backend.jks"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example,dns:orders.example,dns:service.example,ip:192.168.199.102,ip:203.0.113.10 \
    -keystore "$target/backend.jks" -storepass backend1 -keypass backend1 >/dev/null 2>&1
fi
