#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes or target/test-classes, res/ for aapt)
# and generates R with Debian's aapt. Called by Maven in generate-sources; $1 = framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
FW="${1:-/usr/share/android-framework-res/framework-res.apk}"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-x
RES_ARGS=()
PKGS="com.velvivex.itofoolibrary:com.velvivex.itofoo"
for scope_dir in $T/aars/*; do
  [ -d "$scope_dir" ] || continue
  scope=$(basename "$scope_dir")
  out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  for aar in "$scope_dir"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    x=$T/aar-x/$name
    if [ ! -f "$x/.done" ]; then
      rm -rf "$x"; mkdir -p "$x"
      unzip -q -o "$aar" -d "$x"
      # Debian's aapt (API 29) knows no resources of API 30 and later: drop those folders.
      [ -d "$x/res" ] && find "$x/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
      # Debian's aapt (API 29) wants <item type="id"> and knows no android:lStar (API 31).
      if [ -d "$x/res" ]; then
        find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g' {} +
        find "$x/res" -name '*.xml' -exec sed -i -E '/android:lStar/d; s# android:lStar="[^"]*"##g' {} +
      fi
      touch "$x/.done"
    fi
    if [ -f "$x/classes.jar" ] && [ ! -f "$x/.unpacked-$scope" ]; then
      (cd "$out" && unzip -q -o "$OLDPWD/$x/classes.jar" -x "META-INF/*" >/dev/null)
      touch "$x/.unpacked-$scope"
    fi
    if [ "$scope" != test ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      RES_ARGS+=(-S "$x/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
    fi
  done
done
# the package richeditor's R is imported under
PKGS="$PKGS:jp.wasabeef.richeditor"
# The assets: src/main/assets plus Cordova's own www/ (cordova.js...), from the cordova-android package
# cordova.sh unpacked; the web-app host copies assets/www next to a downloaded web app.
rm -rf $T/assets; mkdir -p $T/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
cp -r $T/npm/a/package/templates/project/assets/www $T/assets/
ASSETS=(-A $T/assets)
aapt package -f -m --auto-add-overlay \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  "${ASSETS[@]}" -I "$FW" --extra-packages "$PKGS" -F $T/guardiancare.ap_
