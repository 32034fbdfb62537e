#!/usr/bin/env bash
# Runs Debian's aapt over the app's resources and the unpacked AARs' resources. It writes the
# resources apk, the R classes of the AAR packages and the test config that tells Robolectric
# where the manifest, the resources apk and the assets are.
# Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1; out=$2; framework=$3
aar=$out/aar; res=$out/aar-res; gen=$out/generated-sources/r
rm -rf "$res" "$gen"; mkdir -p "$res" "$gen" "$out/assets"
args=(); pkgs=()
for dir in "$aar"/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$res/$name"
    # aapt1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$res/$name" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>||g' {} +
    args+=(-S "$res/$name")
  fi
done
# aapt knows the Android 10 framework only: attributes of later APIs are left out of its copy of
# the manifest. Robolectric reads the manifest itself.
mkdir -p "$out/aapt"
sed -E 's/android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' \
  "$base/src/main/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"
# The diagram scripts that WebDiagramBlock loads from file:///android_asset/ come from npm: too
# large to track, they are fetched once into target/npm and copied into the assets, which aapt
# packs into the resources apk, where Robolectric reads them.
for spec in mermaid@12.4.0 echarts@6.1.0; do
  name=${spec%@*}
  [ -s "$out/assets/$name.min.js" ] && continue
  mkdir -p "$out/npm/$name"
  tgz=$(cd "$out/npm" && npm pack --silent "$spec" | tail -1)
  tar -xzf "$out/npm/$tgz" -C "$out/npm/$name" "package/dist/$name.min.js"
  cp "$out/npm/$name/package/dist/$name.min.js" "$out/assets/"
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$out/aapt/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${args[@]}" -A "$out/assets" \
  --extra-packages "$extra" -J "$gen" -F "$out/resources.apk"
# The app's own R.java is kept in the source tree with the ids pinned in public.xml.
rm -f "$gen/com/example/markdownnotes/R.java"
conf=$out/test-config/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_merged_assets=$out/assets
android_custom_package=com.example.markdownnotes
PROPS
