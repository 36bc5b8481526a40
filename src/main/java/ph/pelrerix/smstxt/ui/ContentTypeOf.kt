package ph.pelrerix.smstxt.ui

/** Maps a lazy-list index to the content type of the item at that index. */
internal class ContentTypeOf<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
