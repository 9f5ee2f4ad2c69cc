#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies brought (classes and resources), merges every class into
# one jar for the app module, and runs Debian's aapt to make R and the resource table Robolectric reads.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$target"
rm -rf aar classes gen && mkdir -p aar classes gen
for f in deps/*.aar deps/*.jar; do
  name=$(basename "${f%.*}")
  if [[ $f == *.aar ]]; then
    mkdir -p "aar/$name"
    unzip -qq -o "$f" 'classes.jar' 'libs/*.jar' 'AndroidManifest.xml' 'res/*' -d "aar/$name" || [ $? -eq 11 ]
    for j in "aar/$name"/classes.jar "aar/$name"/libs/*.jar; do
      [ ! -f "$j" ] || unzip -qq -o "$j" -d classes -x 'META-INF/*' || [ $? -eq 11 ]
    done
  else
    unzip -qq -o "$f" -d classes -x 'META-INF/*' || [ $? -eq 11 ]
  fi
done
rm -f libs.jar && (cd classes && jar cf ../libs.jar .)
# Resources given to aapt: the support library's, design's, and those of Play services and Firebase
# Messaging (the androidx ones clash with the support library's in this aapt).
res=() pkgs=()
for lib in com.android.support.appcompat-v7 com.android.support.support-compat com.android.support.support-core-ui \
           com.android.support.cardview-v7 com.android.support.recyclerview-v7 com.android.support.design \
           com.android.support.coordinatorlayout com.android.support.support-fragment com.android.support.support-media-compat \
           com.google.android.gms.play-services-base com.google.android.gms.play-services-basement \
           com.google.firebase.firebase-messaging; do
  dir=$(ls -d aar/"$lib"-* 2>/dev/null | head -1)
  [ -n "$dir" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m -J gen -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ "${assets[@]}"
