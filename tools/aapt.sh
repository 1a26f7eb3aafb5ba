#!/usr/bin/env bash
# Run by Maven at generate-sources, after `dependency:list` wrote target/aars.txt (every AAR
# dependency with its path in the local repository).  It
#  1. unzips each AAR into target/aar/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/aar-classes, copied into target/classes on every build, so AAR code is on the
#     compile, test and exec classpaths (Maven itself never puts an .aar on a classpath);
#  2. runs Debian's aapt over src/main/res plus every AAR's res/: R.java for the app package
#     and every AAR package (--extra-packages) into target/generated-sources/aapt, and the
#     compiled resources into target/aapt/resources.ap_ (Robolectric's binary resources).
# Usage: tools/aapt.sh <project.basedir> <project.build.directory>
set -euo pipefail
base=$1 build=$2
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$aapt" >/dev/null && [ -f "$framework" ] ||
  { echo "need Debian's aapt and framework-res: apt-get install aapt android-framework-res" >&2; exit 1; }

aars=$build/aar aarclasses=$build/aar-classes gen=$build/generated-sources/aapt
x() { if command -v unzip >/dev/null; then unzip -qo "$1"; else jar xf "$1"; fi; }  # into cwd
list=$(grep -o '/[^ ]*\.aar' "$build/aars.txt" | sort || true)
if [ "$list" != "$(cat "$aars/.list" 2>/dev/null)" ]; then   # AAR set changed: unpack afresh
  rm -rf "$aars" "$aarclasses" && mkdir -p "$aars" "$aarclasses"
  for aar in $list; do
    dir=$aars/$(basename "$aar" .aar)
    mkdir "$dir" && (cd "$dir" && x "$aar")
    # aapt2-only shorthand <id name=".."/> that aapt1 rejects ("Found tag id where item is expected")
    if [ -d "$dir/res" ]; then find "$dir/res" -path '*/values*/*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +; fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$aarclasses" && x "$jar"); fi
    done
  done
  rm -f "$aarclasses/META-INF/MANIFEST.MF"
  echo "$list" > "$aars/.list"
fi
mkdir -p "$build/classes" && cp -R "$aarclasses/." "$build/classes/"

res=(-S "$base/src/main/res") pkgs=()
for dir in "$aars"/*/; do
  hasres=$(ls -A "$dir/res" 2>/dev/null || true)
  if [ -n "$hasres" ]; then res+=(-S "${dir}res"); fi
  # an R class for every AAR whose code may use one: own res/ or non-empty R.txt (transitive res)
  if [ -n "$hasres" ] || [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

rm -rf "$gen" && mkdir -p "$gen" "$build/aapt"
"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$build/aapt/resources.ap_"
