#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml). Takes the classes of the AARs in target/aar.txt
# (Maven's class path order: dependents before their dependencies) into target/classes, those of
# target/aar-test.txt into target/test-classes; links src/main/res with the first list's res/ by
# Debian's aapt into the resource apk that Robolectric reads, and writes the androidx R classes to
# target/gen. The app's own R stays the hand-kept src/main/java/lantalor/app/R.java, whose ids
# res/values/public.xml fixes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes $t/test-classes $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for lista in aar aar-test; do
    destino=$t/classes; [ $lista = aar ] || destino=$t/test-classes
    { tr ':' '\n' < $t/$lista.txt; echo; } | while read -r aar; do
        [ -n "$aar" ] || continue
        d=$t/aar-x/$(basename "$aar" .aar)
        mkdir -p "$d" && (cd "$d" && jar xf "$aar")
        [ -f "$d/classes.jar" ] && (cd $destino && jar xf "../../$d/classes.jar")
        if [ $lista = aar ]; then echo "$d"; fi
    done
done > $t/aar-x/lista.txt
while read -r d; do
    [ -d "$d/res" ] || continue
    # aapt v1 doesn't know aapt2's short <id name="x"/> tag.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < $t/aar-x/lista.txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/recursos.ap_
rm $t/gen/lantalor/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<FIM
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/recursos.ap_
android_custom_package=lantalor.app
FIM
