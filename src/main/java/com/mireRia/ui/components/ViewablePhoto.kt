package com.mireRia.ui.components

/**
 * A photo to display: [path] locates the image and [label] is a short heading describing it.
 */
data class ViewablePhoto(val path: String, val label: String)
