/*
 * NativeUsb: JNI bridge behind com.jalrator.rfidlib.port.usb.NativeUsb (Linux).
 * One device node at a time, held here for the NativeUsb object that opened it (every PortManager
 * builds one, and a finalized one must not close another's device); built by Maven into
 * target/native/libNativeUsb.so.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/hiddev.h>

#define READ_WAIT_MS 100
#define READ_SIZE 4096

static int g_fd = -1;
static jobject g_owner = NULL;
static char g_path[4096];

static int owned(JNIEnv *env, jobject obj)
{
    return g_fd >= 0 && (*env)->IsSameObject(env, obj, g_owner);
}

JNIEXPORT jint JNICALL Java_com_jalrator_rfidlib_port_usb_NativeUsb_Open(JNIEnv *env, jobject obj, jstring dev)
{
    const char *path;
    if (g_fd >= 0 || dev == NULL)
        return -1;
    path = (*env)->GetStringUTFChars(env, dev, NULL);
    if (path == NULL)
        return -1;
    g_fd = open(path, O_RDWR | O_NOCTTY);
    if (g_fd >= 0) {
        g_owner = (*env)->NewGlobalRef(env, obj);
        strncpy(g_path, path, sizeof(g_path) - 1);
        g_path[sizeof(g_path) - 1] = 0;
    }
    (*env)->ReleaseStringUTFChars(env, dev, path);
    return g_fd >= 0 ? g_fd : -errno;
}

JNIEXPORT jint JNICALL Java_com_jalrator_rfidlib_port_usb_NativeUsb_Close(JNIEnv *env, jobject obj)
{
    int fd = g_fd;
    if (!owned(env, obj))
        return -1;
    g_fd = -1;
    (*env)->DeleteGlobalRef(env, g_owner);
    g_owner = NULL;
    return close(fd) == 0 ? 0 : -errno;
}

JNIEXPORT jboolean JNICALL Java_com_jalrator_rfidlib_port_usb_NativeUsb_IsOpened(JNIEnv *env, jobject obj)
{
    return owned(env, obj) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_jalrator_rfidlib_port_usb_NativeUsb_Write(JNIEnv *env, jobject obj, jbyteArray data)
{
    jsize len, done = 0;
    jbyte *buf;
    if (!owned(env, obj) || data == NULL)
        return -1;
    len = (*env)->GetArrayLength(env, data);
    buf = (*env)->GetByteArrayElements(env, data, NULL);
    if (buf == NULL)
        return -1;
    while (done < len) {
        ssize_t n = write(g_fd, buf + done, len - done);
        if (n < 0) {
            if (errno == EINTR || errno == EAGAIN)
                continue;
            break;
        }
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
    return done == len ? done : -1;
}

/* Waits at most READ_WAIT_MS for data; null when nothing arrived. */
JNIEXPORT jbyteArray JNICALL Java_com_jalrator_rfidlib_port_usb_NativeUsb_Read(JNIEnv *env, jobject obj)
{
    struct pollfd pfd;
    jbyte buf[READ_SIZE];
    ssize_t n;
    jbyteArray result;
    if (!owned(env, obj))
        return NULL;
    pfd.fd = g_fd;
    pfd.events = POLLIN;
    pfd.revents = 0;
    if (poll(&pfd, 1, READ_WAIT_MS) <= 0 || !(pfd.revents & POLLIN))
        return NULL;
    n = read(g_fd, buf, sizeof(buf));
    if (n <= 0)
        return NULL;
    result = (*env)->NewByteArray(env, (jsize) n);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) n, buf);
    return result;
}

/* The HID name of the node, else the opened path. */
JNIEXPORT jstring JNICALL Java_com_jalrator_rfidlib_port_usb_NativeUsb_GetName(JNIEnv *env, jobject obj, jint type)
{
    char name[256];
    if (!owned(env, obj))
        return NULL;
    memset(name, 0, sizeof(name));
    if (ioctl(g_fd, HIDIOCGNAME(sizeof(name) - 1), name) > 0 && name[0] != 0)
        return (*env)->NewStringUTF(env, name);
    return (*env)->NewStringUTF(env, g_path);
}

/* ioctl with a copy of data as the buffer; the buffer after the call, or null on failure. */
JNIEXPORT jbyteArray JNICALL Java_com_jalrator_rfidlib_port_usb_NativeUsb_IoCtrl(JNIEnv *env, jobject obj, jint cmd, jbyteArray data)
{
    jsize len = 0;
    jbyte *buf = NULL;
    jbyteArray result = NULL;
    int rc;
    if (!owned(env, obj))
        return NULL;
    if (data != NULL) {
        len = (*env)->GetArrayLength(env, data);
        buf = calloc(len > 0 ? len : 1, 1);
        if (buf == NULL)
            return NULL;
        (*env)->GetByteArrayRegion(env, data, 0, len, buf);
    }
    rc = ioctl(g_fd, (unsigned long) (unsigned int) cmd, buf);
    if (rc >= 0) {
        result = (*env)->NewByteArray(env, len);
        if (result != NULL && len > 0)
            (*env)->SetByteArrayRegion(env, result, 0, len, buf);
    }
    free(buf);
    return result;
}
