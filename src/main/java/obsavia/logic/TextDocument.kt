package obsavia.logic

import java.io.File

/** One opened text file in reader mode. */
class TextDocument(
    val file: File,             // the on-disk file
    val path: String,           // display path
    val text: String,           // file text
    val markdown: List<MdBlock>?, // parsed markdown blocks, else null
    val truncated: Boolean,     // true when the text was cut short
)
