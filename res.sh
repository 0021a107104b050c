# Unpacks the AndroidX aar files that Maven copied to target/aar: their classes go to target/classes and
# their res, with the app's, into target/app.apk through Debian's aapt. Only the androidx R classes are
# compiled; the app's committed R.java stays the one in use.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res="" packages=""
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    [ -d "$dir/res" ] || continue
    res="$res -S $dir/res"
    # aapt 1 takes no <id> tag in values (lifecycle, savedstate): write it as an id item.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
done
aapt package -f -m -J gen -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --auto-add-overlay \
    --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk -F app.apk
find gen -name R.java ! -path 'gen/com/garrazo/*' -exec javac -nowarn -d classes {} +
