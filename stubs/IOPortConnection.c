/*
 * Stand-in for the native port libraries behind IOPortConnection, and for the printer behind them.
 * The port name is the path of a device file (a printer's device node, or any file that stands in
 * for the printer); the port settings configure nothing.  Each function returns non-zero on success
 * and 0 on failure, as the Java side reads it.  The libraries IOConnectionJ and starusb, which the
 * static initializer also loads, are built empty.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
	int fd;
	int ioTimeoutMillis;
	char path[];
} Port;

#define PORT(nativePort) ((Port *) (intptr_t) (nativePort))

JNIEXPORT jlong JNICALL Java_com_starmicronics_ioconnection_IOPortConnection_nativeOpenPort(JNIEnv *env, jclass cls, jstring portName, jstring portSettings, jint ioTimeoutMillis)
{
	const char *path = (*env)->GetStringUTFChars(env, portName, NULL);
	Port *port = NULL;
	int fd = open(path, O_RDWR);

	if (fd >= 0) {
		port = malloc(sizeof(Port) + strlen(path) + 1);
		port->fd = fd;
		port->ioTimeoutMillis = ioTimeoutMillis;
		strcpy(port->path, path);
	}

	(*env)->ReleaseStringUTFChars(env, portName, path);
	return (jlong) (intptr_t) port;
}

JNIEXPORT jint JNICALL Java_com_starmicronics_ioconnection_IOPortConnection_nativeClosePort(JNIEnv *env, jclass cls, jlong nativePort)
{
	close(PORT(nativePort)->fd);
	free(PORT(nativePort));
	return 1;
}

JNIEXPORT jint JNICALL Java_com_starmicronics_ioconnection_IOPortConnection_nativeReadPort(JNIEnv *env, jclass cls, jlong nativePort, jbyteArray buffer, jint offset, jint size, jintArray numberOfBytesRead)
{
	struct pollfd pollFd = { PORT(nativePort)->fd, POLLIN, 0 };
	jint count = 0;
	int ready = poll(&pollFd, 1, PORT(nativePort)->ioTimeoutMillis);

	if (ready < 0) {
		return 0;
	}

	if (ready > 0) {
		jbyte *bytes = malloc(size > 0 ? size : 1);

		count = read(PORT(nativePort)->fd, bytes, size);
		if (count > 0) {
			(*env)->SetByteArrayRegion(env, buffer, offset, count, bytes);
		}
		free(bytes);

		if (count < 0) {
			return 0;
		}
	}

	(*env)->SetIntArrayRegion(env, numberOfBytesRead, 0, 1, &count);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_starmicronics_ioconnection_IOPortConnection_nativeWritePort(JNIEnv *env, jclass cls, jlong nativePort, jbyteArray buffer, jint offset, jint size, jintArray numberOfBytesWritten)
{
	jbyte *bytes = malloc(size > 0 ? size : 1);
	jint count;

	(*env)->GetByteArrayRegion(env, buffer, offset, size, bytes);
	/* Outside the buffer nothing is sent; the pending exception reaches the caller. */
	count = (*env)->ExceptionCheck(env) ? -1 : write(PORT(nativePort)->fd, bytes, size);
	free(bytes);

	if (count < 0) {
		return 0;
	}

	(*env)->SetIntArrayRegion(env, numberOfBytesWritten, 0, 1, &count);
	return 1;
}

/* The device is offline once its file is no longer at its path, as a printer's device node goes when it is unplugged. */
static jint setStatus(JNIEnv *env, jlong nativePort, jobject printerStatus)
{
	jfieldID offline = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, printerStatus), "offline", "Z");

	(*env)->SetBooleanField(env, printerStatus, offline, access(PORT(nativePort)->path, F_OK) != 0);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_starmicronics_ioconnection_IOPortConnection_nativeGetParsedStatus(JNIEnv *env, jclass cls, jlong nativePort, jobject printerStatus)
{
	return setStatus(env, nativePort, printerStatus);
}

JNIEXPORT jint JNICALL Java_com_starmicronics_ioconnection_IOPortConnection_nativeBeginCheckedBlock(JNIEnv *env, jclass cls, jlong nativePort, jobject printerStatus)
{
	return setStatus(env, nativePort, printerStatus);
}

JNIEXPORT jint JNICALL Java_com_starmicronics_ioconnection_IOPortConnection_nativeEndCheckedBlock(JNIEnv *env, jclass cls, jlong nativePort, jobject printerStatus)
{
	/* A device node that keeps no data, such as a pipe, refuses the flush; that is no failure. */
	fsync(PORT(nativePort)->fd);
	return setStatus(env, nativePort, printerStatus);
}

JNIEXPORT jint JNICALL Java_com_starmicronics_ioconnection_IOPortConnection_nativeResetDevice(JNIEnv *env, jclass cls, jlong nativePort)
{
	/* ESC @ initialises the printer. */
	static const char initialise[] = { 0x1B, 0x40 };

	return write(PORT(nativePort)->fd, initialise, sizeof(initialise)) == sizeof(initialise);
}
