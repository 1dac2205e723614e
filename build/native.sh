#!/usr/bin/env bash
# Builds the camera SDK stand-in (stubs/native) into the JNI libraries that Device, Search and
# DeviceAPI load: libPPCS_API.so, libBCNetSDK.so and libvoiceRecog.so.
set -euo pipefail
out=$1
java_home=$2
jni=$(dirname "$(find "$java_home" -name jni.h | head -n 1)")
jni_md=$(dirname "$(find "$java_home" -name jni_md.h | head -n 1)")
mkdir -p "$out"
for lib in PPCS_API BCNetSDK voiceRecog; do
    gcc -shared -fPIC -O2 -Wall -I"$jni" -I"$jni_md" -o "$out/lib$lib.so" "stubs/native/$lib.c" -lpthread
done
