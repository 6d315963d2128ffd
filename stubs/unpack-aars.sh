#!/usr/bin/env bash
# Build helper: puts the classes of each AAR in $1 into the class folder $2, as Maven puts no AAR on a class path.
set -e
mkdir -p "$2"
for aar in "$1"/*.aar; do
  [ -e "$aar" ] || continue
  jar="$1/$(basename "$aar" .aar).jar"
  unzip -p "$aar" classes.jar > "$jar"
  unzip -o -q "$jar" -d "$2" -x 'META-INF/*'
done
