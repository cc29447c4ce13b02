#!/usr/bin/env bash
# Called by Maven before compiling: unpacks the AARs that copy-dependencies left in target/aar, puts their
# classes on the class paths (androidx.test's into test-classes) and has Debian's aapt make R for the app
# and every AAR package, plus target/resources.ap_ for Robolectric.
set -e
cd target
rm -rf generated-sources/r && mkdir -p generated-sources/r classes test-classes
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
  case $aar in aar/monitor-*|aar/espresso-*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know the short <id name="x"/> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J generated-sources/r -F resources.ap_
