/*
 * Turns a list index into the key computed for the item there.
 */
package com.mireRia.ui

private class ItemKeySelector(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
