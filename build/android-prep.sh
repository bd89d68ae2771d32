#!/usr/bin/env bash
# Build step for Maven (exec-maven-plugin, generate-sources): unpacks the AAR and apklib libraries that
# maven-dependency-plugin copied, runs Debian's aapt to make R and the packaged resources, and writes the
# class-path file through which Robolectric finds the manifest and those resources.
set -euo pipefail
base=$1; target=$2
libs=$target/android-libs; out=$target/unpacked
rm -rf "$out"; mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/generated-sources/apklib"
res_args=()
for scope in compile runtime test; do
  [ -d "$libs/$scope" ] || continue
  [ "$scope" = test ] && classes=$target/test-classes || classes=$target/classes
  for f in "$libs/$scope"/*/*.aar "$libs/$scope"/*/*.apklib; do
    [ -e "$f" ] || continue
    d=$out/$(basename "$f"); unzip -q -o "$f" -d "$d"
    case $f in
      *.aar)
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes"
        for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$classes"; done ;;
      *.apklib)
        cp -r "$d/src/." "$target/generated-sources/apklib/" ;;
    esac
    [ "$scope" != test ] && [ -d "$d/res" ] && res_args+=(-S "$d/res")
  done
done
# android-all 35 has a hidden framework method of this name; the library's copy must not narrow its access
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
  "$target/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.v7.gridlayout:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.mediacompat:android.support.graphics.drawable:org.apmem.tools.layouts:com.edmodo.rangebar:com.soundcloud.android.crop:uk.co.senab.photoview:com.handmark.pulltorefresh.library:com.viewpagerindicator \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ll
PROPS
