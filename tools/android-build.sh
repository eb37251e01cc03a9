#!/usr/bin/env bash
# Unpacks the AARs Maven resolved (their classes onto the class path) and runs Debian's aapt to make R and the
# resources apk that Robolectric loads. Called by pom.xml in generate-sources: $1, $2 list the main and the
# test-only AARs (path-separated), $3 is the android-all jar.
set -euo pipefail
out=target; res_args=(); packages=()
unpack() { # aar, classes dir
  local dir=$out/aar/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  return 0
}
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/r
IFS=: read -r -a main_aars < "$1" || true; IFS=: read -r -a test_aars < "$2" || true
for aar in "${main_aars[@]}"; do unpack "$aar" $out/classes; done
for aar in "${test_aars[@]}"; do
  [[ " ${main_aars[*]} " == *" $aar "* ]] || unpack "$aar" $out/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r -F $out/resources.ap_ --extra-packages "$extra"
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.brivetor.vsaclient
PROPS
echo "org.robolectric\:android-all\:15-robolectric-14663667-2=$3" > $out/test-classes/robolectric-deps.properties
