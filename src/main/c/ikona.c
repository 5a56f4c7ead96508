/*
 * Ikona.pildyti: paints an icon from the app's own icon data into an ARGB pixel array.
 *
 * Icon data (a raw resource, read by Ikona.rengti into data):
 *   byte 0          n, the side of the source square (1..100)
 *   bytes 1..n*n    the source pixels row by row, each a weight:
 *                   0 = background .. 255 = foreground
 *
 * params[0] is the side of the painted square, params[1] the background RGB, params[2] the
 * foreground RGB and params[3] the pixel count (params[0] * params[0]). The source is scaled to
 * params[0] by nearest neighbour; each pixel is background and foreground blended by its weight,
 * channel by channel, rounded, with alpha 0xFF.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_eu_alrebex_newtestament_Ikona_pildyti(JNIEnv *env, jobject obj,
        jintArray params, jintArray pixels, jbyteArray data) {
    jint p[4];
    (*env)->GetIntArrayRegion(env, params, 0, 4, p);
    jint dydis = p[0], fonas = p[1], priekis = p[2], kiekis = p[3];
    jbyte *duom = (*env)->GetByteArrayElements(env, data, NULL);
    jint *spalvos = (*env)->GetIntArrayElements(env, pixels, NULL);
    int n = (unsigned char) duom[0];
    for (int i = 0; i < kiekis; i++) {
        int sx = (i % dydis) * n / dydis, sy = (i / dydis) * n / dydis;
        int w = (unsigned char) duom[1 + sy * n + sx], spalva = 0;
        for (int poslinkis = 16; poslinkis >= 0; poslinkis -= 8) {
            int b = (fonas >> poslinkis) & 0xFF, f = (priekis >> poslinkis) & 0xFF;
            spalva |= ((b * (255 - w) + f * w + 127) / 255) << poslinkis;
        }
        spalvos[i] = (jint) (0xFF000000u | (unsigned) spalva);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, spalvos, 0);
    (*env)->ReleaseByteArrayElements(env, data, duom, JNI_ABORT);
}
