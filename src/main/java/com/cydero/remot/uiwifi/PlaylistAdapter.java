/*
 * Builds each row in code instead of from a layout resource, and keeps its views in a RowView tag
 * so a recycled row is refilled without new lookups. Pictures not yet held by the entry are asked
 * of the device. The answer may come on any thread, so it is posted to the row's UI thread. It is
 * shown only if the row still holds the entry that asked, because ListView reuses rows while
 * scrolling.
 */
package com.cydero.remot.uiwifi;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydero.remot.R;
import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;

import java.util.ArrayList;

/**
 * A Wi-Fi device's folder: its child folders, then its tracks. Each row shows the entry's picture,
 * loaded through the device when it has one, and its title (a track also shows its artist).
 */
public class PlaylistAdapter extends ArrayAdapter<ImageHoldingObject> {
    private final WifiRemote wrem;

    public PlaylistAdapter(Context context, ArrayList<ImageHoldingObject> entries, WifiRemote wrem) {
        super(context, 0, entries);
        this.wrem = wrem;
    }

    static class RowView {
        ImageView image;
        TextView title;
        TextView subtitle;
        ImageHoldingObject entry;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RowView row;
        if (convertView == null) {
            Context ctx = getContext();
            // Padding of 8dp turned into pixels. For example, at density 2 this gives 16 px, and
            // the picture is then 96 px square.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, ctx.getResources().getDisplayMetrics());
            LinearLayout layout = new LinearLayout(ctx);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(pad, pad, pad, pad);
            row = new RowView();
            row.image = new ImageView(ctx);
            row.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layout.addView(row.image, new LinearLayout.LayoutParams(6 * pad, 6 * pad));
            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            row.title = new TextView(ctx);
            row.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.subtitle = new TextView(ctx);
            row.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            texts.addView(row.title);
            texts.addView(row.subtitle);
            // Zero width with weight 1 lets the text column take all width left beside the
            // picture.
            layout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            layout.setTag(row);
            convertView = layout;
        } else {
            row = (RowView) convertView.getTag();
        }
        final ImageHoldingObject entry = getItem(position);
        // Records which entry the row now shows, for the check in the load callback.
        row.entry = entry;
        String subtitle = null;
        if (entry instanceof WifiFolder) {
            row.title.setText(((WifiFolder) entry).getTitle());
        } else if (entry instanceof TrackInfo) {
            TrackInfo track = (TrackInfo) entry;
            // A track without a name falls back to its toString text.
            row.title.setText(track.getTrack() != null ? track.getTrack() : track.toString());
            // Artist first, album otherwise. When both are null, the subtitle line is hidden
            // below.
            subtitle = track.getArtist() != null ? track.getArtist() : track.getAlbum();
        } else {
            row.title.setText(entry.toString());
        }
        row.subtitle.setText(subtitle);
        // GONE rather than INVISIBLE, so a row without a subtitle keeps no empty second line.
        row.subtitle.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);

        if (entry.getImageBitmap() != null) {
            row.image.setImageBitmap(entry.getImageBitmap());
        } else {
            // The placeholder is set first, so a recycled row does not keep the previous entry's
            // picture while this one loads.
            row.image.setImageResource(R.drawable.album_art_placeholder);
            // Loading is only tried when the entry names an image source and a remote was given.
            // Otherwise the placeholder stays.
            if (entry.getImageSource() != null && wrem != null) {
                wrem.loadImage(entry, new OnWifiImageLoadListener() {
                    @Override
                    public void onImageLoaded(final ImageHoldingObject result) {
                        // View.post runs the update on the UI thread, whatever thread delivers the
                        // result.
                        row.image.post(new Runnable() {
                            @Override
                            public void run() {
                                result.ensureMaxBitmapSize(getContext());
                                // The row may show another entry by now.
                                if (row.entry == result) row.image.setImageBitmap(result.getImageBitmap());
                            }
                        });
                    }

                    @Override
                    public void onImageLoadFailed(ImageHoldingObject result) {
                    }
                });
            }
        }
        return convertView;
    }
}
