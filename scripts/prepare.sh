#!/bin/sh
# Build step run by Maven (generate-sources): library classes, R and the resource apk (aapt),
# the native libraries (gcc) and the stand-in servers' TLS key.  $1 = build directory, $2 = key password.
set -e
B=$1
PW=$2
cd "$(dirname "$0")/.."

# aar libraries: their classes join the app's classes; androidx.test's monitor only the tests'.
mkdir -p "$B/classes" "$B/test-classes" "$B/aar/x"
for lib in core wechat-sdk-android alertdialog permission monitor; do
    rm -rf "$B/aar/$lib" && mkdir -p "$B/aar/$lib"
    (cd "$B/aar/$lib" && jar xf "../$lib.aar")
    dest="$B/classes"
    [ "$lib" = monitor ] && dest="$B/test-classes"
    (cd "$dest" && jar xf "$B/aar/$lib/classes.jar")
done
# apklib (PullToRefresh): its sources are compiled with the app, its res merged below.
rm -rf "$B/apklib" && mkdir -p "$B/apklib" && (cd "$B/apklib" && jar xf ../aar/library.apklib)

mkdir -p "$B/generated-sources/r" "$B/res"
aapt package -f -m --auto-add-overlay \
    --extra-packages com.handmark.pulltorefresh.library:com.yanzhenjie.permission \
    -J "$B/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$B/apklib/res" -S "$B/aar/permission/res" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$B/res/resources.ap_"

mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$B/res/resources.ap_
android_custom_package=cn.carassist.carcloud
EOF

# native libraries: the app's own (src/main/jni) and the vendor's stand-ins (stubs/native)
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$B/native"
for c in src/main/jni/*.c stubs/native/*.c; do
    [ -f "$c" ] || continue
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$B/native/lib$(basename "$c" .c).so" "$c"
done

# a self-signed key for the https hosts the stand-in servers answer for
if [ ! -f "$B/stub-tls.p12" ]; then
    SAN=$(awk '!/^#/ {for (i = 3; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
    keytool -genkeypair -storetype PKCS12 -keystore "$B/stub-tls.p12" -storepass "$PW" -keypass "$PW" \
        -alias stub -keyalg RSA -validity 3650 -dname CN=stub -ext "SAN=$SAN" >/dev/null 2>&1
fi
