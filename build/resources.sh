#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes R (the app's
# and one for each library package) with Debian's aapt, and writes the resource apk and the
# settings that Robolectric reads.
set -euo pipefail
t=target; x=$t/aar-x; gen=$t/generated-sources/r
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" $t/classes $t/test-classes/com/android/tools $t/symbols
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar, classes dir
  local d=$x/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
  return 0
}
for a in $t/test-aars/*.aar; do unpack "$a" $t/test-classes; done

res=()
for a in $t/aars/*.aar; do
  unpack "$a" $t/classes
  d=$x/$(basename "$a" .aar)
  [ -d "$d/res" ] || continue
  # Forms that only aapt2 reads, rewritten for Debian's aapt.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $framework \
  -S src/main/res "${res[@]}" -J "$gen" --output-text-symbols $t/symbols -F $t/resources.ap_

# One R class for each library package, with the ids that aapt gave the app.
for d in "$x"/*/; do
  [ -f "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ "$pkg" = com.velnenia.proxy ] && continue
  out=$gen/${pkg//.//}; mkdir -p "$out"
  awk -v pkg="$pkg" '
    NR == FNR { if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[$3] = v } else val[$2 " " $3] = $4; next }
    { key = $2 " " $3
      if ($1 == "int[]") { if (!($3 in arr)) next; line[$2] = line[$2] "    public static int[] " $3 " = " arr[$3] ";\n" }
      else { if (!(key in val)) next; line[$2] = line[$2] "    public static int " $3 " = " val[key] ";\n" } }
    END { print "package " pkg ";\npublic final class R {"
          for (k in line) print "  public static final class " k " {\n" line[k] "  }"
          print "}" }' $t/symbols/R.txt "$d/R.txt" > "$out/R.java"
done

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.velnenia.proxy
PROPS
