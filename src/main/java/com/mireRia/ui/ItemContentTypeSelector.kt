/*
 * Turns a list index into the content type of the item at that position.
 */
package com.mireRia.ui

private class ItemContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
