#!/usr/bin/env bash
# Android resources for the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, builds R for the app, for com.bratelix.playerlicensetest and
# for every library with resources with Debian's aapt, and puts the AAR classes into the output folders.
# usage: resources.sh <basedir> <target dir> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 framework=$3
main=$base/src/main
out=$target/aapt
stamp=$out/resources.ap_

# The published web libraries that the player seeds into its library for the web widgets' pages, under the names it
# seeds them by, as assets: jQuery from its webjar (copied by maven-dependency-plugin), its plugins from the npm registry.
web=$target/web-assets
mkdir -p "$web" "$target/npm"
[ -s "$web/legacy_jquery.min.js" ] || unzip -p "$target/web-libraries/jquery.jar" '*/jquery.min.js' > "$web/legacy_jquery.min.js"
fetch() {  # fetch <package@version> <file in the package> <seeded name>
  [ -s "$web/$3" ] && return
  tgz=$(cd "$target/npm" && npm pack --silent --prefer-offline "$1" | tail -n 1)
  tar -xzf "$target/npm/$tgz" -O "package/$2" > "$web/$3"
}
fetch jquery-cycle@3.0.3 index.js legacy_jquery-cycle.min.js
fetch jquery.marquee@1.6.1 jquery.marquee.js legacy_jquery.marquee.js
fetch fittext.js@1.2.0 jquery.fittext.js legacy_jquery.fittext.js

# Up to date: nothing newer than the resource package.
if [ -f "$stamp" ] && [ -z "$(find "$base/pom.xml" "$base/build" "$main/AndroidManifest.xml" "$main/res" "$main/assets" \
    "$target/aar" "$web" -newer "$stamp" -print -quit 2>/dev/null)" ]; then
  exit 0
fi

rm -rf "$out" "$target/aar/unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
mkdir -p "$out" "$target/aar/unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

# Unpack each AAR into its own folder; aapt 1 reads <item type="id"> where aapt2 AARs write <id>.
unpack() {  # unpack <aar folder> <classes folder>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# A second framework package with the attributes newer than framework-res (API 29) that the AARs use.
shim=$out/shim
mkdir -p "$shim/res/values"
cat > "$shim/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$shim/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$out/framework-shim.apk"

# The app's resources first, then every library with resources; R for each library package.
res=(-S "$main/res")
packages=com.bratelix.playerlicensetest
for aar in "$target/aar/main"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/aar/unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
assets=(-A "$web")
[ -d "$main/assets" ] && assets+=(-A "$main/assets")

aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I "$framework" -I "$out/framework-shim.apk" "${res[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$stamp.tmp" 2>&1 \
  | grep -v -e 'entryCount' -e '^$' || true
[ -f "$stamp.tmp" ] || { echo "aapt failed" >&2; exit 1; }
mv "$stamp.tmp" "$stamp"
