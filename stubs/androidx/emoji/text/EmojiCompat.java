/*
 * Stand-in for androidx.emoji:emoji's EmojiCompat (not served here). The real one swaps emoji for
 * spans drawn from its own emoji font on devices whose system font lacks them; the platform this
 * app runs on (API 35) draws every emoji itself, so text passes through unchanged.
 * Only the members the app calls: get() and process(CharSequence).
 */
package androidx.emoji.text;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EmojiCompat {
    private static final EmojiCompat INSTANCE = new EmojiCompat();

    private EmojiCompat() {
    }

    @NonNull
    public static EmojiCompat get() {
        return INSTANCE;
    }

    @Nullable
    public CharSequence process(@Nullable CharSequence charSequence) {
        return charSequence;
    }
}
