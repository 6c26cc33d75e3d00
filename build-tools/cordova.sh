#!/usr/bin/env bash
# Brings the Cordova framework's Java sources (npm: cordova-android) and the device plugin
# (npm: cordova-plugin-device) into target/cordova-src, a source root of the build.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/cordova-src
[ -f $OUT/.done ] && exit 0
rm -rf target/npm $OUT; mkdir -p target/npm $OUT
(cd target/npm && npm pack --silent cordova-android@14.0.1 cordova-plugin-device@3.0.0 >/dev/null \
  && mkdir a d && tar xzf cordova-android-14.0.1.tgz -C a && tar xzf cordova-plugin-device-3.0.0.tgz -C d)
cp -r target/npm/a/package/framework/src/. $OUT/
mkdir -p $OUT/org/apache/cordova/device && cp target/npm/d/package/src/android/Device.java $OUT/org/apache/cordova/device/
touch $OUT/.done
