/*
 * Text view that, in its only constructor, replaces whatever typeface the parent set with
 * GSSingleton's regular sans-serif.
 */
package com.albelix.extend;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import com.albelix.gsActivity.utils.GSSingleton;

/**
 * A text view in Roboto.
 */
public class MFRobotoTextView extends AppCompatTextView {

    public MFRobotoTextView(Context context) {
        super(context);
        setTypeface(GSSingleton.getInstance().getRobotoRegular());
    }
}
