/*
 * Button that calls TtfTextView.setFace, so buttons and text views share one cache of loaded
 * faces. Passing false to either setter goes back to the regular face.
 */
package com.allanor.timerplus.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button with the same TTF faces as TtfTextView.
 */
public class TtfButton extends Button {

    public TtfButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNineLives(boolean nineLives, Context context) {
        TtfTextView.setFace(this, context, nineLives ? TtfTextView.NINE_LIVES : TtfTextView.REGULAR);
    }

    public void setBold(boolean bold, Context context) {
        TtfTextView.setFace(this, context, bold ? TtfTextView.BOLD : TtfTextView.REGULAR);
    }
}
