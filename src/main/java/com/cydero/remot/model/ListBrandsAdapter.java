/*
 * Adapter that builds each brand row in code: the brand name, with an optional category line under
 * it. The row sizes come from the ADAPTERS value fixed at construction. setCategory and
 * shouldShowCategoy change what getView decides for the category line and redraw the list, so they
 * can be called at any time after construction.
 */
package com.cydero.remot.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Brands to pick from. ADAPTER_SIMPLE_BIG shows larger rows. With shouldShowCategoy(true), a brand
 * of another category than the one searched (setCategory) shows that category under its name.
 */
public class ListBrandsAdapter extends ArrayAdapter<CategorizedBrand> {

    public enum ADAPTERS {ADAPTER_SIMPLE, ADAPTER_SIMPLE_BIG}

    private final ADAPTERS type;
    /**
     * Starts as "" and never becomes null (see setCategory), so the trim() in getView is always
     * safe to call.
     */
    private String category = "";
    private boolean showCategory = false;

    public ListBrandsAdapter(Context context, ArrayList<CategorizedBrand> brands, ADAPTERS type) {
        super(context, 0, brands);
        this.type = type;
    }

    public void setCategory(String category) {
        this.category = category == null ? "" : category;
        // Redraws the visible rows so their category lines follow the new search category at once.
        notifyDataSetChanged();
    }

    public void shouldShowCategoy(boolean show) {
        showCategory = show;
        notifyDataSetChanged();
    }

    static class RowView {
        TextView brand;
        TextView category;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowView row;
        if (convertView == null) {
            Context ctx = getContext();
            boolean big = type == ADAPTERS.ADAPTER_SIMPLE_BIG;
            // The big variant uses 14dp padding and 20sp names; the plain one uses 10dp and 16sp.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, big ? 14 : 10, ctx.getResources().getDisplayMetrics());
            LinearLayout layout = new LinearLayout(ctx);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(pad, pad, pad, pad);
            row = new RowView();
            row.brand = new TextView(ctx);
            row.brand.setTextSize(TypedValue.COMPLEX_UNIT_SP, big ? 20 : 16);
            row.category = new TextView(ctx);
            row.category.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            layout.addView(row.brand);
            layout.addView(row.category);
            layout.setTag(row);
            convertView = layout;
        } else {
            row = (RowView) convertView.getTag();
        }
        CategorizedBrand brand = getItem(position);
        row.brand.setText(brand.brand);
        // The comparison ignores case and surrounding spaces. With the search category "TV", a
        // brand whose category is " tv " counts as the same and shows no line, while "Audio"
        // counts as other. A null category is never shown.
        boolean other = brand.category != null && !brand.category.trim().equalsIgnoreCase(category.trim());
        if (showCategory && other) {
            row.category.setText(brand.category);
            row.category.setVisibility(View.VISIBLE);
        } else {
            // GONE collapses the line's space. Setting it on every bind is needed because a
            // recycled row may have shown a category before.
            row.category.setVisibility(View.GONE);
        }
        return convertView;
    }
}
