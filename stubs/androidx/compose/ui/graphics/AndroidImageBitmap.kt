// Stand-in for Jetpack Compose Android's Bitmap.asImageBitmap() and ImageBitmap.asAndroidBitmap()
// in androidx.compose.ui.graphics: Compose Multiplatform desktop draws Skia images, so the pixels
// are copied between android.graphics.Bitmap and a Skia-backed ImageBitmap.
package androidx.compose.ui.graphics

import java.awt.image.BufferedImage

/** A Compose image with the pixels of this Android bitmap. */
fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val w = width
    val h = height
    val argb = IntArray(w * h)
    getPixels(argb, 0, w, 0, 0, w, h)
    val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    image.setRGB(0, 0, w, h, argb, 0, w)
    return image.toComposeImageBitmap()
}

/** An Android bitmap (ARGB_8888) with the pixels of this Compose image. */
fun ImageBitmap.asAndroidBitmap(): android.graphics.Bitmap {
    val argb = IntArray(width * height)
    readPixels(argb)
    return android.graphics.Bitmap.createBitmap(argb, width, height, android.graphics.Bitmap.Config.ARGB_8888)
}
