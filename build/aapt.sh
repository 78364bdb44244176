#!/usr/bin/env bash
# Unpacks the AARs (their classes go into target/classes), compiles the app's and the unpacked AARs' resources with Debian's aapt into R classes and a resource
# APK, merges the assets, writes Robolectric's test config, and makes the content stand-in's
# self-signed certificate for localhost with a trust store for the test JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/merged-assets $T/generated-sources/r
mkdir -p $T/merged-assets $T/generated-sources/r $T/test-config/com/android/tools $T/stub-server
cp -r src/main/assets/. $T/merged-assets/
mkdir -p $T/classes
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    python3 -m zipfile -e "$f" "$d"; python3 -m zipfile -e "$d/classes.jar" $T/classes
    # Newer AARs declare ids as <id name=".."/>, which this aapt reads only as <item type="id">.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
  fi
done
res=(-S src/main/res)
pkgs=com.altero.pugpigbolt
for d in $T/aar/*/; do
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/merged-assets/
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/merged-assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$pkgs" -F $T/resources.apk
cat > $T/test-config/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/merged-assets
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.altero.pugpigbolt.app
EOF
if [ ! -f $T/stub-server/truststore.jks ]; then
  keytool -genkeypair -keystore $T/stub-server/server.jks -storepass changeit -keypass changeit -alias localhost \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 >/dev/null
  keytool -exportcert -rfc -keystore $T/stub-server/server.jks -storepass changeit -alias localhost -file $T/stub-server/localhost.cer >/dev/null
  keytool -importcert -noprompt -keystore $T/stub-server/truststore.jks -storepass changeit -alias localhost \
    -file $T/stub-server/localhost.cer >/dev/null
fi
