/*
 * Stand-in for the card, ID-card, PIN-pad and other device libraries of com.zaltator.plugins,
 * written from the Java classes that load them; one build of this file per library (-DLIB_<name>):
 * kkcard, kkmifareonecard, pn532_rfidcard, keyboard (class kkkmy), kkonekeyboard, kkidreader,
 * idcard, hwdevices, payplugins, and kkutils (the "usb library" every class loads first; it
 * exports the natives of class touchscreen, which loads no library of its own).
 *
 * Open/find open the device's port under the root directory described in port.c (USB devices:
 * the node <root>/usb/VVVV:PPPP); serial_write/read/select move the real bytes over it (read
 * timeouts in milliseconds). The devices' own commands are not spoken: each answers as the device
 * does with no card, ID card or PIN presented - a read finds nothing (0, or "" where a String is
 * returned) and a command that needs a card or a keyed PIN fails (-1, or 0 where only 1 means
 * success) - and -1 when no port is open. The host hardware (hwdevices) and the payment terminal
 * (payplugins) answer -1: not present.
 */
#include "port.h"

static int fd __attribute__((unused)) = -1;

/* what a read answers with nothing presented: 0, or -1 when the device is not open */
static __attribute__((unused)) int nothing(void)
{
    return fd < 0 ? -1 : 0;
}

static __attribute__((unused)) int reopen(int newfd)
{
    port_close(fd);
    fd = newfd;
    return fd < 0 ? -1 : 0;
}

#define EMPTY (*env)->NewStringUTF(env, "")
#define CLOSE(cls) \
JNIEXPORT void JNICALL JNI(cls, close)(JNIEnv *env, jobject self) { reopen(-1); }

#ifdef LIB_kkcard
JNIEXPORT jstring JNICALL JNI(kkcard, Find)(JNIEnv *env, jobject self, jstring path, jstring filter, jstring arg)
{ return result_json(env, reopen(port_find(env, path, filter, arg)) == 0); }
/* kkcard's callers take a non-zero Open as success */
JNIEXPORT jint JNICALL JNI(kkcard, Open)(JNIEnv *env, jobject self, jstring arg)
{ return reopen(port_open_j(env, arg)) == 0 ? 1 : 0; }
JNIEXPORT void JNICALL JNI(kkcard, Close)(JNIEnv *env, jobject self) { reopen(-1); }
JNIEXPORT jstring JNICALL JNI(kkcard, Reset)(JNIEnv *env, jobject self, jint timeout)
{ return EMPTY; }
JNIEXPORT jint JNICALL JNI(kkcard, ReadCard)(JNIEnv *env, jobject self, jstring callback, jint timeout)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(kkcard, RFM_113_1Ring)(JNIEnv *env, jobject self, jint timeout)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(kkcard, RFM_113_1ReadCard)(JNIEnv *env, jobject self, jint sector, jint timeout)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(kkcard, RFM_113_1WriteCard)(JNIEnv *env, jobject self, jint sector, jbyteArray d0, jint l0, jbyteArray d1, jint l1, jbyteArray d2, jint l2)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(kkcard, RFM_113_1ReadGuid)(JNIEnv *env, jobject self, jint timeout)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(kkcard, MF_130_1ReadCard)(JNIEnv *env, jobject self, jint sector, jint timeout)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(kkcard, MF_130_1WriteCard)(JNIEnv *env, jobject self, jint sector, jbyteArray d0, jint l0)
{ return nothing(); }
ONE_PORT_NATIVES(kkcard, fd)
#endif

#ifdef LIB_kkmifareonecard
JNIEXPORT jint JNICALL JNI(kkmifareonecard, Open)(JNIEnv *env, jobject self, jstring path)
{ return reopen(port_open_j(env, path)); }
JNIEXPORT void JNICALL JNI(kkmifareonecard, Close)(JNIEnv *env, jobject self) { reopen(-1); }
JNIEXPORT jint JNICALL JNI(kkmifareonecard, Ring)(JNIEnv *env, jobject self, jint ring)
{ return -1; }
JNIEXPORT jint JNICALL JNI(kkmifareonecard, ChangeSectorsPwd)(JNIEnv *env, jobject self, jint sector, jint mode, jstring oldkey, jstring newkey, jint timeout)
{ return -1; }
JNIEXPORT jint JNICALL JNI(kkmifareonecard, ReadGuid)(JNIEnv *env, jobject self, jstring type, jint timeout)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(kkmifareonecard, ReadCard)(JNIEnv *env, jobject self, jstring type, jint sector, jint mode, jint timeout)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(kkmifareonecard, WriteCard)(JNIEnv *env, jobject self, jstring type, jint sector, jbyteArray d0, jint l0, jbyteArray d1, jint l1, jbyteArray d2, jint l2)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(kkmifareonecard, ReadUser)(JNIEnv *env, jobject self, jint timeout)
{ return -1; }
JNIEXPORT jint JNICALL JNI(kkmifareonecard, WriteUser)(JNIEnv *env, jobject self, jbyteArray data, jint len, jint timeout)
{ return -1; }
JNIEXPORT jint JNICALL JNI(kkmifareonecard, ReadId)(JNIEnv *env, jobject self, jint timeout)
{ return -1; }
JNIEXPORT jint JNICALL JNI(kkmifareonecard, WriteId)(JNIEnv *env, jobject self, jbyteArray data, jint len, jint timeout)
{ return -1; }
ONE_PORT_NATIVES(kkmifareonecard, fd)
#endif

