/*
 * Stand-in for the native library of the pjsua2 SIP engine. It exists so that
 * System.loadLibrary("pjsua2") finds a real shared library; the engine's work is
 * done by the Java stand-in classes in stubs/java/org/pjsip/pjsua2.
 */

int JNI_OnLoad(void *vm, void *reserved);

/* Reports JNI version 1.6 and does nothing else. */
int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return 0x00010006;
}
