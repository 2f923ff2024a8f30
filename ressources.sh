#!/usr/bin/env bash
# Étape de construction appelée par Maven (generate-sources) : fait ce que fait le greffon
# Android de Gradle, avec l'aapt de Debian.
# - les classes de chaque AAR (classes.jar, libs/*.jar) vont dans target/classes ;
# - les ressources (l'appli d'abord, puis Capacitor, puis chaque AAR) sont liées contre le
#   framework-res.apk de Debian : target/rando.apk, et les classes R des bibliothèques dans
#   target/generated-sources/r (celle de l'appli reste src/main/java/fr/garretix/rando/R.java).
set -euo pipefail
cd "$(dirname "$0")"
cible=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$cible/classes" "$cible/generated-sources/r"

ressources=(-S src/main/res -S "$capacitor/res")
paquets=com.getcapacitor.android
for aar in "$cible"/aar/*.aar; do
  dossier="${aar%.aar}"
  if [ ! -d "$dossier" ]; then
    unzip -qo "$aar" -d "$dossier"
    # aapt v1 ne lit ni <id name="x"/> ni l'attribut android:lStar (API 31).
    if [ -d "$dossier/res" ]; then
      { grep -rlE '<id name=|android:lStar' "$dossier/res" || true; } | while read -r f; do
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g; s#\s*android:lStar="[^"]*"##g; /<attr name="android:lStar"\s*\/>/d' "$f"
      done
    fi
  fi
  for jar in "$dossier"/classes.jar "$dossier"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$cible/classes"; fi
  done
  if [ -d "$dossier/res" ] && [ -n "$(ls -A "$dossier/res")" ]; then
    ressources+=(-S "$dossier/res")
    paquets="$paquets:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dossier/AndroidManifest.xml" | head -n 1)"
  fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${ressources[@]}" -A "$capacitor/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$paquets" \
  -J "$cible/generated-sources/r" -F "$cible/rando.apk"

# androidx.core lit ColorStateListItem_android_lStar : même index que ColorStateListItem_lStar.
r=$cible/generated-sources/r/androidx/core/R.java
sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$r"
