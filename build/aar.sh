#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar onto the class paths and makes R with aapt:
# the app's R plus one copy for every library package (aapt --extra-packages).
set -euo pipefail
base=$1
t=$base/target
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$t/aar-x" && mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
# androidx first, so support-compat's copies of the shared android.support.v4 classes win.
for aar in $(ls "$t"/aar/androidx.*.aar) $(ls "$t"/aar/*.aar | grep -v '/androidx\.'); do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  out=$t/classes
  case $name in androidx.test*) out=$t/test-classes ;; esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j")
  done
  rm -rf "$out/META-INF"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  # androidx.core's attrs clash with support-compat 28's: its res stays out (see BUILD-NOTES).
  if [ -d "$dir/res" ] && [ "$name" != "androidx.core.core-1.7.0" ]; then
    { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$dir/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.pelmevex.miniequip$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
