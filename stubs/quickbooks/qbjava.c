/*
 * Stand-in for qbjava, the native library of the QuickBooks SDK that
 * com.peldarex.sdk.RequestProcessor loads. Its six natives call the static methods of the
 * Java class stubs.quickbooks.QuickBooks (same JVM), which answers from a company file.
 * Each call sets RequestProcessor.errCode/errMessage: 0/null on success, otherwise the code
 * and message of the exception the Java side threw (QuickBooks$Failure carries a code).
 */
#include <jni.h>
#include <stdarg.h>

#define QB "stubs/quickbooks/QuickBooks"

/* sets errCode/errMessage of the RequestProcessor from the pending exception, if any */
static void status(JNIEnv *env, jobject self)
{
    jint code = 0;
    jobject msg = NULL;
    jthrowable t = (*env)->ExceptionOccurred(env);
    if (t) {
        (*env)->ExceptionClear(env);
        jclass failure = (*env)->FindClass(env, QB "$Failure");
        jclass throwable = (*env)->FindClass(env, "java/lang/Throwable");
        code = (jint) 0x80040402; /* unexpected error */
        if (failure && (*env)->IsInstanceOf(env, t, failure))
            code = (*env)->GetIntField(env, t, (*env)->GetFieldID(env, failure, "code", "I"));
        (*env)->ExceptionClear(env);
        msg = (*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, throwable, "getMessage", "()Ljava/lang/String;"));
        if (!msg)
            msg = (*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, throwable, "toString", "()Ljava/lang/String;"));
    }
    jclass rp = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, rp, "errCode", "I"), code);
    (*env)->SetObjectField(env, self, (*env)->GetFieldID(env, rp, "errMessage", "Ljava/lang/String;"), msg);
}

/* calls the static String method name(sig) of the stand-in class, then sets the status */
static jstring call(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    jobject r = NULL;
    jclass qb = (*env)->FindClass(env, QB);
    jmethodID m = qb ? (*env)->GetStaticMethodID(env, qb, name, sig) : NULL;
    if (m) {
        va_list args;
        va_start(args, sig);
        r = (*env)->CallStaticObjectMethodV(env, qb, m, args);
        va_end(args);
    }
    status(env, self);
    return (jstring) r;
}

JNIEXPORT void JNICALL Java_com_peldarex_sdk_RequestProcessor_openConnectionInternal(JNIEnv *env, jobject self, jstring appID, jstring appName)
{
    call(env, self, "openConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", appID, appName);
}

JNIEXPORT jstring JNICALL Java_com_peldarex_sdk_RequestProcessor_beginSessionInternal(JNIEnv *env, jobject self, jstring file, jint mode)
{
    return call(env, self, "beginSession", "(Ljava/lang/String;I)Ljava/lang/String;", file, mode);
}

JNIEXPORT jstring JNICALL Java_com_peldarex_sdk_RequestProcessor_processRequestInternal(JNIEnv *env, jobject self, jstring ticket, jstring request)
{
    return call(env, self, "processRequest", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", ticket, request);
}

JNIEXPORT void JNICALL Java_com_peldarex_sdk_RequestProcessor_endSessionInternal(JNIEnv *env, jobject self, jstring ticket)
{
    call(env, self, "endSession", "(Ljava/lang/String;)Ljava/lang/String;", ticket);
}

JNIEXPORT void JNICALL Java_com_peldarex_sdk_RequestProcessor_closeConnectionInternal(JNIEnv *env, jobject self)
{
    call(env, self, "closeConnection", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_com_peldarex_sdk_RequestProcessor_getCurrentCompanyFileNameInternal(JNIEnv *env, jobject self, jstring ticket)
{
    return call(env, self, "getCurrentCompanyFileName", "(Ljava/lang/String;)Ljava/lang/String;", ticket);
}
