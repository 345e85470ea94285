/*
 * Forward-only reader over a JSON string: every method shares one position index, skips leading
 * whitespace, advances past what it reads and throws IllegalArgumentException on malformed input.
 * Strings are read fully, other values are only skipped.
 */
package one.pivinko.radio.api

internal class JsonCursor(private val input: String) {
    private var position = 0

    fun skipWhitespace() {
        while (position < input.length && input[position].isWhitespace()) position++
    }

    /**
     * Returns false and leaves the position on the non-matching character, so callers can try
     * alternatives such as ',' and then '}'.
     */
    fun consume(char: Char): Boolean {
        skipWhitespace()
        if (position >= input.length || input[position] != char) return false
        position++
        return true
    }

    fun expect(char: Char) {
        require(consume(char)) { "Expected '$char' at $position" }
    }

    fun string(): String {
        skipWhitespace()
        expect('"')
        val out = StringBuilder()
        while (position < input.length) {
            val char = input[position++]
            when (char) {
                '"' -> return out.toString()
                '\\' -> out.append(
                    when (val escape = input.getOrNull(position++) ?: throw IllegalArgumentException("Bad escape")) {
                        '"', '\\', '/' -> escape
                        'b' -> '\b'
                        'f' -> '\u000C'
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        'u' -> {
                            val code = input.substring(position, position + 4)
                            position += 4
                            code.toInt(16).toChar()
                        }
                        else -> throw IllegalArgumentException("Bad escape")
                    },
                )
                else -> out.append(char)
            }
        }
        throw IllegalArgumentException("Unterminated string")
    }

    /**
     * Numbers, true, false and null are skipped by scanning to the next ',', '}' or ']' without
     * checking their text.
     */
    fun skipValue() {
        skipWhitespace()
        when (input.getOrNull(position)) {
            '"' -> string()
            '{' -> skipNested('{', '}')
            '[' -> skipNested('[', ']')
            else -> while (position < input.length && input[position] !in ",}]") position++
        }
    }

    private fun skipNested(open: Char, close: Char) {
        expect(open)
        var depth = 1
        while (position < input.length && depth > 0) {
            when (input[position++]) {
                '"' -> {
                    // Steps back so string() sees the opening quote; quoted text is skipped whole,
                    // so the '}' inside "a}b" never changes depth.
                    position--
                    string()
                }
                open -> depth++
                close -> depth--
            }
        }
        require(depth == 0) { "Unterminated JSON" }
    }
}
