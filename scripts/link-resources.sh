#!/usr/bin/env bash
# Links src/main/res and the AARs' res/ with Debian's aapt into com.fennoria.R and a resource APK,
# gives each library package and each app package that reads R unqualified an R of its own whose
# type classes extend com.fennoria.R's (so that every package sees the one id table), and writes
# the test_config.properties that tells Robolectric where the resources are.
#   $1 project root   $2 unpacked AARs (android-libs/target/aars)   $3 the app module's target/
#   $4 the android-all jar (its android.R$attr gives the ids of attrs the framework-res lacks)
set -euo pipefail
root=$1 aars=$2 out=$3
gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$out/test-classes/com/android/tools" "$out/src-included"
res_args=(-S "$root/src/main/res")
while read -r dir; do res_args+=(-S "$dir"); done < <(python3 "$root/scripts/fix-library-res.py" "$aars" "$out/library-res")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$out/resources.ap_"
android_all=${4:-$(find ~/.m2/repository/org/robolectric/android-all -name 'android-all-15-*.jar' | head -1)}
python3 "$root/scripts/restore-styleable-attrs.py" "$gen/com/fennoria/R.java" "$out/library-res/dropped-styleable-attrs.txt" "$android_all"
{
    for dir in "$aars"/*/; do
        if [ -s "$dir/R.txt" ]; then grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2; fi
    done
    # the app's packages that read R unqualified or that others import R from, except those that
    # hold an R class of their own
    cd "$out/src-included"
    { grep -rlE '(^|[^.A-Za-z0-9_])R\.[a-z]+\.' --include=*.kt --include=*.java . | xargs -r dirname | sed 's|^\./||' || true
      grep -rhoE '^import [a-z][A-Za-z0-9_.]*\.R\b' --include=*.kt --include=*.java . | sed -E 's/^import //; s/\.R$//; s|\.|/|g' || true
    } | sort -u | while read -r dir; do [ -f "$dir/R.java" ] || echo "${dir//\//.}"; done
} | sort -u | { grep -vx 'com.fennoria' || true; } | python3 "$root/scripts/alias-r.py" "$gen"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.fennoria
PROPS
