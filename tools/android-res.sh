#!/usr/bin/env bash
# Android resource step of the Maven build (run by maven-antrun-plugin at generate-sources):
# unpacks the support library AARs (classes.jar into the class folders, res for aapt), makes the
# key store raw resource with keytool, runs aapt to make R and the resource apk, and writes the
# test_config.properties that Robolectric reads.
#   tools/android-res.sh <build directory> <project directory>
set -euo pipefail
out=$1
top=$2
manifest=$top/im/src/main/AndroidManifest.xml
aars=$out/aar
exploded=$out/aar-exploded
gen=$out/generated-sources/r
genres=$out/generated-res
mkdir -p "$exploded" "$gen" "$genres/raw" "$out/classes" "$out/test-classes/com/android/tools"

res_args=()
while IFS= read -r aar; do
  rel=${aar#"$aars"/}
  dir=$exploded/${rel%.aar}
  if [[ ! -f $dir/.done ]]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    touch "$dir/.done"
  fi
  # test-scope AARs (androidx.test) go to the test classes only
  case $rel in androidx/test/*) classes=$out/test-classes ;; *) classes=$out/classes ;; esac
  if [[ -f $dir/classes.jar ]]; then
    unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
  fi
  if [[ $classes == "$out/classes" && -d $dir/res ]]; then
    res_args+=(-S "$dir/res")
  fi
done < <(find "$aars" -name '*.aar' | sort)

# the key store that SecurityHttps reads from a raw resource (PKCS12, made here, never committed)
if [[ ! -f $genres/raw/imsdk_keystore ]]; then
  keytool -genkeypair -alias imsdk -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=127.0.0.1" -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore "$genres/raw/imsdk_keystore" \
    -storepass imsdk_pass -keypass imsdk_pass -noprompt >/dev/null 2>&1
fi

aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
  -M "$manifest" -S "$top/im/src/main/res" -S "$genres" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.ralvalor.im.uikit
PROPS
