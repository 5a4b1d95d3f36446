/*
 * Stand-in for libFileIO, the native library behind jni.Natives (the product's own library is not
 * available). It does that library's work with plain files: each int handle (thisPtr) maps to one
 * file opened by FileIOOpen, and reads and writes go to the given position of that file.
 *
 * FileIOOpen: the path comes as Shift_JIS bytes plus a length (ASCII paths are the same bytes).
 *   mode 0 opens read-only (the file must exist); any other mode opens read/write and creates the
 *   file if missing. A nonzero isOverwrite empties the file. Opening an open handle again closes
 *   the old file first.
 * FileIOWrite: writes data[0..dataLength) at filePosition (writeOption has no use in the tree and
 *   is ignored). Writing past the end fills the gap with zeros.
 *
 * Codes: 0 ok; -10 a read reached the end of the file (the rest of the range is filled with
 * zeros); -20 open created a new file. Natives.hasError clears both, as neither is a failure.
 * Failures: -1 handle not open, -2 open failed, -3 read failed, -4 write failed, -5 flush
 * failed, -6 close failed, -7 range outside the array, -8 no free handle slot.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_HANDLES 64

static struct { int used; jint handle; int fd; } files[MAX_HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Slot of an open handle, or -1. Called with lock held. */
static int find(jint handle) {
    for (int i = 0; i < MAX_HANDLES; i++)
        if (files[i].used && files[i].handle == handle) return i;
    return -1;
}

static int fd_of(jint handle) {
    pthread_mutex_lock(&lock);
    int i = find(handle);
    int fd = i < 0 ? -1 : files[i].fd;
    pthread_mutex_unlock(&lock);
    return fd;
}

static int in_range(JNIEnv *env, jbyteArray array, jint offset, jint length) {
    if (array == NULL || offset < 0 || length < 0) return 0;
    return (jlong)offset + length <= (*env)->GetArrayLength(env, array);
}

JNIEXPORT jint JNICALL Java_jni_Natives_FileIOOpen(JNIEnv *env, jclass cls, jint thisPtr,
        jbyteArray filePath, jint filePathSize, jint mode, jbyte isOverwrite) {
    if (!in_range(env, filePath, 0, filePathSize)) return -7;
    char *path = malloc((size_t)filePathSize + 1);
    if (path == NULL) return -2;
    (*env)->GetByteArrayRegion(env, filePath, 0, filePathSize, (jbyte *)path);
    path[filePathSize] = '\0';

    int flags = mode == 0 ? O_RDONLY : O_RDWR | O_CREAT;
    if (isOverwrite != 0 && mode != 0) flags |= O_TRUNC;
    int existed = access(path, F_OK) == 0;

    pthread_mutex_lock(&lock);
    int slot = find(thisPtr);
    if (slot >= 0) {
        close(files[slot].fd);
        files[slot].used = 0;
    } else {
        for (slot = 0; slot < MAX_HANDLES && files[slot].used; slot++) {}
    }
    int code;
    if (slot >= MAX_HANDLES) {
        code = -8;
    } else {
        int fd = open(path, flags, 0600);
        if (fd < 0) {
            code = -2;
        } else {
            files[slot].used = 1;
            files[slot].handle = thisPtr;
            files[slot].fd = fd;
            code = existed ? 0 : -20;
        }
    }
    pthread_mutex_unlock(&lock);
    free(path);
    return code;
}

JNIEXPORT jint JNICALL Java_jni_Natives_FileIORead(JNIEnv *env, jclass cls, jint thisPtr,
        jbyteArray out, jint outOffset, jint filePosition, jint dataLength) {
    int fd = fd_of(thisPtr);
    if (fd < 0) return -1;
    if (!in_range(env, out, outOffset, dataLength) || filePosition < 0) return -7;
    jbyte *buf = calloc((size_t)dataLength + 1, 1);
    if (buf == NULL) return -3;
    jint done = 0, code = 0;
    while (done < dataLength) {
        ssize_t n = pread(fd, buf + done, (size_t)(dataLength - done), (off_t)filePosition + done);
        if (n < 0 && errno == EINTR) continue;
        if (n < 0) { code = -3; break; }
        if (n == 0) { code = -10; break; }
        done += (jint)n;
    }
    if (code != -3) (*env)->SetByteArrayRegion(env, out, outOffset, dataLength, buf);
    free(buf);
    return code;
}

JNIEXPORT jint JNICALL Java_jni_Natives_FileIOWrite(JNIEnv *env, jclass cls, jint thisPtr,
        jbyteArray data, jint filePosition, jint dataLength, jint writeOption) {
    int fd = fd_of(thisPtr);
    if (fd < 0) return -1;
    if (!in_range(env, data, 0, dataLength) || filePosition < 0) return -7;
    jbyte *buf = malloc((size_t)dataLength + 1);
    if (buf == NULL) return -4;
    (*env)->GetByteArrayRegion(env, data, 0, dataLength, buf);
    jint done = 0, code = 0;
    while (done < dataLength) {
        ssize_t n = pwrite(fd, buf + done, (size_t)(dataLength - done), (off_t)filePosition + done);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) { code = -4; break; }
        done += (jint)n;
    }
    free(buf);
    return code;
}

JNIEXPORT jint JNICALL Java_jni_Natives_FileIOFlush(JNIEnv *env, jclass cls, jint thisPtr) {
    int fd = fd_of(thisPtr);
    if (fd < 0) return -1;
    return fsync(fd) == 0 ? 0 : -5;
}

JNIEXPORT jint JNICALL Java_jni_Natives_FileIOClose(JNIEnv *env, jclass cls, jint thisPtr) {
    pthread_mutex_lock(&lock);
    int slot = find(thisPtr);
    int code = -1;
    if (slot >= 0) {
        code = close(files[slot].fd) == 0 ? 0 : -6;
        files[slot].used = 0;
    }
    pthread_mutex_unlock(&lock);
    return code;
}
