#!/bin/sh
# Готовит AAR для сборки без Gradle: классы AAR — в target/classes, ресурсы приложения и AAR —
# в один apk (aapt), R-классы библиотек — в generated-sources. R.java приложения остаётся свой.
# usage: android-prep.sh AAR_DIR CLASSES RES_APK GEN_DIR MANIFEST RES_DIR FRAMEWORK_APK
set -e
aars=$1; classes=$2; apk=$3; gen=$4; manifest=$5; res=$6; fw=$7
mkdir -p "$classes" "$gen"
res_args=""; pkgs=""
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}; mkdir -p "$dir"
  unzip -qo "$aar" classes.jar 'res/*' R.txt AndroidManifest.xml -d "$dir" || [ $? -eq 11 ]
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]; fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    # aapt1 не понимает <id name=".."/> из aapt2 и не знает android:lStar (API 31)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args="$res_args -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
# framework-res здесь — API 29: типов служб camera и microphone (API 30) он не знает,
# поэтому apk ресурсов собирается из копии манифеста без них (Robolectric читает исходный).
mf=$(dirname "$apk")/aapt-manifest; mkdir -p "$mf"
sed -e 's/|camera//g' -e 's/|microphone//g' "$manifest" > "$mf/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$mf/AndroidManifest.xml" -S "$res" $res_args -I "$fw" -F "$apk" -J "$gen" \
  --extra-packages "$pkgs"
rm -f "$gen/com/pridenix/ltzapis/R.java"
