#!/usr/bin/env bash
# Unzips every AAR's classes into target/classes and makes R (app + libraries) and target/resources.ap_ with aapt.
set -e
cd "$(dirname "$0")/.."
T=target; U=$T/aar-unzipped
rm -rf $U; mkdir -p $U $T/classes $T/generated-sources/r
res=(); pkgs=()
for aar in $T/aars/*.aar; do
  d=$U/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  # unzip exits 11 for a jar with nothing outside META-INF
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qq -o "$j" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
