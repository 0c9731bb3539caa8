#!/usr/bin/env bash
# Builds the plain stand-in for the SDK's native engine: $1/libRtcc-6.3.5.so (see rtcc_standin.c).
set -euo pipefail
out="${1:?usage: build.sh OUTPUT_FOLDER}"
here="$(cd "$(dirname "$0")" && pwd)"
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$out/libRtcc-6.3.5.so" "$here/rtcc_standin.c" -lpthread
