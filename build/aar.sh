#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes.jar into target/classes), then links the app's
# res with every AAR's res through aapt2: target/app.apk for Robolectric, R.java for every package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aapt $T/generated-sources/r
mkdir -p $T/aar $T/aapt $T/classes $T/generated-sources/r
packages=com.renvinix.znlib
overlays=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -x "META-INF/*" -d $T/classes >/dev/null 2>&1
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # framework-res.apk (API 29) lacks android:lStar
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/android:lStar/d'
    aapt2 compile --dir "$dir/res" -o $T/aapt/$name.zip
    overlays+=(-R $T/aapt/$name.zip)
  fi
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
aapt2 compile --dir src/main/res -o $T/aapt/app.zip
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml -o $T/app.apk \
  "${overlays[@]}" -R $T/aapt/app.zip --auto-add-overlay \
  --java $T/generated-sources/r --extra-packages "$packages"
