/*
 * Stand-in for the cash drawer driver libCashBoxJNI (a device, not rebuilt here). It "kicks" the
 * drawer by writing the drawer pulse ESC p 0 25 250 as hex to the file named by CASHBOX_DEVICE,
 * or to standard output when that is not set.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL Java_com_sankuai_mtcashboxsdk_CashBox_openCashBoxNative(JNIEnv *env, jclass cls) {
    static const unsigned char pulse[] = {0x1b, 0x70, 0x00, 0x19, 0xfa};
    const char *path = getenv("CASHBOX_DEVICE");
    FILE *out = path ? fopen(path, "a") : stdout;
    if (out == NULL) {
        return -1;
    }
    fprintf(out, "cash drawer kick:");
    for (size_t i = 0; i < sizeof pulse; i++) {
        fprintf(out, " %02x", pulse[i]);
    }
    fprintf(out, "\n");
    if (path) {
        fclose(out);
    } else {
        fflush(out);
    }
    return 0;
}
