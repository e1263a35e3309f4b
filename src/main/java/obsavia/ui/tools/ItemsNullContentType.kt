/*
 * Content-type function that returns null for every item it is given.
 */
package obsavia.ui.tools

internal object ItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
