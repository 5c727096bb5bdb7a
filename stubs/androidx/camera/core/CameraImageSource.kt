// Stand-in for the camera hardware behind CameraX and the system camera/gallery apps: the pictures
// "taken" come from a folder of images that the system property `mireria.camera.images` names.
package androidx.camera.core

import java.io.File

/**
 * The images the device stand-in's camera sees: the `*.jpg`, `*.jpeg` and `*.png` files of the
 * folder named by the system property `mireria.camera.images`, in name order, one after another,
 * starting again after the last.
 */
object CameraImageSource {

    /** The system property naming the folder. */
    const val PROPERTY = "mireria.camera.images"

    private val extensions = setOf("jpg", "jpeg", "png")
    private var taken = 0

    /** The next image of the folder, or null when the property is unset or the folder has none. */
    @Synchronized
    fun next(): File? {
        val folder = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.let(::File) ?: return null
        val images = folder.listFiles { f -> f.isFile && f.extension.lowercase() in extensions }
            ?.sortedBy { it.name }
            .orEmpty()
        if (images.isEmpty()) return null
        return images[taken++ % images.size]
    }
}
