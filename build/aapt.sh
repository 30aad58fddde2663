#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the library aars, packs the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ with their R classes, tells
# Robolectric where they are, and builds the stand-in native library (stubs/native) with gcc.
# Argument: the JDK home (for the JNI headers).
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/generated-sources/r $T/classes $T/test-classes $T/native
S=(-S src/main/res); P=()
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename $a .aar)
  [ -d $d ] && continue
  unzip -qo $a -d $d
  [ -d $d/res ] && find $d/res -name "*.xml" -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
done
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*')
  if [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${S[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ ${extra:+--extra-packages $extra}
for a in $T/aar-test/*.aar; do
  unzip -p $a classes.jar > $T/tmp.jar
  (cd $T/test-classes && unzip -qo ../tmp.jar -x "META-INF/*")
done
mkdir -p $T/test-classes/com/android/tools
{ echo "android_resource_apk=$PWD/$T/resources.ap_"; echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"; } \
  > $T/test-classes/com/android/tools/test_config.properties
J=${1:-$JAVA_HOME}
gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o $T/native/libcalsanor.so stubs/native/calsanor.c
