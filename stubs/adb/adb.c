/*
 * Stand-in for the native adb library (libbugjaeger, with libc++_shared and libadb-sixo) and for
 * the device that it reaches. Its one adb device is the device it runs on, described from
 * android.os.Build (SERIAL, PRODUCT, MODEL, DEVICE). It has no adb over USB: every USB device
 * that reaches it is taken as a device in fastboot mode.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int server_running;
static jobject on_connected;

static void build_value(JNIEnv *env, const char *field, char *out, size_t size) {
    jclass build = (*env)->FindClass(env, "android/os/Build");
    jfieldID id = (*env)->GetStaticFieldID(env, build, field, "Ljava/lang/String;");
    jstring value = (jstring) (*env)->GetStaticObjectField(env, build, id);
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(out, size, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* The value of a property of the device, or NULL for one that it does not have. */
static const char *prop_field(const char *name) {
    if (!strcmp(name, "ro.serialno")) return "SERIAL";
    if (!strcmp(name, "ro.product.name")) return "PRODUCT";
    if (!strcmp(name, "ro.product.model")) return "MODEL";
    if (!strcmp(name, "ro.product.device")) return "DEVICE";
    return NULL;
}

static char **to_args(JNIEnv *env, jobjectArray array, int *count) {
    *count = array ? (*env)->GetArrayLength(env, array) : 0;
    char **args = calloc(*count + 1, sizeof(char *));
    for (int i = 0; i < *count; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        args[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return args;
}

static void free_args(char **args, int count) {
    for (int i = 0; i < count; i++) free(args[i]);
    free(args);
}

/* Runs one adb command line on the device and returns what adb prints. */
static jstring run(JNIEnv *env, jobjectArray cmdLine) {
    int count;
    char **args = to_args(env, cmdLine, &count);
    char **argv = args;
    int argc = count;
    char out[4096] = "", serial[256], value[256];
    build_value(env, "SERIAL", serial, sizeof serial);
    if (argc >= 2 && !strcmp(argv[0], "-s")) {
        if (strcmp(argv[1], serial)) {
            snprintf(out, sizeof out, "error: device '%s' not found\n", argv[1]);
            goto done;
        }
        argv += 2;
        argc -= 2;
    }
    if (argc >= 1 && !strcmp(argv[0], "devices")) {
        if (argc >= 2 && !strcmp(argv[1], "-l")) {
            char product[256], model[256], device[256];
            build_value(env, "PRODUCT", product, sizeof product);
            build_value(env, "MODEL", model, sizeof model);
            build_value(env, "DEVICE", device, sizeof device);
            snprintf(out, sizeof out, "List of devices attached\n%s device product:%s model:%s device:%s\n\n", serial, product, model, device);
        } else {
            snprintf(out, sizeof out, "List of devices attached\n%s device\n\n", serial);
        }
    } else if (argc >= 1 && !strcmp(argv[0], "wait-for-device")) {
        /* the device is there: nothing to print */
    } else if (argc >= 1 && !strcmp(argv[0], "shell")) {
        if (argc >= 3 && !strcmp(argv[1], "getprop")) {
            const char *field = prop_field(argv[2]);
            value[0] = 0;
            if (field) build_value(env, field, value, sizeof value);
            snprintf(out, sizeof out, "%s\n", value);
        }
    } else if (argc >= 2 && !strcmp(argv[0], "install")) {
        const char *path = argv[argc - 1];
        FILE *file = fopen(path, "rb");
        unsigned char magic[4] = {0};
        if (!file) {
            snprintf(out, sizeof out, "adb: failed to stat %s: No such file or directory\n", path);
        } else {
            size_t read = fread(magic, 1, 4, file);
            fclose(file);
            if (read == 4 && !memcmp(magic, "PK\3\4", 4))
                snprintf(out, sizeof out, "Success\n");
            else
                snprintf(out, sizeof out, "adb: failed to install %s: Failure [INSTALL_PARSE_FAILED_NOT_APK]\n", path);
        }
    } else {
        snprintf(out, sizeof out, "adb: unknown command %s\n", argc ? argv[0] : "");
    }
done:
    free_args(args, count);
    return (*env)->NewStringUTF(env, out);
}

static void notify(JNIEnv *env, jobject listener, jstring text) {
    if (!listener) return;
    jclass type = (*env)->GetObjectClass(env, listener);
    jmethodID method = (*env)->GetMethodID(env, type, "onAdbResult", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, method, text);
}

JNIEXPORT void JNICALL Java_eu_dranovo_hackendebug_Native_init(JNIEnv *env, jclass type) {}

JNIEXPORT jlong JNICALL Java_eu_dranovo_hackendebug_adb_AdbClient_createAdbClient(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNIEXPORT void JNICALL Java_eu_dranovo_hackendebug_adb_AdbClient_destroyAdbClient(JNIEnv *env, jobject self, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jstring JNICALL Java_eu_dranovo_hackendebug_adb_AdbClient_execAdbCommand2(JNIEnv *env, jobject self, jlong ptr, jobjectArray cmdLine) {
    return run(env, cmdLine);
}

JNIEXPORT jint JNICALL Java_eu_dranovo_hackendebug_adb_AdbClient_execAdbCommand(JNIEnv *env, jobject self, jlong ptr, jobject listener, jobjectArray cmdLine) {
    notify(env, listener, run(env, cmdLine));
    return 0;
}

/* Commands run to their end inside the call, so none is left to cancel. */
JNIEXPORT void JNICALL Java_eu_dranovo_hackendebug_adb_AdbClient_cancelCommands(JNIEnv *env, jobject self, jlong ptr) {}

static void keep_listener(JNIEnv *env, jobject *slot, jobject listener) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
}

JNIEXPORT void JNICALL Java_eu_dranovo_hackendebug_adb_AdbServerService_setOnConnectedListener(JNIEnv *env, jclass type, jobject listener) {
    keep_listener(env, &on_connected, listener);
}

/* The device it runs on never leaves, so nothing is reported as disconnected. */
JNIEXPORT void JNICALL Java_eu_dranovo_hackendebug_adb_AdbServerService_setOnDisconnectedListener(JNIEnv *env, jclass type, jobject listener) {}

JNIEXPORT jboolean JNICALL Java_eu_dranovo_hackendebug_adb_AdbServerService_isServerRunning(JNIEnv *env, jobject self) {
    return server_running ? JNI_TRUE : JNI_FALSE;
}

/* Starts the server; the device it runs on is its one device and is reported as connected. */
JNIEXPORT jboolean JNICALL Java_eu_dranovo_hackendebug_adb_AdbServerService_adbStart(JNIEnv *env, jobject self, jstring baseDir) {
    char serial[256];
    server_running = 1;
    build_value(env, "SERIAL", serial, sizeof serial);
    notify(env, on_connected, (*env)->NewStringUTF(env, serial));
    return JNI_TRUE;
}

/* exec is handed the descriptor itself, so there is nothing to keep here. */
JNIEXPORT void JNICALL Java_eu_dranovo_hackendebug_adb_AdbServerService_setUsbFd(JNIEnv *env, jclass type, jint fd) {}

JNIEXPORT jboolean JNICALL Java_eu_dranovo_hackendebug_adb_AdbServerService_isAdbDevice(JNIEnv *env, jobject self, jint fd) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_eu_dranovo_hackendebug_adb_AdbServerService_registerAdbDevice(JNIEnv *env, jobject self, jint fd) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_eu_dranovo_hackendebug_adb_AdbServerService_isFastbootDevice(JNIEnv *env, jclass type, jint fd, jstring devName, jstring devSerial) {
    return JNI_TRUE;
}

/* Runs a fastboot command on the USB device given by its serial. */
JNIEXPORT jstring JNICALL Java_eu_dranovo_hackendebug_adb_AdbServerService_exec(JNIEnv *env, jclass type, jint fd, jstring devName, jstring devSerial, jobjectArray cmdLine) {
    int count;
    char **args = to_args(env, cmdLine, &count);
    char out[512] = "";
    const char *serial = devSerial ? (*env)->GetStringUTFChars(env, devSerial, NULL) : NULL;
    if (count >= 2 && !strcmp(args[0], "fastboot") && !strcmp(args[1], "devices"))
        snprintf(out, sizeof out, "%s\tfastboot\n", serial ? serial : "");
    else if (count >= 1)
        snprintf(out, sizeof out, "fastboot: unknown command %s\n", count >= 2 ? args[1] : args[0]);
    if (serial) (*env)->ReleaseStringUTFChars(env, devSerial, serial);
    free_args(args, count);
    return (*env)->NewStringUTF(env, out);
}
