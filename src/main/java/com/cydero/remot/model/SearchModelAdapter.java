/*
 * Feeds a list view with Model entries, one row per model showing its name and a compatibility
 * line built from its percentage. Rows are inflated once and reused through a DeviceView holder
 * kept in the row tag, which also keeps the row's background drawable. setCurrentPos picks one
 * position to draw with a dark translucent background instead of that drawable.
 */
package com.cydero.remot.model;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.wifi.util.Debug;

import java.util.Collection;
import java.util.List;

public class SearchModelAdapter<T> extends ArrayAdapter {

    private final BaseActivity activity;
    /**
     * The same list object is passed to the superclass, and getCount and getItem read it directly.
     */
    private List<Model> modelsT = null;
    private int currentPos = -1;


    public SearchModelAdapter(final BaseActivity activity, List<Model> modelstr) {
        super(activity, R.layout.device_row, modelstr);
        this.activity = activity;
        this.modelsT = modelstr;

    }

    @Override
    public int getCount() {
        return modelsT.size();
    }

    @Override
    public void addAll(Collection collection) {
        // Adds each element one at a time through add.
        for (T val : (Collection<T>) collection) {
            add(val);
        }
    }

    @Override
    public Object getItem(int position) {
        return modelsT.get(position);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        DeviceView sqView;

        MaterialDrawable rowBg = null;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.assoc_row, null);
            sqView = new DeviceView();
            sqView.title = (TextView) row.findViewById(R.id.title);
            sqView.subtitle = (TextView) row.findViewById(R.id.subtitle);
            sqView.title.setTypeface(BaseActivity.FONT_MEDIUM);
            sqView.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
                    R.dimen.text_row_size));
            sqView.subtitle.setTypeface(BaseActivity.FONT_LIGHT);
            sqView.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(
                    R.dimen.text_small_size));
            sqView.subtitle.setTextColor(ApplicationContext.getApplicationTheme().getTextSubtitle());

            rowBg = new MaterialDrawable(getContext(), "rt");
            rowBg.setTheme(ApplicationContext.getApplicationTheme());
            row.setBackgroundDrawable(rowBg);
            row.setOnTouchListener(rowBg.buildTouchListener());
            sqView.rowBg = rowBg;

            row.setTag(sqView);
        } else {
            sqView = (DeviceView) row.getTag();
            rowBg = sqView.rowBg;
        }

        // The highlight replaces the background with a plain color, so a reused row gets its
        // stored drawable back whenever it shows another position. The initial -1 matches no row.
        if (position == currentPos) {

            row.setBackgroundColor(Color.argb(70, 0, 0, 0));
            Debug.d("ROW " + (position) + " should be red");
        } else {
            row.setBackgroundDrawable(rowBg);
        }

        if (modelsT != null && modelsT.size() > 0) {
            try {
                sqView.title.setText(modelsT.get(position).getModel());
                // A percentage of 0 shows the potentially-compatible text; otherwise the number
                // comes before the compatible text, for example 85 gives "85 " followed by that
                // string.
                if (modelsT.get(position).getPercentage() == 0)
                    sqView.subtitle.setText(activity.getResources().getString(R.string.chance_potentially_compatible));
                else
                    sqView.subtitle.setText(modelsT.get(position).getPercentage() + " " + activity.getResources().getString(R.string.chance_compatible));

            } catch (Exception e) {
                // Errors while filling the texts are only printed, and the row keeps whatever text
                // it showed before.
                e.printStackTrace();
            }
        }


        return row;
    }

    /**
     * Takes effect on later getView calls; this method does not itself request a redraw.
     */
    public void setCurrentPos(int newpos) {
        Debug.d("#ADAPT SET CURR POS " + newpos);
        currentPos = newpos;
    }


    /**
     * Row holder cached in the view tag, so findViewById and styling run only when a row is first
     * inflated.
     */
    protected static class DeviceView {

        /**
         * Name of the model.
         */
        protected TextView title;

        protected TextView subtitle;

        /**
         * Background drawable created with the row, restored when the row is reused.
         */
        protected MaterialDrawable rowBg;

    }
}
