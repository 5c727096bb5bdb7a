/*
 * Maps every item to a null key, ignoring whatever argument it receives.
 */
package com.mireRia.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
