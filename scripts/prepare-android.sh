#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes, and compiles the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/resources.ap_ (read by Robolectric) and the library R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
gen=target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows neither Android 12's android:lStar nor the short <id name="x"/> form.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e '/<attr name="android:lStar"/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$gen" -F target/resources.ap_
# The committed src/main/java/com/zendavex/mobile/R.java stays the app's R (res/values/public.xml
# pins its ids).
rm -f "$gen/com/zendavex/mobile/R.java"
