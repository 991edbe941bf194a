#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to $1 into $2/<artifact>/ (res/, AndroidManifest.xml, R.txt
# stay there for aapt) and merges the classes of every AAR into the class folder $3.
set -euo pipefail
src=$1 dest=$2 classes=$3
rm -rf "$dest"; mkdir -p "$dest" "$classes"
for aar in "$src"/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$dest/$name"
    unzip -q -o "$aar" -d "$dest/$name"
    for jar in "$dest/$name/classes.jar" "$dest/$name"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
done
rm -rf "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes"/META-INF/*.DSA "$classes"/module-info.class "$classes"/META-INF/versions
