/*
 * Loads images from file paths for Compose and keeps them in an in-memory cache shared by every
 * caller. rememberImage reads the cache at once, so a cached image shows on the first frame. On a
 * miss it decodes on the IO dispatcher, caches the result, then publishes it.
 */
package com.mireRia.ui.components

import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.mireRia.util.ImageUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private object ImageCache {
    private val cache: LruCache<String, ImageBitmap>
    
    fun get(key: String): ImageBitmap? {
        return cache.get(key)
    }
    
    fun put(key: String, bitmap: ImageBitmap) {
        cache.put(key, bitmap)
    }
    
    init {
        // Sized in kilobytes, using an eighth of the available heap
        cache = object : LruCache<String, ImageBitmap>((java.lang.Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
            // Entries are weighed in kilobytes to match the limit, so a bitmap of 4,000,000 bytes
            // counts as 3906.
            protected override fun sizeOf(key: String, value: ImageBitmap): Int {
                return value.asAndroidBitmap().getByteCount() / 1024
            }
        }
    }
}

@Composable
internal fun rememberImage(path: String, maxDimension: Int): ImageBitmap? {
    // The size is part of the key, so the same file at 256 and at 1024 is cached as two entries.
    val cacheKey = "$path@$maxDimension"
    val cachedImage = if (path.isBlank()) null else ImageCache.get(cacheKey)

    return produceState(initialValue = cachedImage, cacheKey) {
        // The state outlives a key change, so the new key's cache entry replaces the old image.
        value = cachedImage
        if (path.isBlank() || value != null) {
            return@produceState 
        }
        val loaded = withContext(Dispatchers.IO) {
            // A thrown decode error and a null result both end as null, which is never cached, so
            // a later composition tries the file again.
            runCatching {
                ImageUtils.decodeUprightSampledBitmap(java.io.File(path), maxDimension)?.asImageBitmap()
            }.getOrNull()
        }
        if (loaded != null) ImageCache.put(cacheKey, loaded)
        value = loaded
    }.value
}
