/*
 * Shows every page of a caller's PagerAdapter at once, side by side in one horizontal LinearLayout
 * that is the pager's only page. init installs an internal one-page adapter whose page is that
 * layout. setAdapter keeps the caller's adapter for itself: for each position it adds a
 * FrameLayout container with a random id, asks the adapter for a FragmentButtonGrid, sizes the
 * container from the grid size, and posts a transaction that adds the fragment into the container.
 * The context must be a RemoteActivity.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.fragments.FragmentButtonGrid;

import java.util.Random;

/**
 * ViewPager with a single page that lays out all pages of the given adapter side by side.
 */
public class LinearFakeViewPager extends ViewPager {
    /**
     * Single page of the pager; holds one FrameLayout per adapter position.
     */
    private LinearLayout linearLayout = null;
    private PagerAdapter adapter = null;

    public LinearFakeViewPager(Context context) {
        super(context);
        init(context);
    }

    public LinearFakeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Must run before setAdapter, which fills linearLayout.
     */
    public void init(Context ctx) {
        linearLayout = new LinearLayout(ctx);
        super.setAdapter(new PagerAdapter() {

            @Override
            public Object instantiateItem(View collection, int position) {
                // Guard so a repeated instantiate does not add linearLayout a second time, since a
                // view that already has a parent cannot be added again.
                if (linearLayout.getParent() == null) {
                    ((ViewGroup) collection).addView(linearLayout);
                }
                return linearLayout;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                // One page only, so the pager has nothing to swipe to.
                return 1;
            }
        });
    }

    /**
     * The caller's adapter never reaches super; it only supplies fragments for the containers
     * built here.
     */
    @Override
    public void setAdapter(PagerAdapter pagerAdapter) {

        this.adapter = pagerAdapter;
        // Clears containers from a previous call so pages are not duplicated.
        linearLayout.removeAllViews();

        int cell = ApplicationContext.CELL_SIZE;
        int num = adapter.getCount();
        Random rand = new Random();
        for (int x = 0; x < num; x++) {
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            // With several pages the first gets a fixed width and the rest fill the space left;
            // e.g. CELL_SIZE 50 gives 1200 px plus toPx(24).
            if (num > 1 && x == 0) {
                width = cell * 24 + ApplicationContext.toPx(24);
            }

            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            // The transaction below finds the container through this id.
            int id = rand.nextInt(999999);

            final FrameLayout fl = new FrameLayout(getContext());
            fl.setId(id);

            linearLayout.addView(fl, lp);

            final FragmentButtonGrid frag = (FragmentButtonGrid) adapter.instantiateItem(fl, x);

            Log.e("#gw", frag.getGroup().getGrid_size() + " ");

            // Grids wider than 24 cells widen their container; e.g. grid size 30 with CELL_SIZE 50
            // gives 1500 px plus toPx(24).
            if (frag.getGroup().getGrid_size() > 24) {
                width = frag.getGroup().getGrid_size() * cell + ApplicationContext.toPx(24);
                lp.width = width;
                fl.setLayoutParams(lp);
            }

            // The fragment is added 10 ms later, not now; the container already carries its id and
            // sits in linearLayout by then.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragMan = ((RemoteActivity) getContext()).getSupportFragmentManager();
                    FragmentTransaction fragTransaction = fragMan.beginTransaction();
                    fragTransaction.add(fl.getId(), frag, "fragment" + fl.getId());
                    fragTransaction.commit();
                }
            }, 10);
        }

    }
}
