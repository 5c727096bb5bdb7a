package com.mireRia.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

object ImageUtils {

  /** Creates a fresh image file in app storage. */
  fun newImageFile(context: Context, prefix: String): File {
    val dir = File(context.filesDir, "images").apply { mkdirs() }
    // Names are unique only per prefix and millisecond. A second call in the same millisecond gets
    // the same file.
    return File(dir, "${prefix}_${System.currentTimeMillis()}.jpg")
  }

  /** Copies a picked gallery [uri] into app storage. Returns the absolute path or null. */
  fun copyToAppStorage(context: Context, uri: Uri, prefix: String): String? {
    return runCatching {
      val dest = newImageFile(context, prefix)
      // The !! turns a null stream into an exception, which runCatching maps to a null result.
      context.contentResolver.openInputStream(uri)!!.use { input ->
        dest.outputStream().use { output -> input.copyTo(output) }
      }
      dest.absolutePath
    }.getOrNull()
  }

  /**
   * Decodes [file] at a memory-safe sample size (longest edge <= [maxDimension] px), then
   * rotates it upright according to its EXIF orientation.
   */
  fun decodeUprightSampledBitmap(file: File, maxDimension: Int): Bitmap? {
    val path = file.absolutePath
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This bounds-only pass reads the size without allocating pixels. An unreadable file leaves
    // the size non-positive.
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

    var sampleSize = 1
    val longEdge = max(bounds.outWidth, bounds.outHeight)
    // Example: long edge 4032, max 1600. 4032 and 2016 exceed it, so the loop stops at 4, giving
    // 1008 px.
    while (longEdge / sampleSize > maxDimension) sampleSize *= 2

    val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    val bitmap = BitmapFactory.decodeFile(path, opts) ?: return null

    val rotation = runCatching {
      val orientation = ExifInterface(path).getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL,
      )
      // Mirrored and transposed orientations fall to 0 and are left unrotated.
      when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
      }
    }.getOrDefault(0)

    if (rotation == 0) return bitmap
    val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
    // For 90 and 270 the width and height swap. Callers therefore see upright dimensions.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
  }

  /**
   * Crops [source] to the on-screen normalized [frame], mapped through the center-crop that
   * `PreviewView` applies (FILL_CENTER) after EXIF rotation. Crops with a small padding margin
   * and writes [dest]. Returns true on success.
   */
  fun cropToFrame(
    source: File,
    dest: File,
    frame: CardFrame,
    viewWidth: Int,
    viewHeight: Int,
    maxDimension: Int = 2400,
  ): Boolean {
    if (viewWidth <= 0 || viewHeight <= 0) return false
    val bitmap = decodeUprightSampledBitmap(source, maxDimension) ?: return false

    val imgW = bitmap.width.toFloat()
    val imgH = bitmap.height.toFloat()
    val viewRatio = viewWidth.toFloat() / viewHeight.toFloat()
    val imgRatio = imgW / imgH

    // Compute the region of the displayed image that center-crops into the view (FILL_CENTER).
    val visW: Float
    val visH: Float
    // Example: image 3000x4000 (0.75), view 1080x1920 (0.5625). Then visH is 4000, visW 2250, offX
    // 375 and offY 0.
    if (imgRatio > viewRatio) {
      visH = imgH
      visW = imgH * viewRatio
    } else {
      visW = imgW
      visH = imgW / viewRatio
    }
    val offX = (imgW - visW) / 2f
    val offY = (imgH - visH) / 2f

    // Map the normalized frame into visible-image coordinates with a padding of 4% of the frame size.
    val padX = (frame.right - frame.left) * 0.04f
    val padY = (frame.bottom - frame.top) * 0.04f
    // The 4% padding is clamped so the padded box never leaves the visible region.
    val l = (frame.left - padX).coerceIn(0f, 1f)
    val t = (frame.top - padY).coerceIn(0f, 1f)
    val r = (frame.right + padX).coerceIn(0f, 1f)
    val b = (frame.bottom + padY).coerceIn(0f, 1f)

    // These clamps keep the crop inside the bitmap with width and height of at least 1, as
    // createBitmap requires.
    val px = (offX + l * visW).toInt().coerceIn(0, bitmap.width - 1)
    val py = (offY + t * visH).toInt().coerceIn(0, bitmap.height - 1)
    val pw = (offX + r * visW).toInt().coerceIn(px + 1, bitmap.width) - px
    val ph = (offY + b * visH).toInt().coerceIn(py + 1, bitmap.height) - py

    val cropped = Bitmap.createBitmap(bitmap, px, py, pw, ph)
    dest.outputStream().use { out -> cropped.compress(Bitmap.CompressFormat.JPEG, 92, out) }
    return true
  }

  /**
   * Produces an upload-ready JPEG of [photoPath]: downscaled (longest edge <= [maxDimension])
   * and upright. Returns the JPEG bytes, or null if the file is missing/unreadable.
   */
  fun jpegForUpload(photoPath: String, maxDimension: Int = 1600, quality: Int = 85): ByteArray? {
    if (photoPath.isBlank()) return null
    val file = File(photoPath)
    if (!file.exists()) return null
    val bitmap = decodeUprightSampledBitmap(file, maxDimension) ?: return null
    return ByteArrayOutputStream().use { out ->
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
      out.toByteArray()
    }
  }
}
