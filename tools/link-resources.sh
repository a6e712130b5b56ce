#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml), with the build folder as $1.
# - Unpacks the AARs that Maven leaves off the class path (listed in aars-main.txt and
#   aars-test.txt by maven-dependency-plugin) into target/classes or, test-only, target/test-classes.
# - Links the app's resources with the AARs' ones using Debian's aapt2 into target/resources.ap_,
#   every resource in the app package, with the ids of the committed R classes kept (--stable-ids).
# - Writes and compiles the R classes of the other library packages from each AAR's R.txt names
#   and the linked values.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
work=$out/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work/aar" "$work/flat" "$out/classes" "$out/test-classes" "$out/tmp"

tr ':' '\n' < "$out/aars-main.txt" | sed '/^$/d' > "$work/main.list"
tr ':' '\n' < "$out/aars-test.txt" | sed '/^$/d' | { grep -vxF -f "$work/main.list" || true; } > "$work/test.list"

unpack() { # aar, classes folder
  local dir=$work/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  fi
  return 0
}
while read -r aar; do unpack "$aar" "$out/test-classes"; done < "$work/test.list"

# Library resources in Maven order, the app's own last so that they win.
links=()
n=0
while read -r aar; do
  unpack "$aar" "$out/classes"
  name=$(basename "$aar" .aar)
  n=$((n + 1))
  flat=$work/flat/$(printf '%03d' $n)-$name.zip
  if [ -d "$work/aar/$name/res" ] && [ -n "$(ls -A "$work/aar/$name/res")" ]; then
    [ -f "$flat" ] || aapt2 compile --dir "$work/aar/$name/res" -o "$flat"
    links+=(-R "$flat")
  fi
done < "$work/main.list"
rm -f "$work/app.zip"
aapt2 compile --dir "$root/src/main/res" -o "$work/app.zip"
links+=(-R "$work/app.zip")

# The framework resources newer than Debian's framework-res.apk (stubs/android-res).
rm -f "$work/android-stub.zip"
aapt2 compile --dir "$root/stubs/android-res/res" -o "$work/android-stub.zip"
aapt2 link --manifest "$root/stubs/android-res/AndroidManifest.xml" -o "$work/android-stub.apk" \
  "$work/android-stub.zip"

# Fixed ids from the committed R classes: "com.ixrazo.bms:type/name = 0x7f......".
for r in "$root"/src/main/java/com/ixrazo/bms/R.java "$root"/src/main/java/androidx/recyclerview/R.java \
         "$root"/src/main/java/androidx/navigation/common/R.java; do
  awk '/static final class/ { type = $5 }
       type != "styleable" && /public static int [A-Za-z0-9_]+ *= *[0-9]+;/ {
         line = $0; sub(/.*static int /, "", line); split(line, p, /[ =;]+/)
         name = p[1]; if (type == "style") gsub(/_/, ".", name)
         printf "com.ixrazo.bms:%s/%s = 0x%08x\n", type, name, p[2] }' "$r"
done > "$work/stable-ids.txt"

aapt2 link -I "$framework" -I "$work/android-stub.apk" --manifest "$root/src/main/AndroidManifest.xml" \
  --auto-add-overlay --stable-ids "$work/stable-ids.txt" --output-text-symbols "$work/R.txt" \
  -o "$out/resources.ap_" "${links[@]}"

# R classes of the library packages but the app's and the two whose R is committed.
rm -rf "$work/r" && mkdir -p "$work/r"
for dir in "$work"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case "$pkg" in ""|com.ixrazo.bms|androidx.recyclerview|androidx.navigation.common) continue ;; esac
  mkdir -p "$work/r/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); value[key] = v; next }
    ($2 " " $3) in value {
      v = value[$2 " " $3]
      body[$2] = body[$2] ($1 == "int[]" ? "    public static final int[] " $3 " = new int[] " v ";\n" \
                                        : "    public static final int " $3 " = " v ";\n") }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}" }' "$work/R.txt" "$dir/R.txt" > "$work/r/${pkg//.//}/R.java"
done
find "$work/r" -name R.java > "$work/r.list"
javac -nowarn -encoding UTF-8 -d "$out/classes" "@$work/r.list"
