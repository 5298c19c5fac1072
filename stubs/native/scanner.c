/*
 * Stand-in for the native library "ch.fenrivo.scanner": the code-line OCR with its trained model
 * (assets/nn.xml) is not in this repository and cannot be had. This plain stand-in only gives
 * ch.fenrivo.scan.Scanner its two native methods so that the scan screen runs: it recognises no
 * text and leaves the frame as the Java side prepared it. QR codes are still decoded in Java.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_ch_fenrivo_scan_Scanner_initDetection(JNIEnv *env, jobject self, jstring path)
{
    (void) env; (void) self; (void) path;
}

JNIEXPORT void JNICALL
Java_ch_fenrivo_scan_Scanner_FindFeatures(JNIEnv *env, jobject self, jlong matAddrGr,
        jlong matAddrRgba, jboolean isRect, jboolean isContours, jfloat xPercentage,
        jfloat yOffset)
{
    (void) env; (void) self; (void) matAddrGr; (void) matAddrRgba; (void) isRect;
    (void) isContours; (void) xPercentage; (void) yOffset;
}
