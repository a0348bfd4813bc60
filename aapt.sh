#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied into target/ (their classes into the class folders)
# and makes R.java and the resource apk from the app's res/ and theirs with Debian's aapt.
set -e
cd target
res=() packages=()
for pair in aars:classes test-aars:test-classes; do
    mkdir -p "${pair#*:}"
    for aar in "${pair%:*}"/*.aar; do
        [ -e "$aar" ] || continue
        dir=unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "${pair#*:}"
        if [ "${pair%:*}" = aars ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # aapt 1 knows no <id name=.../> in values
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$extra" -m -J generated-sources/r -F resources.ap_
