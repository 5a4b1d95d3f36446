#!/bin/bash
# Builds the native library stand-ins (libFileIO.so, libsqmkex.so) into OUTDIR with the host's gcc,
# so they match the machine's own architecture (x86 or Arm).
# Usage: bash stubs/native/build.sh OUTDIR
set -e
OUT="${1:?usage: build.sh OUTDIR}"
SRC="$(cd "$(dirname "$0")" && pwd)"
if [ -z "$JAVA_HOME" ]; then
  # javac lives in $JAVA_HOME/bin
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
fi
mkdir -p "$OUT"
for lib in FileIO sqmkex; do
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$OUT/lib$lib.so" "$SRC/$lib.c" -lpthread
done
