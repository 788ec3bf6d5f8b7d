#!/usr/bin/env bash
# Resource step: unpacks the AARs Maven copied to target/aar, runs Debian's aapt over the app's and the
# libraries' res, writes R for the app, for each library package and for de.mcr.checklist, and the
# test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
X=$T/aar-x
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools"

pkgs=()
res=()
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
    if [ -d "$d/res" ]; then
      # three forms that aapt v1 rejects
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
  fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
done

G=$T/generated-sources/r
rm -rf "$G.new" && mkdir -p "$G.new"
if aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FW" -J "$G.new" -F "$T/resources.ap_"; then
  rm -rf "$G" && mv "$G.new" "$G"
elif [ -n "${KC:-}" ] && [ -d "$G" ]; then
  echo "res.sh: aapt failed, the compile check keeps the last R"; exit 0
else exit 1; fi

app=com.jalneto.firstaudit
R=$G/${app//.//}/R.java
sed -i -E 's/public final class R/public class R/; s/public static final class/public static class/' "$R"
classes=$(grep -oE 'public static class [a-z_]+' "$R" | awk '{print $4}')
for p in $(printf '%s\n' "${pkgs[@]}" de.mcr.checklist | sort -u); do
  [ "$p" = "$app" ] && continue
  f=$G/${p//.//}/R.java
  mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for c in $classes; do echo "  public static final class $c extends $app.R.$c {}"; done
    echo "}"; } > "$f"
done
javac -nowarn -d "$T/classes" $(find "$G" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$app
EOF
