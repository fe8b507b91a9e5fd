#!/usr/bin/env bash
# Unpacks each AAR into its own folder, puts its classes into target/classes,
# and makes R and the resource apk with Debian's aapt.
set -euo pipefail
target="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r"
res=()
for aar in $(find "$target/aars" -name '*.aar' | sort); do
  rel="${aar#$target/aars/}"; dir="$target/aar/${rel//\//_}"; dir="${dir%.aar}"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  case "$dir" in
    *_appcompat-v7-*|*_recyclerview-v7-*|*_support-compat-*|*_coordinatorlayout-*) res+=(-S "$dir/res") ;;
  esac
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
