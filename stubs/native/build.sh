#!/bin/sh
# Builds the stand-in native libraries with the machine's gcc: lib<name>.so from <name>.c here, else from placeholder.c.
# usage: build.sh <output folder> <name>...   (JAVA_HOME locates jni.h)
set -e
out=$1
shift
dir=$(dirname "$0")
mkdir -p "$out"
for name in "$@"; do
  src="$dir/$name.c"
  [ -f "$src" ] || src="$dir/placeholder.c"
  lib="$out/lib$name.so"
  if [ ! "$lib" -nt "$src" ]; then
    gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$lib" "$src"
  fi
done
