#!/bin/bash
# Android steps that Maven has no plugin for here, run in generate-sources:
#  1. copies the sources listed in build/sources.txt (what compiles so far) and stubs/java
#     to target/build-src;
#  2. unpacks each AAR and puts its classes on the class path (target/classes);
#  3. prepares the AARs' res/ for Debian's aapt 1 and links them with src/main/res into the
#     R classes (app and libraries) and the resource package that Robolectric loads;
#  4. writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
SOURCES=$(realpath "${2:-build/sources.txt}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. sources (and no classes of an earlier compile of them, which would hide the sources)
rm -rf $T/build-src $T/classes/com/renvator && mkdir -p $T/build-src
shopt -s globstar nullglob
(cd src/main/java
 declare -A keep=()
 while read -r line; do
   line="${line%%#*}"; line="$(echo "$line" | xargs)"; [ -z "$line" ] && continue
   if [[ $line == !* ]]; then for f in ${line#!}; do unset "keep[$f]"; done
   else for f in $line; do [ -f "$f" ] && keep[$f]=1; done; fi
 done < "$SOURCES"
 for f in "${!keep[@]}"; do mkdir -p "$T/build-src/$(dirname "$f")"; cp "$f" "$T/build-src/$f"; done)
# the small replacements for libraries the registry does not serve
[ -d stubs/java ] && cp -r stubs/java/. $T/build-src/

# 2. AAR classes
mkdir -p $T/classes $T/aar-res $T/aars
packages=()
for a in $T/aar-files/*.aar; do
  name=$(basename "$a" .aar)
  d=$T/aars/$name
  stamp=$T/aar-res/$name.stamp
  if [ ! -f "$stamp" ] || [ "$a" -nt "$stamp" ]; then
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do unzip -qo "$j" -d $T/classes; done
    # 3a. res/ as aapt 1 (Android 10) reads it
    rm -rf "$T/aar-res/$name"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$T/aar-res/$name"
      rm -rf "$T"/aar-res/"$name"/*-v3[0-9]* "$T"/aar-res/"$name"/*-v3[0-9]*-*
      for f in "$T"/aar-res/"$name"/layout*/*.xml; do sed -i 's/"@id\//"@+id\//g' "$f"; done
      for f in "$T"/aar-res/"$name"/values*/*.xml; do
        sed -i -E 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g;
                   s/<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")/<attr \1/g;
                   s/<id name="([^"]*)"[[:space:]]*\/>/<item name="\1" type="id"\/>/g;
                   /<attr name="android:lStar"/d; /<item name="android:lStar"/d' "$f"
      done
    fi
    touch "$stamp"
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# 3b. R and the resource package
res_args=(-S src/main/res)
for r in $T/aar-res/*/; do res_args+=(-S "$r"); done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.renvator.evv | paste -sd:)
mkdir -p $T/generated-r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I $FRAMEWORK -J $T/generated-r --extra-packages "$extra" -F $T/resources.ap_
# android:lStar (API 31) is unknown to aapt 1's framework: put it back into the styleables that
# declare it, at its place among their sorted ids, so the libraries find their R fields.
python3 - $T/generated-r <<'PY'
import re, sys, pathlib
LSTAR = 0x0101064e
for r in pathlib.Path(sys.argv[1]).rglob('R.java'):
    src = r.read_text()
    for name in ['ColorStateListItem']:
        m = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % name, src)
        if not m or '_android_lStar =' in src:
            continue
        ids = [int(x, 16) for x in m.group(2).replace(',', ' ').split()]
        at = sum(1 for i in ids if i < LSTAR)
        ids.insert(at, LSTAR)
        src = src[:m.start(2)] + ' ' + ', '.join('0x%08x' % i for i in ids) + ' ' + src[m.end(2):]
        src = re.sub(r'(public static final int %s_\w+ = )(\d+);' % name,
                     lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= at)) + ';', src)
        src = src.replace(m.group(1), 'public static final int %s_android_lStar = %d;\n        %s' % (name, at, m.group(1)), 1)
    r.write_text(src)
PY
cp -r $T/generated-r/. $T/build-src/

# 4. Robolectric's view of the app
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.renvator.evv
EOF
