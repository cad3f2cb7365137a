#!/usr/bin/env bash
# Runs at generate-sources: unpacks the AARs that Maven copied to target/aar (their classes.jar onto the class
# path, their res/ to aapt), makes R.java for the app and every AAR package plus the resource APK that
# Robolectric reads, and makes the backend stand-in's self-signed certificate and trust store.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/robolectric/com/android/tools" "$t/stand-in"

res_args=()
packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case $name in
      androidx.*) out=$t/test-classes ;;
      *) out=$t/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
  fi
  case $name in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I "$fw" \
  -J "$t/generated-sources/r" -F "$t/robolectric/resources.ap_"

cat > "$t/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/robolectric/resources.ap_
android_custom_package=io.pelmevex.android
PROPS

# The backend stand-in's key, and the trust store that the app's JVM is pointed at.
if [ ! -f "$t/stand-in/truststore.p12" ]; then
  keytool -genkeypair -keystore "$t/stand-in/server.p12" -storetype PKCS12 -storepass stand-in \
    -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=pelmevex.cloud" \
    -ext "SAN=dns:*.pelmevex.cloud,dns:pelmevex.cloud,dns:accounts.service.example,dns:api.example,dns:billing.service.example" >/dev/null 2>&1
  keytool -exportcert -keystore "$t/stand-in/server.p12" -storepass stand-in -alias stand-in -file "$t/stand-in/cert.der" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$t/stand-in/truststore.p12" -storetype PKCS12 -storepass stand-in \
    -alias stand-in -file "$t/stand-in/cert.der" >/dev/null 2>&1
fi
