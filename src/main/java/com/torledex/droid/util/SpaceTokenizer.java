/*
 * Splits text into tokens for a MultiAutoCompleteTextView. When scanning back, word characters are
 * digits, ASCII letters, '@', '_' and anything above '~'. Tokens end at the first non-word
 * character, and a chosen completion is followed by one space.
 */
package com.torledex.droid.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

// --------------------------------------------------------------------------------

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    public int findTokenStart(CharSequence text, int cursor) {
        int newCursor = cursor;

        // A cursor at 0 returns 0 at once.
        if (newCursor != 0) {
        	char prevChar = text.charAt(newCursor - 1);

        	// Move back over word characters
        	while (newCursor > 0
                    && (prevChar == '_'
                    || !(prevChar < '0' || (prevChar > '9' && prevChar < '@') || (prevChar > 'Z' && prevChar < 'a') || (prevChar > 'z' && prevChar <= '~')))) {
                // At 0 the scan stops updating prevChar, so charAt(-1) is never read.
                if (--newCursor > 0) {
                    prevChar = text.charAt(newCursor - 1);
                }
        	}
        	
        	// Move forward over punctuation at the token's start, but never past the cursor; the
        	// character looked at is the one at newCursor, not the one before it.
        	if (newCursor < cursor) {
        		// Of the characters passed going back, only '_' falls in these punctuation ranges.
        		// In "a _b" with the cursor at 4, the scan goes back to 2 and then forward to 3,
        		// skipping the underscore.
        		prevChar = text.charAt(newCursor);
        	}
        	while (newCursor < cursor
                    && ((prevChar > ' ' && prevChar < '0')
                    || (prevChar > '9' && prevChar < '@') || (prevChar > 'Z' && prevChar < 'a') || (prevChar > 'z' && prevChar <= '~'))) {
                if (++newCursor < cursor) {
                    prevChar = text.charAt(newCursor);
                }
        	}
        }

        return newCursor;
    }

    public int findTokenEnd(CharSequence text, int cursor) {
        int len = text.length();
        int newCursor = cursor;

        while (newCursor < len) {
            char nextChar = text.charAt(newCursor);
            // These are the same ranges as going back, but without the '_' exception, so an
            // underscore ends the token here.
            if (nextChar < '0' || (nextChar > '9' && nextChar < '@') || (nextChar > 'Z' && nextChar < 'a') || (nextChar > 'z' && nextChar <= '~')) {
                return newCursor;
            }
            newCursor++;
        }
        return len;
    }

    /**
     * Null or empty text is returned as given. Spanned text becomes a SpannableString with its
     * spans copied over the original length, so styling survives the added space.
     */
    public CharSequence terminateToken(CharSequence text) {
        if (text == null || text.length() == 0) return text;
        CharSequence newText = text;
        if (newText instanceof Spanned) {
            final SpannableString sp = new SpannableString(newText + " ");
            TextUtils.copySpansFrom((Spanned) newText, 0, text.length(), Object.class, sp, 0);
            newText = sp;
        } else {
            newText = newText + " ";
        }
        return newText;
    }

}
