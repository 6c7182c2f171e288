/*
 * List adapter that builds each IR blaster row in code, with no layout file. A row is a horizontal
 * layout: the name and type stacked on the left, and a settings glyph on the right. Views are
 * recycled through a RowView holder kept in the row's tag, and each bind refreshes the texts and
 * the settings click handler for the current position.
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

import com.cydero.remot.model.ir.IRCommunication;

import java.util.ArrayList;

/**
 * The IR blasters: each row shows the blaster's name and type, and a settings button that tells
 * the listener which row it belongs to. A click on the rest of the row goes to the list's own
 * item-click listener.
 */
public class IrBlastersAdapter extends ArrayAdapter<IRCommunication> {

    public interface SettingsClickListener {
        void onSettingsClick(int position);
    }

    private final SettingsClickListener settingsListener;

    public IrBlastersAdapter(Context context, ArrayList<IRCommunication> blasters, SettingsClickListener listener) {
        // The resource id is 0 because getView builds every row itself, so ArrayAdapter never
        // inflates a layout.
        super(context, 0, blasters);
        settingsListener = listener;
    }

    static class RowView {
        TextView name;
        TextView type;
        TextView settings;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RowView row;
        // A new row is built only when the list has no recycled view to offer; a recycled row gets
        // its RowView back from the tag set at 279.
        if (convertView == null) {
            Context ctx = getContext();
            // Converts 12dp to pixels for the current screen density; this one value is used for
            // the padding on all sides and the gap before the settings glyph.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, ctx.getResources().getDisplayMetrics());
            LinearLayout layout = new LinearLayout(ctx);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(pad, pad, pad, pad);
            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            row = new RowView();
            row.name = new TextView(ctx);
            row.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.type = new TextView(ctx);
            row.type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            texts.addView(row.name);
            texts.addView(row.type);
            // Width 0 with weight 1 makes the text column take all the space left, which pushes
            // the settings glyph to the right edge.
            layout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.settings = new TextView(ctx);
            row.settings.setText("\u2699");
            row.settings.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            row.settings.setPadding(pad, 0, 0, 0);
            // The button must not keep the row from reporting its own clicks.
            row.settings.setFocusable(false);
            layout.addView(row.settings);
            layout.setTag(row);
            convertView = layout;
        } else {
            row = (RowView) convertView.getTag();
        }
        IRCommunication blaster = getItem(position);
        row.name.setText(blaster.getName());
        row.type.setText(blaster.getType());
        // The handler is set on every bind, not only when the row is built, because a recycled row
        // may now show another position; each handler captures the final position of this call.
        row.settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, tapping the settings glyph does nothing.
                if (settingsListener != null) settingsListener.onSettingsClick(position);
            }
        });
        return convertView;
    }
}
