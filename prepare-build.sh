#!/bin/bash
# Called by pom.xml (generate-sources) with the build directory. Maven puts no AAR on a class path,
# so this unpacks each androidx AAR's classes onto it and compiles the app's resources together
# with the AARs' through Debian's aapt 1. It also makes what the tests' stand-in update server
# needs: a hosts file for app-updates.example and a key pair with a trust store for it.
set -euo pipefail
target=$1
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
# The AARs that Robolectric brings (androidx.test) belong to the tests alone.
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    classes=$target/classes
    case "$aar" in */test-aars/*) classes=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' > /dev/null 2>&1 || [ $? = 11 ]; fi
    done
    [ "$classes" = "$target/classes" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know aapt2's <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id \(name="[^"]*"\) *\/>/<item type="id" \1\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    -m -J "$gen" --non-constant-id --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java is the app's R.
rm -rf "$gen/com/example/lotteautohelper"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.lotteautohelper
EOF

echo "127.0.0.1 app-updates.example localhost" > "$target/hosts"
rm -f "$target/update-server.p12" "$target/update-trust.p12"
keytool -genkeypair -keystore "$target/update-server.p12" -storepass changeit -alias update \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app-updates.example \
    -ext SAN=dns:app-updates.example 2>/dev/null
keytool -exportcert -keystore "$target/update-server.p12" -storepass changeit -alias update \
    -file "$target/update.cer" 2>/dev/null
keytool -importcert -noprompt -keystore "$target/update-trust.p12" -storepass changeit \
    -alias update -file "$target/update.cer" 2>/dev/null