#ifdef LIB_pn532_rfidcard
JNIEXPORT jint JNICALL JNI(pn532_1rfidcard, Open)(JNIEnv *env, jobject self, jstring arg)
{ return reopen(port_open_j(env, arg)); }
JNIEXPORT void JNICALL JNI(pn532_1rfidcard, Close)(JNIEnv *env, jobject self) { reopen(-1); }
JNIEXPORT jint JNICALL JNI(pn532_1rfidcard, ReadGuid)(JNIEnv *env, jobject self, jstring callback, jint timeout)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(pn532_1rfidcard, ReadCard)(JNIEnv *env, jobject self, jstring callback, jint sector, jstring pwd, jint timeout)
{ return nothing(); }
JNIEXPORT jint JNICALL JNI(pn532_1rfidcard, ChangeSectorsPwd)(JNIEnv *env, jobject self, jint sector, jint mode, jstring oldpwd, jstring newpwd, jint timeout)
{ return -1; }
ONE_PORT_NATIVES(pn532_1rfidcard, fd)
#endif

#ifdef LIB_keyboard
/* class kkkmy: ints succeed only as 1, Strings carry the pad's reply */
#define KMY_INT(name, ...) \
JNIEXPORT jint JNICALL JNI(kkkmy, name)(JNIEnv *env, jobject self, __VA_ARGS__) { return nothing(); }
#define KMY_STRING(name, ...) \
JNIEXPORT jstring JNICALL JNI(kkkmy, name)(JNIEnv *env, jobject self, __VA_ARGS__) { return EMPTY; }
JNIEXPORT jstring JNICALL JNI(kkkmy, kmyFind)(JNIEnv *env, jobject self, jstring path, jstring filter, jstring arg)
{ return result_json(env, reopen(port_find(env, path, filter, arg)) == 0); }
JNIEXPORT jstring JNICALL JNI(kkkmy, kmyOpen)(JNIEnv *env, jobject self, jstring arg)
{ return result_json(env, reopen(port_open_j(env, arg)) == 0); }
JNIEXPORT void JNICALL JNI(kkkmy, kmyClose)(JNIEnv *env, jobject self) { reopen(-1); }
KMY_INT(kmyReset, jint ms)
KMY_INT(kmyResetWithPpin, jint ms)
KMY_STRING(kmyGetSn, jint ms)
KMY_INT(kmySetSn, jstring sn, jint ms)
KMY_STRING(kmyGetVersion, jint ms)
KMY_INT(kmySetEncryptMode, jint mode, jint ms)
KMY_INT(kmyDlMasterKey, jint mkey, jstring key, jint ms)
KMY_INT(kmyDlWorkKey, jint mkey, jint wkey, jstring key, jint ms)
KMY_INT(kmyActiveWorkKey, jint mkey, jint wkey, jint ms)
KMY_INT(kmyOpenKeypad, jint ctl, jint ms)
KMY_INT(kmyDlCardNo, jstring card, jint ms)
KMY_INT(kmyStartPin, jshort len, jshort disp, jshort add, jshort prom, jshort tmo, jint ms)
KMY_INT(kmyPinBlock, jstring card, jint ms)
KMY_STRING(kmyReadPin, jint ms)
KMY_STRING(kmyEncrypt, jstring data, jint ms)
KMY_STRING(kmyDecrypt, jstring data, jint ms)
KMY_STRING(kmyCalcMacData, jstring data, jint ms)
KMY_STRING(kmyStartAllStep, jint mkey, jint wkey, jstring key, jstring card, jstring pin, jstring port, jint ms)
/* no key is pressed, so no key event follows */
JNIEXPORT void JNICALL JNI(kkkmy, kmyStartReadKey)(JNIEnv *env, jobject self, jstring port, jint ms) {}
ONE_PORT_NATIVES(kkkmy, fd)
#endif

