/*
 * rawio: NativeRawIO の native 実装 (Linux, O_DIRECT).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/statvfs.h>

/* ファイルハンドル: ファイルディスクリプタ, セクタ長, セクタ境界のバッファ(読み込み用と書き込み用の2セクタ). */
typedef struct {
	int fd;
	int sector;
	char *buf;
} RawHandle;

/* Java の byte[] (NULなし) を終端付き文字列へ. */
static char *toString(JNIEnv *env, jbyteArray b) {
	jsize len = (*env)->GetArrayLength(env, b);
	char *s = malloc(len + 1);
	if (s != NULL) {
		(*env)->GetByteArrayRegion(env, b, 0, len, (jbyte *) s);
		s[len] = '\0';
	}
	return s;
}

JNIEXPORT jlong JNICALL Java_org_seltanex_rawio_NativeRawIO_rawOpen(JNIEnv *env, jclass c, jbyteArray name, jbyteArray path) {
	char *s = toString(env, name);
	RawHandle *h = malloc(sizeof(RawHandle));
	struct statvfs vfs;
	if (s == NULL || h == NULL) {
		free(s);
		free(h);
		return -1;
	}
	/* "rwd" と同じく, 無いファイルは作成する. */
	h->fd = open(s, O_RDWR | O_CREAT | O_DIRECT, 0666);
	free(s);
	if (h->fd == -1 || fstatvfs(h->fd, &vfs) == -1
			|| posix_memalign((void **) &h->buf, vfs.f_bsize, 2 * vfs.f_bsize) != 0) {
		if (h->fd != -1) {
			close(h->fd);
		}
		free(h);
		return -1;
	}
	h->sector = (int) vfs.f_bsize;
	return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL Java_org_seltanex_rawio_NativeRawIO_getSectorByHandle(JNIEnv *env, jclass c, jlong fp) {
	return ((RawHandle *) (intptr_t) fp)->sector;
}

JNIEXPORT jlong JNICALL Java_org_seltanex_rawio_NativeRawIO_getRawLength(JNIEnv *env, jclass c, jlong fp) {
	struct stat st;
	if (fstat(((RawHandle *) (intptr_t) fp)->fd, &st) == -1) {
		return -1;
	}
	return st.st_size;
}

JNIEXPORT jlong JNICALL Java_org_seltanex_rawio_NativeRawIO_setRawLength(JNIEnv *env, jclass c, jlong fp, jlong len) {
	return ftruncate(((RawHandle *) (intptr_t) fp)->fd, len);
}

JNIEXPORT jint JNICALL Java_org_seltanex_rawio_NativeRawIO_rawRead(JNIEnv *env, jclass c, jlong fp, jint no, jbyteArray out) {
	RawHandle *h = (RawHandle *) (intptr_t) fp;
	ssize_t ret = pread(h->fd, h->buf, h->sector, (off_t) no * h->sector);
	if (ret != h->sector) {
		return -1;
	}
	(*env)->SetByteArrayRegion(env, out, 0, h->sector, (jbyte *) h->buf);
	return (jint) ret;
}

JNIEXPORT jint JNICALL Java_org_seltanex_rawio_NativeRawIO_rawWrite(JNIEnv *env, jclass c, jlong fp, jint no, jbyteArray in) {
	RawHandle *h = (RawHandle *) (intptr_t) fp;
	/* DirectIOImpl は読み込みと書き込みを別々に同期するため, 書き込みは後半のバッファを使う. */
	(*env)->GetByteArrayRegion(env, in, 0, h->sector, (jbyte *) (h->buf + h->sector));
	if (pwrite(h->fd, h->buf + h->sector, h->sector, (off_t) no * h->sector) != h->sector) {
		return -1;
	}
	return h->sector;
}

JNIEXPORT void JNICALL Java_org_seltanex_rawio_NativeRawIO_rawClose(JNIEnv *env, jclass c, jlong fp) {
	RawHandle *h = (RawHandle *) (intptr_t) fp;
	close(h->fd);
	free(h->buf);
	free(h);
}

JNIEXPORT jint JNICALL Java_org_seltanex_rawio_NativeRawIO_getSector(JNIEnv *env, jclass c, jbyteArray path) {
	char *s = toString(env, path);
	struct statvfs vfs;
	int ret = (s == NULL || statvfs(s, &vfs) == -1) ? -1 : (int) vfs.f_bsize;
	free(s);
	return ret;
}
