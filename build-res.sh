#!/bin/sh
# Unpacks the AAR dependencies' classes and resources, then has Debian's aapt make R for this package and each library.
set -e
T=${1:-$PWD/target}; mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S="-S src/main/res"; P=""; X=""
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename $a .aar); rm -rf $d; mkdir -p $d; unzip -o -q -d $d $a
  case $(basename $a) in *.monitor-*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  [ -f $d/classes.jar ] && unzip -o -q -d $dest $d/classes.jar
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  # androidx's resources come after the support library's, which keeps each name that both have.
  case $(basename $a) in androidx.[!t]*) [ -d $d/res ] && X="$X -S $d/res" && P="$P:$pkg"; continue ;; esac
  [ -d $d/res ] && S="$S -S $d/res"
  [ -d $d/res ] && P="$P:$pkg"
done
# aapt takes an enum or flag attribute once: androidx leaves those that the support library declares to it.
N=$(cat $T/aar/com.android.support.*/res/values/values.xml | grep -oE '<attr [^>]*[^/]>' | grep -oE 'name="[^"]*"' | cut -d'"' -f2 | paste -sd'|')
for v in $T/aar/androidx.[!t]*/res/values/values.xml; do
  perl -0pi -e 's{<attr (?:format="[^"]*" )?name="('"$N"')"(?: format="[^"]*")?>.*?</attr>}{<attr name="$1"/>}gs' $v
done
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" -J $T/generated-sources/r -M src/main/AndroidManifest.xml $S $X \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\n' $T "$PWD" > $T/test-classes/com/android/tools/test_config.properties
