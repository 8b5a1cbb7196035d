/*
 * Stand-in for the device libraries of com.zaltator.plugins (libserial.so, libprint.so, ...):
 * the port layer they share, written from the Java callers. Not the vendor's code.
 *
 * Root directory: every device path a caller names ("/dev/ttyS2,9600,N,1,8", "/dev/ttyS0") is
 * opened under the directory named by the Java system property serial.root or, when that is not
 * set, the environment variable SERIAL_ROOT: "/dev/ttyS2" opens <root>/dev/ttyS2. With neither
 * set nothing opens, so the machine's own /dev is never touched. What a run or test puts there:
 *   - a terminal (e.g. a symlink to a pty it made): opened and set up with termios from the
 *     argument "path,baud,parity,stop,bits" (defaults 9600,N,1,8);
 *   - a Unix socket it listens on: connected to, a two-way line like a null-modem cable;
 *   - a FIFO or a plain file: opened read-write as it is.
 * USB devices (vid, pid) are the node <root>/usb/VVVV:PPPP (hex, e.g. usb/0400:c35a).
 */
#include "port.h"

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <termios.h>
#include <unistd.h>

static int root_dir(JNIEnv *env, char *buf, size_t size)
{
    const char *root = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "serial.root"));
    if (value != NULL) {
        root = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buf, size, "%s", root);
        (*env)->ReleaseStringUTFChars(env, value, root);
        return buf[0] != 0;
    }
    root = getenv("SERIAL_ROOT");
    if (root == NULL || root[0] == 0)
        return 0;
    snprintf(buf, size, "%s", root);
    return 1;
}

static speed_t baud_of(int baud)
{
    switch (baud) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    }
    return 0;
}

static int set_line(int fd, int baud, char parity, int stop, int bits)
{
    struct termios t;
    speed_t speed = baud_of(baud);
    if (speed == 0 || bits < 5 || bits > 8 || tcgetattr(fd, &t) != 0)
        return -1;
    cfmakeraw(&t);
    cfsetispeed(&t, speed);
    cfsetospeed(&t, speed);
    t.c_cflag |= CLOCAL | CREAD;
    t.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB);
    t.c_cflag |= bits == 5 ? CS5 : bits == 6 ? CS6 : bits == 7 ? CS7 : CS8;
    if (parity == 'E' || parity == 'e')
        t.c_cflag |= PARENB;
    else if (parity == 'O' || parity == 'o')
        t.c_cflag |= PARENB | PARODD;
    if (stop == 2)
        t.c_cflag |= CSTOPB;
    t.c_cc[VMIN] = 1;
    t.c_cc[VTIME] = 0;
    return tcsetattr(fd, TCSANOW, &t);
}

/* "path,baud,parity,stop,bits": returns a descriptor, or -1 when the port cannot be opened */
int port_open(JNIEnv *env, const char *arg)
{
    char root[512], path[1024], copy[512];
    char *field, *save = NULL;
    int baud = 9600, stop = 1, bits = 8, fd;
    char parity = 'N';
    struct stat st;

    snprintf(copy, sizeof copy, "%s", arg);
    field = strtok_r(copy, ",", &save);
    if (field == NULL || strstr(field, "..") != NULL || !root_dir(env, root, sizeof root)) {
        fprintf(stderr, "port stand-in: no serial.root / SERIAL_ROOT set or bad path <%s>\n", arg);
        return -1;
    }
    snprintf(path, sizeof path, "%s%s%s", root, field[0] == '/' ? "" : "/", field);
    if ((field = strtok_r(NULL, ",", &save)) != NULL) baud = atoi(field);
    if ((field = strtok_r(NULL, ",", &save)) != NULL) parity = field[0];
    if ((field = strtok_r(NULL, ",", &save)) != NULL) stop = atoi(field);
    if ((field = strtok_r(NULL, ",", &save)) != NULL) bits = atoi(field);

    if (stat(path, &st) == 0 && S_ISSOCK(st.st_mode)) {
        struct sockaddr_un addr = { .sun_family = AF_UNIX };
        fd = strlen(path) < sizeof addr.sun_path ? socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0) : -1;
        if (fd >= 0)
            strcpy(addr.sun_path, path);
        if (fd >= 0 && connect(fd, (struct sockaddr *)&addr, sizeof addr) != 0) {
            close(fd);
            fd = -1;
        }
    } else {
        fd = open(path, O_RDWR | O_NOCTTY | O_CLOEXEC);
        if (fd >= 0 && isatty(fd) && set_line(fd, baud, parity, stop, bits) != 0) {
            close(fd);
            fd = -1;
            errno = EINVAL;
        }
    }
    if (fd < 0)
        fprintf(stderr, "port stand-in: cannot open %s: %s\n", path, strerror(errno));
    return fd;
}

