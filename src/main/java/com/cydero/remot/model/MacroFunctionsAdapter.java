/*
 * Adapter that builds each macro step row in code: a handle glyph with the id R.id.handler, then a
 * title and a subtitle. getView picks the row text by the step's kind: a delay shows its length
 * through formatDelay, and a command shows its function name and its remote. Rows are recycled
 * through a RowView holder kept in the tag.
 */
package com.cydero.remot.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydero.remot.R;
import com.cydero.remot.pojo.Item;

import java.util.ArrayList;

/**
 * The steps of one macro, in order: each row shows the command and its remote, or a delay's
 * length, with a drag handle (R.id.handler) on its left for reordering.
 */
public class MacroFunctionsAdapter extends ArrayAdapter<Item> {

    public MacroFunctionsAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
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
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
            LinearLayout layout = new LinearLayout(ctx);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // The left padding is 0 because the handle adds its own padding on both sides.
            layout.setPadding(0, pad, pad, pad);
            TextView handler = new TextView(ctx);
            // The fixed id lets code that looks up R.id.handler inside a row find the handle.
            handler.setId(R.id.handler);
            handler.setText("\u2261");
            handler.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            handler.setPadding(pad, 0, pad, 0);
            layout.addView(handler);
            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            row = new RowView();
            row.title = new TextView(ctx);
            row.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.subtitle = new TextView(ctx);
            row.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            texts.addView(row.title);
            texts.addView(row.subtitle);
            layout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            layout.setTag(row);
            convertView = layout;
        } else {
            row = (RowView) convertView.getTag();
        }
        Item item = getItem(position);
        // A delay has no remote, so its subtitle is hidden.
        if (item.isDelay()) {
            row.title.setText("Delay " + formatDelay(item.getDelay_length()));
            row.subtitle.setVisibility(View.GONE);
        } else {
            row.title.setText(item.getFunction());
            String remote = item.getParent_remote_name();
            row.subtitle.setText(remote);
            // The subtitle is hidden when the remote name is null or empty, so such a command
            // takes a single line.
            row.subtitle.setVisibility(remote == null || remote.length() == 0 ? View.GONE : View.VISIBLE);
        }
        return convertView;
    }

    /** 65300 ms reads "1 min 5 s 300 ms"; zero parts are left out, and 0 reads "0 ms". */
    static String formatDelay(long ms) {
        long min = ms / 60000, sec = ms % 60000 / 1000, rest = ms % 1000;
        StringBuilder sb = new StringBuilder();
        if (min > 0) sb.append(min).append(" min ");
        if (sec > 0) sb.append(sec).append(" s ");
        // The sb.length() check gives 0 its "0 ms". A negative length has no positive part, so
        // only the millisecond remainder is printed: -65300 gives "-300 ms".
        if (rest > 0 || sb.length() == 0) sb.append(rest).append(" ms");
        // trim() drops the space left after the last part. For example, 60000 builds "1 min " and
        // returns "1 min".
        return sb.toString().trim();
    }
}
