// Stand-in for androidx.exifinterface.media.ExifInterface (androidx.exifinterface): hands on to
// the platform's android.media.ExifInterface, for the members this app calls.
package androidx.exifinterface.media

/** Reads the EXIF tags of the image file at [filename]. */
class ExifInterface(filename: String) {
    private val exif = android.media.ExifInterface(filename)

    /** The integer value of [tag], or [defaultValue] when it is missing or not a number. */
    fun getAttributeInt(tag: String, defaultValue: Int): Int = exif.getAttributeInt(tag, defaultValue)

    companion object {
        const val TAG_ORIENTATION: String = android.media.ExifInterface.TAG_ORIENTATION
        const val ORIENTATION_NORMAL: Int = android.media.ExifInterface.ORIENTATION_NORMAL
        const val ORIENTATION_ROTATE_90: Int = android.media.ExifInterface.ORIENTATION_ROTATE_90
        const val ORIENTATION_ROTATE_180: Int = android.media.ExifInterface.ORIENTATION_ROTATE_180
        const val ORIENTATION_ROTATE_270: Int = android.media.ExifInterface.ORIENTATION_ROTATE_270
    }
}
