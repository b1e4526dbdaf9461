#!/bin/bash
# Run by Maven (pom.xml) at generate-sources, with the JDK's home as $1: unpacks the AARs' classes,
# makes R and target/resources.ap_ with aapt, tells Robolectric where they are and builds the
# engine stand-in (stubs/native) with gcc.
set -e
cd "$(dirname "$0")"
top=$PWD
res="" packages=com.google.android.vending.expansion.downloader
mkdir -p target/classes/com/android/tools target/generated-sources/r
for aar in target/aar/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
	unzip -qo "$dir/classes.jar" -d target/classes
	for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d target/classes; done
	[ -d "$dir/res" ] && res="$res -S $dir/res"
	packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $res \
	--extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
	-F target/resources.ap_ -J target/generated-sources/r
cat > target/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=com.alrilin.sdk
EOF
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/native/ShineApp.c -o target/libShineApp.so
