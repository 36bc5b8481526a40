/*
 * Content-type function that ignores its argument and always returns null.
 */
package ph.pelrerix.smstxt.ui

class NullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
