/*
 * libOSUtil: the native side of com.elletra.OSUtil.WinMon on Linux.
 * Only CheckInternetConnection is called by the program.
 */
#include <jni.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <stddef.h>

/* true when a network interface other than loopback is up */
JNIEXPORT jboolean JNICALL
Java_com_elletra_OSUtil_WinMon_CheckInternetConnection(JNIEnv *env, jclass cls)
{
    struct ifaddrs *list, *ifa;
    jboolean up = JNI_FALSE;

    if (getifaddrs(&list) != 0)
        return JNI_FALSE;
    for (ifa = list; ifa != NULL; ifa = ifa->ifa_next) {
        if (ifa->ifa_addr != NULL && (ifa->ifa_flags & IFF_UP)
                && !(ifa->ifa_flags & IFF_LOOPBACK))
            up = JNI_TRUE;
    }
    freeifaddrs(list);
    return up;
}
