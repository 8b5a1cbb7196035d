/*
 * Stand-in for libprint.so of com.zaltator.plugins (class print, used by pm58_print and
 * et58_print), written from the Java callers. The printer is the port that open (or find) was
 * given, under the root directory described in port.c; every call sends its bytes there as
 * ESC/POS: text as given, newline n = n x LF, stepline and cut = the caller's command bytes then
 * the count/mode byte, initialize = ESC @, align = ESC a n, font size = GS ! n, line spacing =
 * ESC 3 n, barcode = GS w/h, ESC a, GS H, GS k 73 (CODE128). Results: 0 when the bytes went out,
 * -1 when not (no port open); open 1 on success (et58's JS open takes 1), find 1 when a port under
 * the directory opened. Status and maker queries send DLE EOT 1 / GS I 66 and wait the given
 * seconds for the printer's reply: the status byte / reply length, or -1 when nothing answers.
 * set_graph (a picture file) is not printed: -1.
 */
#include "port.h"

#include <stdlib.h>
#include <string.h>

static int fd = -1;

static int send(const void *buf, int len)
{
    return port_put(fd, buf, len) == len ? 0 : -1;
}

static int send3(int a, int b, int c)
{
    unsigned char cmd[3] = { a, b, c };
    return send(cmd, 3);
}

static int send_array(JNIEnv *env, jbyteArray data, int len)
{
    return data != NULL && port_write(env, fd, data, len) == len ? 0 : -1;
}

/* the command bytes, then one byte: n */
static int send_with(JNIEnv *env, jbyteArray cmd, int n)
{
    unsigned char b = n;
    if (cmd == NULL || send_array(env, cmd, (*env)->GetArrayLength(env, cmd)) != 0)
        return -1;
    return send(&b, 1);
}

static int ask(int a, int b, int c, unsigned char *reply, int size, int seconds)
{
    if (send3(a, b, c) != 0)
        return -1;
    int n = port_get(fd, reply, size, seconds * 1000);
    return n > 0 ? n : -1;
}

JNIEXPORT jint JNICALL JNI(print, find)(JNIEnv *env, jobject self, jstring path, jstring filter, jstring arg)
{
    int found = port_find(env, path, filter, arg);
    if (found < 0)
        return 0;
    port_close(fd);
    fd = found;
    return 1;
}

JNIEXPORT jint JNICALL JNI(print, open)(JNIEnv *env, jobject self, jstring arg)
{
    port_close(fd);
    fd = port_open_j(env, arg);
    return fd < 0 ? -1 : 1;
}

JNIEXPORT jint JNICALL JNI(print, close)(JNIEnv *env, jobject self)
{
    if (fd < 0)
        return -1;
    port_close(fd);
    fd = -1;
    return 0;
}

JNIEXPORT jint JNICALL JNI(print, newline)(JNIEnv *env, jobject self, jint n)
{
    int r = fd < 0 ? -1 : 0;
    while (r == 0 && n-- > 0)
        r = send("\n", 1);
    return r;
}

JNIEXPORT jint JNICALL JNI(print, set_1fontsize)(JNIEnv *env, jobject self, jint size)
{ return send3(0x1d, '!', size); }
JNIEXPORT jint JNICALL JNI(print, set_1linewide)(JNIEnv *env, jobject self, jint size)
{ return send3(0x1b, '3', size); }
JNIEXPORT jint JNICALL JNI(print, initialize)(JNIEnv *env, jobject self)
{ return send("\x1b@", 2); }
JNIEXPORT jint JNICALL JNI(print, set_1charDSize)(JNIEnv *env, jobject self)
{ return send3(0x1d, '!', 0x11); }
JNIEXPORT jint JNICALL JNI(print, set_1charNSize)(JNIEnv *env, jobject self)
{ return send3(0x1d, '!', 0x00); }
JNIEXPORT jint JNICALL JNI(print, set_1charwide)(JNIEnv *env, jobject self)
{ return send3(0x1d, '!', 0x10); }
JNIEXPORT jint JNICALL JNI(print, set_1align)(JNIEnv *env, jobject self, jint align)
{ return send3(0x1b, 'a', align); }
JNIEXPORT jint JNICALL JNI(print, set_1barcodeWide)(JNIEnv *env, jobject self, jchar n)
{ return send3(0x1d, 'w', n); }
JNIEXPORT jint JNICALL JNI(print, set_1barcodeHigh)(JNIEnv *env, jobject self, jchar n)
{ return send3(0x1d, 'h', n); }

JNIEXPORT jint JNICALL JNI(print, set_1graph)(JNIEnv *env, jobject self, jchar h, jchar w, jchar mode, jstring file)
{ return -1; }

