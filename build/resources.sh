#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt into the resource apk that Robolectric loads.
# The first commit's R.java stays the app's R: every resource that src/main/res defines is pinned
# to the id R.java gives it, and the build fails when aapt would give a resource another id.
# aapt's R classes for the libraries' packages (material-ripple, swipecards) go to target/gen.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
R=src/main/java/com/midalia/blquan/R.java
FW=/usr/share/android-framework-res/framework-res.apk
ids() { # type name value (hex), one resource a line, from an R.java
  tr '\n' ' ' < "$1" | sed 's/[;{}]/&\n/g' | awk '
    /static final class/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i + 1) }
    /static final int/ { s = $0; sub(/.*static final int(\[\])? */, "", s); n = s; sub(/ *=.*/, "", n); v = s; sub(/^[^=]*= */, "", v)
      if (v ~ /\{/) { getline rest; v = rest } gsub(/[ ;}]/, "", v)
      c = split(v, p, ","); out = ""
      for (i = 1; i <= c; i++) out = out (i > 1 ? "," : "") (p[i] ~ /^0x/ ? tolower(p[i]) : sprintf("0x%x", p[i]))
      print t, n, out }'
}
aapt_run() {
  aapt package -f -m -J "$1" -M src/main/AndroidManifest.xml -S $T/res -A src/main/assets \
    -S $T/aar/material-ripple/res -S $T/aar/swipecards/res --auto-add-overlay \
    --extra-packages com.balysv.materialripple:com.lorentzos.flingswipe -I $FW "${@:2}"
}
rm -rf $T/res $T/aapt1 $T/gen && mkdir -p $T/aapt1 $T/gen
cp -r src/main/res $T/res
aapt_run $T/aapt1 -F $T/aapt1/pass1.ap_
ids $R | sort > $T/r-committed.txt
# pin what res/ defines and R.java names (R.java writes '.' in a name as '_'); ids get a values entry, as public.xml needs one
aapt dump resources $T/aapt1/pass1.ap_ | sed -n 's/.* spec resource 0x[0-9a-f]* com.midalia.blquan:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' |
  awk '{ k = $1 "/" $2; gsub(/\./, "_", k); print k, $2 }' | sort > $T/r-defined.txt
join -j1 <(awk '$1 != "styleable" { print $1 "/" $2, $3 }' $T/r-committed.txt | sort) $T/r-defined.txt |
  awk 'BEGIN { print "<resources>" } { split($1, a, "/"); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", a[1], $3, $2
         if (a[1] == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $3 } END { print "</resources>" }' > $T/res/values/public.xml
aapt_run $T/gen -F $T/resources.ap_
ids $T/gen/com/midalia/blquan/R.java | sort > $T/r-built.txt
# styleables count where src/main/res declares them; the libraries' own stand beside them
own=" $({ grep -rhos 'declare-styleable name="[^"]*"' src/main/res || true; } | sed 's/.*name="\(.*\)"/\1/' | tr '\n' ' ')"
bad=$(join -j1 <(awk '{ print $1 "/" $2, $3 }' $T/r-committed.txt | sort) \
               <(awk -v own="$own" '$1 != "styleable" || index(own, " " $2 " ") || index(own, " " substr($2, 1, index($2, "_") - 1) " ") { print $1 "/" $2, $3 }' $T/r-built.txt | sort) |
  awk '$2 != $3')
if [ -n "$bad" ]; then echo "resources.sh: aapt gives these resources other ids than R.java:"; echo "$bad"; exit 1; fi
rm -rf $T/gen/com/midalia
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.midalia.blquan
PROPS
