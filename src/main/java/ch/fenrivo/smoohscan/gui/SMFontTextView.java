/*
 * Text view whose typeface is read from the assets once and then shared by every instance.
 */
package ch.fenrivo.smoohscan.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that uses the journal.ttf font from the assets.
 */
public class SMFontTextView extends TextView {

	private static Typeface font;

	public SMFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Skipped in the layout editor preview, which keeps the default typeface.
        if(!isInEditMode()){
            if (font == null) {
                font = Typeface.createFromAsset(context.getAssets(),
                        "journal.ttf");
            }

            setTypeface(font);
        }
	}
}