int port_open_j(JNIEnv *env, jstring arg)
{
    const char *s;
    int fd;
    if (arg == NULL)
        return -1;
    s = (*env)->GetStringUTFChars(env, arg, NULL);
    fd = port_open(env, s);
    (*env)->ReleaseStringUTFChars(env, arg, s);
    return fd;
}

/* The first entry of directory path whose name starts with filter and that opens with the
 * settings in arg ("baud,parity,stop,bits"): its descriptor, or -1. */
int port_find(JNIEnv *env, jstring path, jstring filter, jstring arg)
{
    char root[512], dir[1024], name[1024];
    const char *p, *f, *a;
    struct dirent *e;
    DIR *d;
    int fd = -1;

    if (path == NULL || filter == NULL || arg == NULL || !root_dir(env, root, sizeof root))
        return -1;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    f = (*env)->GetStringUTFChars(env, filter, NULL);
    a = (*env)->GetStringUTFChars(env, arg, NULL);
    snprintf(dir, sizeof dir, "%s/%s", root, p);
    if (strstr(p, "..") == NULL && (d = opendir(dir)) != NULL) {
        while (fd < 0 && (e = readdir(d)) != NULL) {
            if (e->d_name[0] == '.' || strncmp(e->d_name, f, strlen(f)) != 0)
                continue;
            snprintf(name, sizeof name, "%s/%s,%s", p, e->d_name, a);
            fd = port_open(env, name);
        }
        closedir(d);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    (*env)->ReleaseStringUTFChars(env, filter, f);
    (*env)->ReleaseStringUTFChars(env, arg, a);
    return fd;
}

void port_close(int fd)
{
    if (fd > 2)
        close(fd);
}

/* writes all len bytes: len, or -1 */
int port_put(int fd, const void *buf, int len)
{
    int done = 0, n;
    if (fd < 0 || len < 0)
        return -1;
    while (done < len) {
        n = write(fd, (const char *)buf + done, len - done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        done += n;
    }
    return len;
}

int port_write(JNIEnv *env, int fd, jbyteArray data, jint len)
{
    jbyte *bytes;
    int n;
    if (data == NULL || len < 0 || len > (*env)->GetArrayLength(env, data))
        return -1;
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    n = port_put(fd, bytes, len);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return n;
}

/* waits up to timeout_ms (negative: without end) for data, then reads what is there, at most
 * len bytes: the count, 0 on timeout, -1 on error */
int port_get(int fd, void *buf, int len, int timeout_ms)
{
    struct pollfd p = { .fd = fd, .events = POLLIN };
    int r;
    if (fd < 0 || len <= 0)
        return -1;
    do
        r = poll(&p, 1, timeout_ms);
    while (r < 0 && errno == EINTR);
    if (r <= 0)
        return r;
    return read(fd, buf, len);
}

/* the bytes read, or null (an empty array when empty_when_none) when nothing came */
jbyteArray port_read(JNIEnv *env, int fd, int len, int timeout_ms, int empty_when_none)
{
    char buf[4096];
    jbyteArray out;
    int n = port_get(fd, buf, len < (int)sizeof buf ? len : (int)sizeof buf, timeout_ms);
    if (n <= 0)
        return empty_when_none ? (*env)->NewByteArray(env, 0) : NULL;
    out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)buf);
    return out;
}

/* 1 when data waits, 0 on timeout, -1 on error */
int port_select(int fd, int sec, int usec)
{
    struct pollfd p = { .fd = fd, .events = POLLIN };
    if (fd < 0)
        return -1;
    return poll(&p, 1, sec * 1000 + usec / 1000);
}

int usb_open(JNIEnv *env, int vid, int pid)
{
    char arg[64];
    snprintf(arg, sizeof arg, "/usb/%04x:%04x", vid & 0xffff, pid & 0xffff);
    return port_open(env, arg);
}

/* the JSON answer of the find/open calls that return a String ("...true..." on success) */
jstring result_json(JNIEnv *env, int ok)
{
    return (*env)->NewStringUTF(env, ok ? "{\"success\":true}" : "{\"success\":false}");
}
