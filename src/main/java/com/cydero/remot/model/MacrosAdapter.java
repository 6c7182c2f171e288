/*
 * Adapter that builds each macro row in code: the macro's function name, with its step count
 * below. Rows are recycled through a RowView holder kept in the tag.
 */
package com.cydero.remot.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydero.remot.pojo.Item;

import java.util.ArrayList;

/** A list of macros (or Alexa commands): each row shows the name and how many steps it holds. */
public class MacrosAdapter extends ArrayAdapter<Item> {

    public MacrosAdapter(Context context, ArrayList<Item> macros) {
        super(context, 0, macros);
    }

    static class RowView {
        TextView title;
        TextView subtitle;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowView row;
        if (convertView == null) {
            Context ctx = getContext();
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, ctx.getResources().getDisplayMetrics());
            LinearLayout layout = new LinearLayout(ctx);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(pad, pad, pad, pad);
            row = new RowView();
            row.title = new TextView(ctx);
            row.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.subtitle = new TextView(ctx);
            row.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            layout.addView(row.title);
            layout.addView(row.subtitle);
            layout.setTag(row);
            convertView = layout;
        } else {
            row = (RowView) convertView.getTag();
        }
        Item macro = getItem(position);
        row.title.setText(macro.getFunction());
        // A macro whose step list is null counts as 0 steps.
        int steps = macro.getMacro_items() == null ? 0 : macro.getMacro_items().size();
        // Only exactly 1 takes the singular, so 0 reads "0 commands" and 3 reads "3 commands".
        row.subtitle.setText(steps == 1 ? "1 command" : steps + " commands");
        return convertView;
    }
}
