/*
 * Text view whose typeface is set from an asset path through setFace, which both this view and
 * TtfButton call. The static map keeps one Typeface per path for the whole process.
 */
package com.allanor.timerplus.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView whose face is one of the app's TTF files in assets/fonts: the clock face (nine lives),
 * bold or regular.
 */
public class TtfTextView extends TextView {
    static final String NINE_LIVES = "fonts/ninelives.ttf";
    static final String BOLD = "fonts/bold.ttf";
    static final String REGULAR = "fonts/regular.ttf";

    /**
     * Keyed by asset path; entries are never removed.
     */
    private static final Map<String, Typeface> faces = new HashMap<String, Typeface>();

    public TtfTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Faces are loaded once and shared, since every row and label asks for the same few.
     */
    static void setFace(TextView view, Context context, String asset) {
        Typeface face = faces.get(asset);
        if (face == null) {
            face = Typeface.createFromAsset(context.getAssets(), asset);
            faces.put(asset, face);
        }
        view.setTypeface(face);
    }

    public void setNineLives(boolean nineLives, Context context) {
        // Passing false picks the app's regular face, not the view's default one.
        setFace(this, context, nineLives ? NINE_LIVES : REGULAR);
    }

    public void setBold(boolean bold, Context context) {
        setFace(this, context, bold ? BOLD : REGULAR);
    }
}
