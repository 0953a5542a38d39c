#!/usr/bin/env bash
# Helpers' compile check (temporary, not part of the build): compiles the whole tree into a temp folder.
cd /work/main
tmp=$(mktemp -d)
mkdir -p $tmp/gen $tmp/out
pk=com.renvinix.znlib
for f in /work/notes/aapt/*.zip; do :; done
if [ -d src/main/res ]; then
  aapt2 compile --dir src/main/res -o $tmp/app.zip 2>$tmp/aapt.log &&
  aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml -o $tmp/a.apk \
    $(for f in /work/notes/aapt/*.zip; do echo -R $f; done) -R $tmp/app.zip --auto-add-overlay --java $tmp/gen \
    --extra-packages com.renvinix.znlib 2>>$tmp/aapt.log || { echo "== aapt2 failed (R missing):"; head -20 $tmp/aapt.log; }
fi
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 2000 -d $tmp/out -cp "$(cat /work/notes/cp.txt):/work/notes/aarclasses" \
  $(find src/main/java stubs/app/java stubs/host/java $tmp/gen -name '*.java' 2>/dev/null) 2>&1 | grep -v '^Note:'
echo "== javac exit ${PIPESTATUS[0]}"
rm -rf $tmp
