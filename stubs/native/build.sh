#!/bin/sh
# Builds the stand-in JNI device libraries (see port.c) with the machine's gcc, and checks that
# each exports exactly the natives its Java class declares (the headers javac -h wrote).
# Usage: build.sh <output dir> <JDK home> <javac -h header dir>
set -e
src=$(cd "$(dirname "$0")" && pwd)
out=$1 jdk=$2 hdr=$3
mkdir -p "$out"
# library, Java class, source
while read -r lib cls file; do
    h="$hdr/com_zaltator_plugins_$cls.h"
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -include "$h" \
        -DCLS="$cls" -DLIB_"$lib" -o "$out/lib$lib.so" "$src/$file" "$src/port.c"
    want=$(grep -o 'Java_[A-Za-z0-9_]*' "$h" | sort -u)
    have=$(nm -D --defined-only "$out/lib$lib.so" | awk '{print $3}' | grep '^Java_' | sort -u)
    if [ "$want" != "$have" ]; then
        echo "lib$lib.so does not export exactly the natives of $cls:" >&2
        echo "$want" > "$out/want" && echo "$have" | diff "$out/want" - >&2
        exit 1
    fi
done <<LIBS
kkutils touchscreen devices.c
serial serial serial.c
serialoem serialoem serial.c
serialext serialext serial.c
serialrtu serialrtu serial.c
zigbeeserial zigbeeserial serial.c
print print print.c
kkcard kkcard devices.c
kkmifareonecard kkmifareonecard devices.c
pn532_rfidcard pn532_rfidcard devices.c
keyboard kkkmy devices.c
kkonekeyboard kkonekeyboard devices.c
kkidreader kkidreader devices.c
idcard idcard devices.c
hwdevices hwdevices devices.c
payplugins payplugins devices.c
LIBS
# ScanView loads zbar's iconv library; the Java zbar replacement needs nothing from it.
gcc -shared -fPIC -O2 -Wall -o "$out/libiconv.so" "$src/iconv.c"