#ifdef LIB_kkonekeyboard
JNIEXPORT jint JNICALL JNI(kkonekeyboard, find)(JNIEnv *env, jobject self, jstring path, jstring filter, jstring arg)
{ return reopen(port_find(env, path, filter, arg)); }
JNIEXPORT jint JNICALL JNI(kkonekeyboard, open)(JNIEnv *env, jobject self, jstring path)
{ return reopen(port_open_j(env, path)); }
CLOSE(kkonekeyboard)
/* 0 would be a block read */
JNIEXPORT jint JNICALL JNI(kkonekeyboard, readcard_1block)(JNIEnv *env, jobject self, jint block, jstring pwd, jint timeout)
{ return -1; }
JNIEXPORT jstring JNICALL JNI(kkonekeyboard, getsn)(JNIEnv *env, jobject self)
{ return EMPTY; }
JNIEXPORT jint JNICALL JNI(kkonekeyboard, kk_1pciwritemkey)(JNIEnv *env, jobject self, jint no, jstring key, jint timeout)
{ return -1; }
JNIEXPORT jstring JNICALL JNI(kkonekeyboard, keyboardstartallstep)(JNIEnv *env, jobject self, jint mkey, jint wkey, jstring key, jstring stop, jstring chip, jint timeout)
{ return EMPTY; }
JNIEXPORT jstring JNICALL JNI(kkonekeyboard, kk_1pcicaclmac)(JNIEnv *env, jobject self, jint mkey, jint mac, jstring block, jint len, jint slot, jstring type)
{ return EMPTY; }
ONE_PORT_NATIVES(kkonekeyboard, fd)
#endif

#ifdef LIB_kkidreader
JNIEXPORT jint JNICALL JNI(kkidreader, find)(JNIEnv *env, jobject self, jstring path, jstring filter, jstring arg)
{ return reopen(port_find(env, path, filter, arg)); }
JNIEXPORT jint JNICALL JNI(kkidreader, open)(JNIEnv *env, jobject self, jstring arg)
{ return reopen(port_open_j(env, arg)); }
CLOSE(kkidreader)
JNIEXPORT jint JNICALL JNI(kkidreader, readidcard)(JNIEnv *env, jobject self, jint ms)
{ return nothing(); }
ONE_PORT_NATIVES(kkidreader, fd)
#endif

#ifdef LIB_idcard
JNIEXPORT jint JNICALL JNI(idcard, open)(JNIEnv *env, jobject self, jint power_port, jint power_control, jint vid, jint pid)
{ return reopen(usb_open(env, vid, pid)); }
CLOSE(idcard)
JNIEXPORT jint JNICALL JNI(idcard, readidcard)(JNIEnv *env, jobject self, jint timeout)
{ return nothing(); }
#endif

#ifdef LIB_kkutils
JNIEXPORT jint JNICALL JNI(touchscreen, touchscreen_1open)(JNIEnv *env, jobject self, jint vid, jint pid)
{ return reopen(usb_open(env, vid, pid)); }
JNIEXPORT void JNICALL JNI(touchscreen, touchscreen_1close)(JNIEnv *env, jobject self) { reopen(-1); }
/* waits for the screen's next report */
JNIEXPORT jbyteArray JNICALL JNI(touchscreen, touchscreen_1read)(JNIEnv *env, jobject self, jint len)
{ return port_read(env, fd, len, -1, 0); }
JNIEXPORT jint JNICALL JNI(touchscreen, touchscreen_1write)(JNIEnv *env, jobject self, jbyteArray buf, jint len)
{ return port_write(env, fd, buf, len); }
#endif

#ifdef LIB_hwdevices
#define HW(name, ...) JNIEXPORT jint JNICALL JNI(hwdevices, hwdevices_1##name)(JNIEnv *env, jobject self, __VA_ARGS__)
#define HW0(name) JNIEXPORT jint JNICALL JNI(hwdevices, hwdevices_1##name)(JNIEnv *env, jobject self)
HW(lcd_1control, jint mode) { return -1; }
HW0(get_1lcd_1density) { return -1; }
HW0(get_1fullscreen) { return -1; }
HW0(get_1hwrotation) { return -1; }
HW(set_1lcd_1density, jint value) { return -1; }
HW(set_1fullscreen, jint value) { return -1; }
HW(set_1hwrotation, jint value) { return -1; }
HW(io_1cmd, jbyteArray data, jint port, jint cmd) { return -1; }
HW0(io_1status) { return -1; }
HW(install_1app, jbyteArray data) { return -1; }
HW(uninstall_1app, jbyteArray data) { return -1; }
#endif

#ifdef LIB_payplugins
#define NO_TERMINAL(name) \
JNIEXPORT jint JNICALL JNI(payplugins, name)(JNIEnv *env, jobject self, jbyteArray data, jint timeout) { return -1; }
NO_TERMINAL(signin)
NO_TERMINAL(consumer)
NO_TERMINAL(rollback)
NO_TERMINAL(createmacblock)
#endif
