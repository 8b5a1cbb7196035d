/*
 * Stand-in for the device libraries of com.zaltator.plugins: the port layer they share.
 * See port.c for the root directory that every device path is opened under.
 */
#ifndef STANDIN_PORT_H
#define STANDIN_PORT_H

#include <jni.h>

#define JNI_(cls, name) Java_com_zaltator_plugins_##cls##_##name
#define JNI(cls, name) JNI_(cls, name)

int port_open(JNIEnv *env, const char *arg);
int port_open_j(JNIEnv *env, jstring arg);
int port_find(JNIEnv *env, jstring path, jstring filter, jstring arg);
void port_close(int fd);
int port_put(int fd, const void *buf, int len);
int port_write(JNIEnv *env, int fd, jbyteArray data, jint len);
int port_get(int fd, void *buf, int len, int timeout_ms);
jbyteArray port_read(JNIEnv *env, int fd, int len, int timeout_ms, int empty_when_none);
int port_select(int fd, int sec, int usec);
int usb_open(JNIEnv *env, int vid, int pid);
jstring result_json(JNIEnv *env, int ok);

/* serial_write / serial_read(timeout) / serial_select of the plug-ins that hold one port */
#define ONE_PORT_NATIVES(cls, fd) \
JNIEXPORT jint JNICALL JNI(cls, serial_1write)(JNIEnv *env, jobject self, jbyteArray data, jint len) \
{ return port_write(env, fd, data, len); } \
JNIEXPORT jbyteArray JNICALL JNI(cls, serial_1read)(JNIEnv *env, jobject self, jint timeout) \
{ return port_read(env, fd, 1024, timeout, 0); } \
JNIEXPORT jint JNICALL JNI(cls, serial_1select)(JNIEnv *env, jobject self, jint sec, jint usec) \
{ return port_select(fd, sec, usec); }

#endif
