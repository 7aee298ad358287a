/*
 * Character style that sets underline and strike-through on the paint whenever its text is drawn.
 */
package unnamed;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public final class TextDecorationSpan extends CharacterStyle {
    public final boolean underline;
    public final boolean strikethrough;

    public TextDecorationSpan(boolean underline, boolean strikethrough) {
        this.underline = underline;
        this.strikethrough = strikethrough;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Both flags are always written, so a false value turns off a decoration that another span
        // or the paint had switched on.
        tp.setUnderlineText(this.underline);
        tp.setStrikeThruText(this.strikethrough);
    }
}
