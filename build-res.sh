#!/bin/sh
# Unpacks the AAR dependencies' classes and resources, then has Debian's aapt make R for this package and each library.
set -e
T=${1:-$PWD/target}; mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S="-S src/main/res"; P=""
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -o -q -d $d $a
  case $(basename $a) in *.monitor-*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  [ -f $d/classes.jar ] && unzip -o -q -d $dest $d/classes.jar
  # zxing-lite and its androidx AARs bring classes only: their resources would clash with the support library's.
  case $(basename $a) in com.github.jenly1314.*|androidx.[!t]*) continue ;; esac
  [ -d $d/res ] && S="$S -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -d $d/res ] && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" -J $T/generated-sources/r -M src/main/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\n' $T "$PWD" > $T/test-classes/com/android/tools/test_config.properties
