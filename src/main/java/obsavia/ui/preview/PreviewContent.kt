package obsavia.ui.preview

import obsavia.logic.TextDocument

/**
 * The set of things the center pane can preview. Each case knows how to
 * name itself; choosing its body on screen is left to [PreviewArea].
 */
sealed interface PreviewContent {
    /** Header title. */
    val title: String

    /**
     * A parsed text file. Holds the already-parsed [document]; its path
     * serves as the title.
     */
    class Document(val document: TextDocument) : PreviewContent {
        /**
         * A getter, so the title is read from document.path on each access rather than stored.
         */
        override val title get() = document.path
    }
}
