/*
 * Spinner whose two setSelection overloads call the item-selected listener themselves when the
 * position asked for is already selected; any other position goes through the normal Spinner path.
 */
package com.cydero.remot.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that reports a selection also when the item already selected is picked again (a plain
 * Spinner stays silent then).
 */
public class NDSpinner extends Spinner {
    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // Checked before super.setSelection, because once that call selects the position, the
        // comparison would always be true.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same && getOnItemSelectedListener() != null) {
            // The listener is called by hand only in the "same" case, with the selected view and
            // id read after the call; for a new position, the Spinner's own selection change does
            // the reporting.
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Same as the single-argument overload; the animate flag only goes on to Spinner.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (same && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
