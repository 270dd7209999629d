#!/usr/bin/env bash
# Run by Maven (initialize): unpacks the AARs that Maven copied to target/aars, puts their classes
# on the class paths, and builds the app's resources with Debian's aapt, generating R for the app
# and for each library that reads its own R.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes generated-sources/r
res=() packages=()
for scope in main test; do
    for f in aars/$scope/*.aar; do
        [ -e "$f" ] || continue
        d=aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        out=$([ $scope = main ] && echo classes || echo test-classes)
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
        done
        [ $scope = main ] && [ -d "$d/res" ] || continue
        # aapt v1 reads <item type="id"/>, not the <id/> tag of newer libraries.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res "${res[@]}" --extra-packages "$extra" \
    -J generated-sources/r -F resources.ap_
