/*
 * The native library "ndk1" that com.cydero.remot.model.CodeProcessor loads. It decodes nothing:
 * process(input, key) hands its input back unchanged, so plain IR strings pass through as they are.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_cydero_remot_model_CodeProcessor_process(JNIEnv *env, jclass cls, jstring input, jstring key)
{
    (void) env; (void) cls; (void) key;
    return input;
}
