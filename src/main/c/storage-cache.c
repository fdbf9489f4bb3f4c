/*
 * Native library storage-cache, loaded by sam.sdcardtester.common.Ndk.
 * testFilePagesInCache: how many of a file's pages are in the page cache (mincore).
 * clearStorageCache: drops a file's pages from the page cache, mode 0 with posix_fadvise
 * DONTNEED, mode 1 by mapping the file, touching its pages and paging them out with madvise.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#ifndef MADV_PAGEOUT
#define MADV_PAGEOUT 21
#endif

#define LOG_TAG "storage-cache"

/* Opens the file and returns how many bytes of it, at most size, can be mapped. */
static int open_file(JNIEnv *env, jstring path, jlong size, size_t *length, char *name, size_t name_size)
{
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    if (chars == NULL) {
        return -1;
    }
    snprintf(name, name_size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);

    int fd = open(name, O_RDONLY);
    if (fd < 0) {
        fprintf(stderr, "%s: open %s fail: %s\n", LOG_TAG, name, strerror(errno));
        return -1;
    }
    struct stat st;
    if (fstat(fd, &st) != 0) {
        fprintf(stderr, "%s: stat %s fail: %s\n", LOG_TAG, name, strerror(errno));
        close(fd);
        return -1;
    }
    *length = (size > 0 && size < st.st_size) ? (size_t) size : (size_t) st.st_size;
    return fd;
}

JNIEXPORT jint JNICALL
Java_sam_sdcardtester_common_Ndk_testFilePagesInCache(JNIEnv *env, jclass cls, jstring filePath, jlong testSize)
{
    char name[4096];
    size_t length;
    int fd = open_file(env, filePath, testSize, &length, name, sizeof(name));
    if (fd < 0) {
        return -1;
    }
    if (length == 0) {
        close(fd);
        fprintf(stderr, "%s: %s: 0 of 0 pages in cache\n", LOG_TAG, name);
        return 0;
    }
    void *map = mmap(NULL, length, PROT_READ, MAP_SHARED, fd, 0);
    close(fd);
    if (map == MAP_FAILED) {
        fprintf(stderr, "%s: mmap %s fail: %s\n", LOG_TAG, name, strerror(errno));
        return -1;
    }
    size_t page = (size_t) sysconf(_SC_PAGESIZE);
    size_t pages = (length + page - 1) / page;
    unsigned char *vec = malloc(pages);
    int cached = -1;
    if (vec != NULL && mincore(map, length, vec) == 0) {
        cached = 0;
        for (size_t i = 0; i < pages; i++) {
            cached += vec[i] & 1;
        }
        fprintf(stderr, "%s: %s: %d of %zu pages in cache\n", LOG_TAG, name, cached, pages);
    } else {
        fprintf(stderr, "%s: mincore %s fail: %s\n", LOG_TAG, name, strerror(errno));
    }
    free(vec);
    munmap(map, length);
    return cached;
}

JNIEXPORT jint JNICALL
Java_sam_sdcardtester_common_Ndk_clearStorageCache(JNIEnv *env, jclass cls, jstring storagePath, jlong blockSize, jint mode)
{
    char name[4096];
    size_t length;
    int fd = open_file(env, storagePath, blockSize, &length, name, sizeof(name));
    if (fd < 0) {
        return -1;
    }
    /* Dirty pages can't be dropped: write them out first. */
    fdatasync(fd);
    int result = 0;
    if (mode == 0) {
        result = posix_fadvise(fd, 0, (off_t) length, POSIX_FADV_DONTNEED);
    } else if (length > 0) {
        void *map = mmap(NULL, length, PROT_READ, MAP_SHARED, fd, 0);
        if (map == MAP_FAILED) {
            result = errno;
        } else {
            /* Pages out only pages mapped into this process, so touch each one first. */
            size_t page = (size_t) sysconf(_SC_PAGESIZE);
            volatile unsigned char sum = 0;
            for (size_t i = 0; i < length; i += page) {
                sum += ((volatile unsigned char *) map)[i];
            }
            result = madvise(map, length, MADV_PAGEOUT) == 0 ? 0 : errno;
            munmap(map, length);
        }
    }
    close(fd);
    fprintf(stderr, "%s: clear %s (mode %d): %s\n", LOG_TAG, name, mode, result == 0 ? "ok" : strerror(result));
    return result;
}
