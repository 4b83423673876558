#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes where javac and surefire see them, makes R and the resource apk with
# Debian's aapt, and tells Robolectric where the app's manifest and resources are.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
resources=() packages=()
for scope in compile runtime test; do
   classes=$target/classes
   [ $scope = test ] && classes=$target/test-classes
   for aar in $target/aar/$scope/*.aar; do
      [ -e "$aar" ] || continue
      dir=${aar%.aar}
      rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
      [ $scope = test ] && continue
      if [ -d "$dir/res" ]; then
         # Debian's aapt reads an id only in its long form
         find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
         resources+=(-S "$dir/res")
      fi
      packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
   done
done
mkdir -p $target/generated-sources/r $target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
   -I $framework --extra-packages "$(IFS=:; echo "${packages[*]}")" \
   -J $target/generated-sources/r -F $target/resources.apk
cat > $target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=com.sellevex.touchnap
END
