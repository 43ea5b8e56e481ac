#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aar, makes R for the
# app and the libraries with Debian's aapt, and makes the stand-in server's key and trust store.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes test-classes generated-sources/r
res=()
packages=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$dir"
  # Robolectric's androidx.test:monitor is for the tests only.
  out=classes
  case "$aar" in aar/monitor-*) out=test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */)?>#<item name="\1" type="id"/>#g' -e 's#<attr name="android:lStar"/>##g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf classes/module-info.class classes/META-INF/versions test-classes/module-info.class test-classes/META-INF/versions
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
if [ ! -f standin-trust.p12 ]; then
  keytool -genkeypair -keystore standin.p12 -storepass changeit -alias standin -keyalg RSA -validity 3650 \
    -dname CN=media.example -ext SAN=dns:media.example,dns:requests.example
  keytool -exportcert -rfc -keystore standin.p12 -storepass changeit -alias standin -file standin.crt
  keytool -importcert -noprompt -keystore standin-trust.p12 -storepass changeit -alias standin -file standin.crt
fi
