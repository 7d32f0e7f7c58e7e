#!/usr/bin/env bash
# Builds the app's own native library (src/main/jni) into target/native with gcc against Debian's
# libopus, libopusenc and libopusfile. Arguments: the jni folder, the output folder, java.home.
set -euo pipefail
jni="$1"; out="$2"; java_home="$3"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    $(pkg-config --cflags libopusenc opusfile) "$jni"/*.c -o "$out/libmessenger.so" \
    $(pkg-config --libs libopusenc opusfile opus)
