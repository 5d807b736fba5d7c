package com.brinetia.brinetia.emoji

/**
 * The emoji offered by the emoji pickers, and a test for a text made of emoji alone.
 */
object Emojis {
    val EMOJIS: List<String> = listOf(
        0x1F600, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B, 0x1F60D,
        0x1F60E, 0x1F618, 0x1F61C, 0x1F61D, 0x1F622, 0x1F624, 0x1F62D, 0x1F631, 0x1F633, 0x1F634,
        0x1F637, 0x1F644, 0x1F914, 0x1F917, 0x1F923, 0x1F929, 0x1F970, 0x1F973, 0x1F60F, 0x1F612,
        0x1F44D, 0x1F44E, 0x1F44F, 0x1F64C, 0x1F64F, 0x1F4AA, 0x1F44B, 0x1F91D, 0x1F525, 0x1F4AF,
        0x1F3AE, 0x1F3C6, 0x1F3AF, 0x1F3B2, 0x1F47E, 0x1F680, 0x1F4A5, 0x1F31F, 0x1F308, 0x1F389,
        0x1F381, 0x1F48E, 0x1F451, 0x1F436, 0x1F431, 0x1F43B, 0x1F43C, 0x1F98A, 0x1F984, 0x1F355
    ).map { String(Character.toChars(it)) }

    /**
     * True when text holds at least one emoji and nothing but emoji (with their joiners, variation
     * selectors and skin tones).
     */
    fun isEmoji(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        var sawEmoji = false
        var i = 0
        while (i < text.length) {
            val codePoint = text.codePointAt(i)
            when {
                isEmojiCodePoint(codePoint) -> sawEmoji = true
                codePoint == 0x200D || codePoint in 0xFE00..0xFE0F || codePoint in 0x1F3FB..0x1F3FF -> {}
                else -> return false
            }
            i += Character.charCount(codePoint)
        }
        return sawEmoji
    }

    fun isEmojiCodePoint(codePoint: Int): Boolean =
        codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF || codePoint in 0x2B00..0x2BFF ||
            codePoint in 0x1F1E6..0x1F1FF
}
