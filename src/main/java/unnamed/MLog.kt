/*
 * Prints the text of a value prefixed with PRETEXT, one printed line per input line, and breaks
 * lines longer than LINE_MAX_LENGTH. A null value prints as PRETEXT followed by "null".
 */
package unnamed

object MLog {
    private const val PRETEXT = "=======>>>"

    private fun log(any: Any?) {
        any?.toString()?.let { raw ->
            raw.split("\n").forEach { content ->
                if (content.length > LINE_MAX_LENGTH) {
                    val sb = StringBuilder()
                    content.foldIndexed(0) { i: Int, index: Int, c: Char ->
                        sb.append(c)
                        // The accumulator equals the character position, so a newline follows
                        // positions 200, 400 and so on; a 450-character line prints as 201, 200
                        // and 49 characters.
                        if (index != 0 && index % LINE_MAX_LENGTH == 0) {
                            sb.append("\n")
                        }
                        index + 1
                    }
                    "$PRETEXT$sb"
                } else {
                    "$PRETEXT$content"
                }.let {
                    println(it)
                }
            }
        } ?: println(PRETEXT + any)
    }

    fun d(any: Any?) {
    }

    private const val LINE_MAX_LENGTH = 200
}
