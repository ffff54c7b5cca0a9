#!/usr/bin/env bash
# Android resources for the Maven build; exec-maven-plugin runs it at generate-sources, after
# maven-dependency-plugin has copied every AAR to target/aar.
# Needs Debian's packages: apt-get install -y aapt android-framework-res unzip   (aapt brings aapt2)
set -euo pipefail
cd "$(dirname "$0")"
FW=${FW:-/usr/share/android-framework-res/framework-res.apk}  # API 29; aapt2 cannot read android-all 15
M=src/main/AndroidManifest.xml
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $M | head -1)
J=src/main/java
# The committed R files are kept out of the build: they are the source of the fixed ids.
FIXED=($J/com/renvinia/R.java $J/${PKG//.//}/R.java '$J/androidx/lifecycle/runtime/R$id.java')
FIXED[2]=$J/androidx/lifecycle/runtime/R\$id.java
O=target/aapt; C=target/classes; T=target/test-classes/com/android/tools/test_config.properties
if [ -n "$(ls target/aar/*.aar | sed -E 's/-[0-9][^/]*[.]aar$//' | sort | uniq -d)" ]; then
  echo "build-res.sh: two versions of an AAR in target/aar: run mvn clean" >&2; exit 1; fi
STAMP=$( (ls -l target/aar/*.aar; find src/main/res src/main/assets $M "${FIXED[@]}" -printf '%p %s %T@\n' 2>/dev/null || true) | md5sum)
if [ -f $T ] && [ "$(cat $C/.res-stamp 2>/dev/null)" = "$STAMP" ]; then exit 0; fi   # nothing changed
rm -rf $O; mkdir -p $O/flat $O/gen $C ${T%/*}

# "type/name 0x7f......" for each id in an R.java (styleable left out); ids may be decimal or hex
rids() { awk '/class [A-Za-z_$]+ *\{/ { t = $0; sub(/.*class /, "", t); sub(/[ {].*/, "", t); sub(/^R\$/, "", t) }
  t != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *(0x7f[0-9a-fA-F]+|21[0-9]+)/) {
    split(substr($0, RSTART + 4, RLENGTH - 4), f, / *= */); v = f[2]
    if (v !~ /^0x/) v = sprintf("0x%08x", v); print t "/" f[1], tolower(v) }' "$1"; }

# 1. each AAR: classes.jar (+ libs/*.jar) into target/classes, res/ compiled, its package gets an R
OV=(); PK=(com.renvinia)
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d $d 2>/dev/null || true
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $C; fi; done
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $O/flat/${d##*/}.zip; OV+=(-R $O/flat/${d##*/}.zip); fi
  if [ -s $d/R.txt ]; then PK+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
# flexible-adapter 5.1.0 (the version served) ships Java 21 class files (major 65) holding Java 8 code (no
# invokedynamic): mark them 61 so that javac 17 and the JVM 17 that runs Robolectric accept them.
python3 - $C <<'PY'
import os, sys
for dp, dn, fn in os.walk(sys.argv[1]):
    for f in fn:
        if f.endswith('.class'):
            p = os.path.join(dp, f); b = bytearray(open(p, 'rb').read())
            if b[6] * 256 + b[7] > 61: b[6:8] = (0, 61); open(p, 'wb').write(b)
PY
aapt2 compile --dir src/main/res -o $O/flat/app.zip                # the last overlay wins: the app
LINK=(aapt2 link -I $FW --manifest $M --auto-add-overlay "${OV[@]}" -R $O/flat/app.zip)
if [ -d src/main/assets ]; then LINK+=(-A src/main/assets); fi    # Robolectric reads assets from the .ap_

# 2. --stable-ids from the committed R files. A first link only learns the real names, since R.java
#    spells style Theme.AppCompat as Theme_AppCompat; ids of resources gone from res/ stay reserved.
"${LINK[@]}" -o $O/names.ap_ --emit-ids $O/names.txt
for r in "${FIXED[@]}"; do rids "$r"; done | sort -u -k1,1 |
  awk -v P=$PKG 'FNR == NR { n = $1; sub(/^[^:]*:/, "", n); k = n; gsub(/[.:-]/, "_", k); real[k] = n; next }
  { print P ":" (($1 in real) ? real[$1] : $1) " = " $2 }' $O/names.txt - > $O/stable-ids.txt

# 3. the real link: resources.ap_ for Robolectric and an R.java per package, all with the same ids
"${LINK[@]}" -o $O/resources.ap_ --stable-ids $O/stable-ids.txt --java $O/gen \
  --extra-packages "$(printf '%s\n' "${PK[@]}" | sort -u | paste -sd:)"
javac -J-XX:TieredStopAtLevel=1 -nowarn -g:none -proc:none -d $C $(find $O/gen -name R.java)

cat > $T <<EOT
android_merged_manifest=$PWD/$M
android_resource_apk=$PWD/$O/resources.ap_
android_custom_package=$PKG
EOT
echo "$STAMP" > $C/.res-stamp
