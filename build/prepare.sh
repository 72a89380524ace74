#!/usr/bin/env bash
# Does what Maven cannot do for an Android app: unpacks the library AARs onto the class paths,
# builds the resource table and the R classes with aapt (v1), checks the committed R.java
# against aapt's ids, and copies the sources that compile (all of src/main/java but the files
# named in build/left-out.txt) to target/main-sources for kotlinc and javac.
# Usage: build/prepare.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/classes $t/test-classes

# 1. Library AARs: classes onto the class paths (test-only AARs onto the test class path),
#    resources into target/aar/res/<name> with the two rewrites aapt v1 needs.
if [ ! -f $t/aar/fertig ]; then
    rm -rf $t/aar/res $t/aar/x
    : > $t/aar/pakete
    for aar in $t/aar/all/*.aar; do
        name=$(basename "$aar" .aar)
        x=$t/aar/x/$name
        mkdir -p "$x"
        unzip -qo "$aar" -d "$x"
        if [ -f $t/aar/main/$name.aar ]; then ziel=$t/classes; else ziel=$t/test-classes; fi
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $ziel
        done
        if [ $ziel = $t/classes ] && [ -d "$x/res" ]; then
            mkdir -p $t/aar/res/$name
            cp -r "$x/res" $t/aar/res/$name/
        fi
        if [ $ziel = $t/classes ] && [ -s "$x/R.txt" ]; then
            sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1 >> $t/aar/pakete
        fi
    done
    find $t/aar/res -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    touch $t/aar/fertig
fi

# 2. Resource table and R classes: the app's res first, then each library's.
rm -rf $t/r-gen $t/generated-sources/r
mkdir -p $t/r-gen $t/generated-sources/r
libres=()
for d in $t/aar/res/*/res; do libres+=(-S "$d"); done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
    -I "$framework" -J $t/r-gen -F $t/resources.ap_ \
    --extra-packages "$(sort -u $t/aar/pakete | grep -vx de.evmenix.unterwegs | paste -sd:)" \
    2> >(grep -v 'libpng warning' >&2)
app=$t/r-gen/de/evmenix/unterwegs/R.java
mv "$app" $t/R-aapt.java
cp -r $t/r-gen/. $t/generated-sources/r/
# androidx.core reads this field; its attribute android:lStar (API 31) is unknown to aapt's
# framework-res (API 29), so it gets the index of the library's own lStar.
sed -i 's|^\(\s*\)public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar=\2;|' \
    $t/generated-sources/r/androidx/core/R.java

# 3. The committed R.java keeps its numbers: every resource it names that exists must have
#    the id aapt gave it.
ids() { # type/name id (decimal), from an R.java
    awk '/static final class [a-z]+ /{typ=$5} /static (final )?int [A-Za-z0-9_]+ *=/{
        sub(/.*int /,""); gsub(/[ ;]/,""); split($0,a,"="); print typ "/" a[1], a[2]}' "$1" |
    while read -r n v; do printf '%s %d\n' "$n" "$v"; done | sort
}
ids src/main/java/de/evmenix/unterwegs/R.java > $t/R-ids
ids $t/R-aapt.java > $t/R-aapt-ids
falsch=$(join $t/R-ids $t/R-aapt-ids | awk '$2 != $3')
if [ -n "$falsch" ]; then
    echo "R.java and aapt disagree (name, R.java, aapt):" >&2
    echo "$falsch" >&2
    exit 1
fi

# 4. The sources that compile today.
rm -rf $t/main-sources
cp -r src/main/java $t/main-sources
{ grep -v '^\s*\(#\|$\)' build/left-out.txt || true; } | while read -r f; do
    rm "$t/main-sources/$f"
done