JNIEXPORT jint JNICALL JNI(print, out_1barcode)(JNIEnv *env, jobject self, jchar wide, jchar high, jchar align, jchar show, jstring buf)
{
    const char *code;
    int len, r;
    if (buf == NULL || send3(0x1d, 'w', wide) || send3(0x1d, 'h', high) || send3(0x1b, 'a', align)
            || send3(0x1d, 'H', show))
        return -1;
    code = (*env)->GetStringUTFChars(env, buf, NULL);
    len = strlen(code);
    r = len > 253 || send3(0x1d, 'k', 73) || send3(len + 2, '{', 'B') || send(code, len) ? -1 : 0;
    (*env)->ReleaseStringUTFChars(env, buf, code);
    return r;
}

JNIEXPORT jint JNICALL JNI(print, out_1en)(JNIEnv *env, jobject self, jbyteArray text, jint len)
{ return send_array(env, text, len); }
JNIEXPORT jint JNICALL JNI(print, out_1ch)(JNIEnv *env, jobject self, jbyteArray text, jint len)
{ return send_array(env, text, len); }
JNIEXPORT jint JNICALL JNI(print, cmdline)(JNIEnv *env, jobject self, jbyteArray cmd)
{ return cmd == NULL ? -1 : send_array(env, cmd, (*env)->GetArrayLength(env, cmd)); }
JNIEXPORT jint JNICALL JNI(print, stepline)(JNIEnv *env, jobject self, jbyteArray cmd, jint lines)
{ return send_with(env, cmd, lines); }
JNIEXPORT jint JNICALL JNI(print, cut)(JNIEnv *env, jobject self, jbyteArray cmd, jint mode)
{ return send_with(env, cmd, mode); }
JNIEXPORT jint JNICALL JNI(print, SGT801_1out_12Dimensional)(JNIEnv *env, jobject self, jint mode, jbyteArray data, jint len)
{ return send_array(env, data, len); }

/* GS ( A: the printer's own test page */
JNIEXPORT jint JNICALL JNI(print, test)(JNIEnv *env, jobject self)
{ return send("\x1d(A\x02\x00\x00\x02", 7); }

/* GS v 0: raster picture of width x height dots, the rows packed eight dots a byte */
JNIEXPORT jint JNICALL JNI(print, out_1bitmap)(JNIEnv *env, jobject self, jbyteArray image, jint mode, jint x, jint y, jint width, jint height)
{
    int row = (width + 7) / 8;
    unsigned char head[8] = { 0x1d, 'v', '0', mode, row & 0xff, row >> 8, height & 0xff, height >> 8 };
    if (image == NULL || (*env)->GetArrayLength(env, image) < row * height || send(head, 8))
        return -1;
    return send_array(env, image, row * height);
}

/* type is the command as escaped text ("\x1d\x28..."), then the content follows */
JNIEXPORT jint JNICALL JNI(print, out_12Dimensional)(JNIEnv *env, jobject self, jstring type, jstring code, jint ecmode)
{
    const char *t, *c;
    unsigned char cmd[64];
    int n = 0, r;
    if (type == NULL || code == NULL)
        return -1;
    t = (*env)->GetStringUTFChars(env, type, NULL);
    for (const char *p = t; *p && n < (int)sizeof cmd; n++) {
        if (p[0] == '\\' && p[1] == 'x') {
            char *end;
            cmd[n] = strtol(p + 2, &end, 16);
            p = end;
        } else {
            cmd[n] = *p++;
        }
    }
    (*env)->ReleaseStringUTFChars(env, type, t);
    c = (*env)->GetStringUTFChars(env, code, NULL);
    r = send(cmd, n) || send(c, strlen(c)) ? -1 : 0;
    (*env)->ReleaseStringUTFChars(env, code, c);
    return r;
}

JNIEXPORT jint JNICALL JNI(print, getstatus)(JNIEnv *env, jobject self, jint seconds)
{
    unsigned char b;
    return ask(0x10, 0x04, 1, &b, 1, seconds) < 0 ? -1 : b;
}

JNIEXPORT jint JNICALL JNI(print, WHE25_1getstatus)(JNIEnv *env, jobject self, jint seconds)
{
    unsigned char b;
    return ask(0x10, 0x04, 1, &b, 1, seconds) < 0 ? -1 : b;
}

JNIEXPORT jint JNICALL JNI(print, getfactory)(JNIEnv *env, jobject self, jint seconds)
{
    unsigned char reply[64];
    return ask(0x1d, 'I', 66, reply, sizeof reply, seconds);
}

ONE_PORT_NATIVES(print, fd)
