#!/usr/bin/env bash
# Run by Maven at generate-sources. Puts the AARs and jars of deps.txt on the class path (their
# classes unzipped into target/classes) and has aapt make R and the resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target/android
mkdir -p $T/gen $T/aar target/classes/com/android/tools
if [ ! -e $T/lib.done ] || [ deps.txt -nt $T/lib.done ]; then
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId>'
        echo '<version>1</version><dependencies>'
        while IFS=: read -r g a v t; do
            echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
            echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
        done < deps.txt
        echo '</dependencies></project>'
    } > $T/pom.xml
    mvn -B -q -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=lib
    for f in $T/lib/*.aar; do
        d=$T/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d target/classes
        done
        # aapt v1 reads ids only as <item type="id"> and knows no attribute newer than API 29.
        [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
    done
    for j in $T/lib/*.jar; do unzip -qo "$j" -d target/classes; done
    touch $T/lib.done
fi
res=() packages=()
for d in $T/aar/*; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -e "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find $T/gen -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norratra\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > target/classes/com/android/tools/test_config.properties
