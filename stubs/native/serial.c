/*
 * Stand-in for the serial port libraries of com.zaltator.plugins, written from the Java classes
 * that load them: libserial.so, libserialoem.so, libserialext.so, libserialrtu.so and
 * libzigbeeserial.so, one build each of this file (-DCLS=<class> -DLIB_<class>). The calls move
 * the real bytes over the port that serial_open was given, under the root directory described in
 * port.c. Read timeouts are in milliseconds; a read without a timeout waits until data comes.
 * The RTU and zigbee device commands are not spoken: they answer -1, as a unit that does not reply.
 */
#include "port.h"

#include <stdio.h>

JNIEXPORT jint JNICALL JNI(CLS, serial_1open)(JNIEnv *env, jobject self, jstring arg)
{
    return port_open_j(env, arg);
}

JNIEXPORT void JNICALL JNI(CLS, serial_1close)(JNIEnv *env, jobject self, jint fd)
{
    port_close(fd);
}

JNIEXPORT jint JNICALL JNI(CLS, serial_1write)(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint len)
{
    return port_write(env, fd, data, len);
}

JNIEXPORT jint JNICALL JNI(CLS, serial_1select)(JNIEnv *env, jobject self, jint fd, jint sec, jint usec)
{
    return port_select(fd, sec, usec);
}

#if defined(LIB_serial) || defined(LIB_serialoem)
/* serial: null when nothing came; serialoem: an empty array (its read() takes the length) */
JNIEXPORT jbyteArray JNICALL JNI(CLS, serial_1read)(JNIEnv *env, jobject self, jint fd, jint len, jint timeout)
{
#ifdef LIB_serialoem
    return port_read(env, fd, len, timeout, 1);
#else
    return port_read(env, fd, len, timeout, 0);
#endif
}
#endif

#ifdef LIB_serial
/* port number N is /dev/ttySN */
JNIEXPORT jint JNICALL JNI(CLS, zkb_1open)(JNIEnv *env, jobject self, jint port, jint baud)
{
    char arg[64];
    snprintf(arg, sizeof arg, "/dev/ttyS%d,%d,N,1,8", port, baud);
    return port_open(env, arg);
}
#endif

#ifdef LIB_serialext
JNIEXPORT jbyteArray JNICALL JNI(CLS, serial_1read)(JNIEnv *env, jobject self, jint fd, jint timeout)
{
    return port_read(env, fd, 1024, timeout, 0);
}

/* each device's send/receive pair passes the bytes as given */
#define DEVICE_PAIR(dev) \
JNIEXPORT jbyteArray JNICALL JNI(CLS, dev##_1recv_1by_1len)(JNIEnv *env, jobject self, jint fd, jint timeout) \
{ return port_read(env, fd, 1024, timeout, 0); } \
JNIEXPORT jint JNICALL JNI(CLS, dev##_1send_1cmd)(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint len) \
{ return port_write(env, fd, data, len); }
DEVICE_PAIR(card)
DEVICE_PAIR(idcard)
DEVICE_PAIR(kmyboard)
DEVICE_PAIR(mifareonecard)
DEVICE_PAIR(onekeyboard)
#endif

#if defined(LIB_serialrtu) || defined(LIB_zigbeeserial)
JNIEXPORT jbyteArray JNICALL JNI(CLS, serial_1read)(JNIEnv *env, jobject self, jint fd, jint len)
{
    return port_read(env, fd, len, -1, 0);
}
#endif

#ifdef LIB_serialrtu
#define NO_REPLY(name) \
JNIEXPORT jint JNICALL JNI(CLS, name)(JNIEnv *env, jobject self, jint fd, jint a) { return -1; }
#define NO_REPLY3(name) \
JNIEXPORT jint JNICALL JNI(CLS, name)(JNIEnv *env, jobject self, jint fd, jint a, jint b) { return -1; }
NO_REPLY(rtu_1reset) NO_REPLY(rtu_1get_1energy) NO_REPLY(rtu_1get_1count) NO_REPLY(rtu_1get_1timer)
NO_REPLY(rtu_1power_1add) NO_REPLY(rtu_1power_1reduce) NO_REPLY(rtu_1light_1add)
NO_REPLY(rtu_1light_1reduce) NO_REPLY(rtu_1frequency_1add) NO_REPLY(rtu_1frequency_1reduce)
NO_REPLY(rtu_1get_1pulse_1count) NO_REPLY(rtu_1get_1test_1power) NO_REPLY(rtu_1get_1max_1power)
NO_REPLY(rtu_1get_1redlight_1power) NO_REPLY(rtu_1power_1output) NO_REPLY(rtu_1temperature_1output)
NO_REPLY(rtu_1optical_1fibre) NO_REPLY(rtu_1pwm_1reduce) NO_REPLY(rtu_1pwm_1add) NO_REPLY(rtu_1pedal)
NO_REPLY(rtu_1light_1alarm) NO_REPLY(rtu_1interlock) NO_REPLY(rtu_1glaring)
NO_REPLY3(rtu_1testpower_1add) NO_REPLY3(rtu_1testpower_1reduce) NO_REPLY3(rtu_1set_1time)
NO_REPLY3(rtu_1set_1frequency) NO_REPLY3(rtu_1set_1testpower) NO_REPLY3(rtu_1set_1pwm)
NO_REPLY3(rtu_1set_1pulsemode) NO_REPLY3(rtu_1set_1count) NO_REPLY3(rtu_1light_1standby)
NO_REPLY3(rtu_1pulses_1counter) NO_REPLY3(rtu_1preset_1time) NO_REPLY3(rtu_1test) NO_REPLY3(rtu_1test_1power)
JNIEXPORT jint JNICALL JNI(CLS, rtu_1set_1power)(JNIEnv *env, jobject self, jint fd, jfloat data, jint unit) { return -1; }
#endif

#ifdef LIB_zigbeeserial
JNIEXPORT jint JNICALL JNI(CLS, serial_1find_1zigbee)(JNIEnv *env, jobject self, jint fd)
{ return -1; }
JNIEXPORT jint JNICALL JNI(CLS, serial_1find_1temperature)(JNIEnv *env, jobject self, jint fd, jint modbus, jint param, jint timeout, jbyteArray reg)
{ return -1; }
JNIEXPORT jint JNICALL JNI(CLS, serial_1open_1zigbee)(JNIEnv *env, jobject self, jint fd, jbyteArray mac, jint type, jint info)
{ return -1; }
JNIEXPORT jint JNICALL JNI(CLS, serial_1write_1zigbee)(JNIEnv *env, jobject self, jint fd, jbyteArray mac, jint time, jbyteArray data, jint len)
{ return -1; }
JNIEXPORT jint JNICALL JNI(CLS, serial_1cmd_1io)(JNIEnv *env, jobject self, jint fd, jbyteArray mac, jint time, jint io)
{ return -1; }
JNIEXPORT jint JNICALL JNI(CLS, serial_1cmd_1ioex)(JNIEnv *env, jobject self, jint fd, jbyteArray mac, jbyteArray time, jbyteArray io, jint len)
{ return -1; }
JNIEXPORT jint JNICALL JNI(CLS, serial_1read_1zigbee)(JNIEnv *env, jobject self, jint fd, jint timeout)
{ return -1; }
JNIEXPORT jint JNICALL JNI(CLS, serial_1test_1zigbee)(JNIEnv *env, jobject self, jint fd, jint timeout, jbyteArray mac)
{ return -1; }
#endif
