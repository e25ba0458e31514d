#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied out (their classes go on the
# class path of their scope) and makes R for the app, its AARs and jp.co.iti.mymupdfsample with aapt.
# Arguments: aar dir, classes dir, test-classes dir, R source dir, resources apk.
set -euo pipefail
mkdir -p "$2" "$3" "$4"
abs() { echo "$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"; }
aars=$(abs "$1") classes=$(abs "$2") testclasses=$(abs "$3") gen=$(abs "$4") apk=$(abs "$5")
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: scope folder, $2: where its classes go; an AAR of the compile scope is skipped in the test one
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        if [ "$1" != "$aars/compile" ] && [ -e "$aars/compile/$(basename "$aar")" ]; then continue; fi
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -rf META-INF); fi
        done
    done
}
unpack "$aars/compile" "$classes"
unpack "$aars/test" "$testclasses"

res=(-S "$top/src/main/res")
packages=jp.co.iti.mymupdfsample
for dir in "$aars"/compile/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" -J "$gen" -F "$apk" --extra-packages "$packages"
