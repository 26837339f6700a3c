#!/bin/bash
# Builds the stand-in native libraries (see the files beside this one) into the folder given:
# libaudio_rtprtcp_transform.so, libvideo_rtprtcp_transform.so and libmedia_vp8_transform.so,
# for the machine this runs on. Needs gcc and Debian's libvpx-dev; JNI headers from the JDK.
set -e
out="$1"
[ -n "$out" ] || { echo "usage: $0 OUTDIR" >&2; exit 1; }
mkdir -p "$out"
here="$(cd "$(dirname "$0")" && pwd)"
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
cflags=(-shared -fPIC -O2 -std=gnu11 -Wall -Wno-unused-parameter -Wno-unused-function
	-I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux")
for lib in audio_rtprtcp_transform video_rtprtcp_transform; do
	gcc "${cflags[@]}" -o "$out/lib$lib.so" "$here/$lib.c" -lpthread
done
gcc "${cflags[@]}" -o "$out/libmedia_vp8_transform.so" "$here/media_vp8_transform.c" \
	$(pkg-config --cflags --libs vpx 2>/dev/null || echo -lvpx) -lpthread
