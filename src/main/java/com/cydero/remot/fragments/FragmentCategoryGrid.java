/*
 * Builds a grid of twelve device-category tiles and turns a tap into either a brand list for that
 * category or the remote-recording screen. onCreateView inflates the layout, loads the Roboto font
 * once per instance, reads the screen density and then calls setupCategories. setupCategories
 * fills categoriesHash with display labels and arranges the same twelve keys as four rows of three
 * on phones or three rows of four on tablets. getCategoryView builds each tile, and hasRecorder
 * gates the record tile on a blaster that can learn IR codes.
 */
package com.cydero.remot.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.R;
import com.cydero.remot.Search;
import com.cydero.remot.model.Model;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.record.AddRemoteToLearn;
import com.cydero.remot.ui.material.ImageUtils;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.util.Collection;
import java.util.HashMap;

public class FragmentCategoryGrid extends BaseFragment {

    /**
     * Category keys; the same strings are used to look up labels, pick logos through
     * Model.typeLogo and are passed to the brand list when a tile is tapped.
     */
    public static String CAT_AUDIO = "AUDIO VIDEO SYSTEM";
    public static String CAT_GAME = "GAME / MEDIA MANAGER";
    public static String CAT_TOPBOX = "SET TOP BOX";
    public static String CAT_WIFI = "WIFI DEVICES";
    public static String CAT_TV = "TV";
    public static String CAT_PROJECTOR = "PROJECTOR";
    /**
     * Shadows BaseFragment.root, which is why findViewById is overridden below to search this
     * layout.
     */
    private View root;
    /**
     * Screen density in pixels per dp; it stays 1 until onCreateView reads the display metrics.
     */
    private float dp = 1;

    /**
     * Maps a category key to its on-screen label, where the newline splits the label over two
     * lines; keys without an entry show the raw key.
     */
    HashMap<String, String> categoriesHash = new HashMap<String, String>();

    Typeface textFace = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The layout must be in root before setupCategories runs, because setupCategories finds
        // catRoot through the overridden findViewById.
        root = inflater.inflate(R.layout.fragment_category_grid,null);

        if (textFace==null)
            textFace=Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // Must be set before setupCategories, because getCategoryView turns its 5 dp margin into
        // pixels with this value.
        dp = metrics.density;
        setupCategories();
        return root;
    }

    public void setupCategories() {

        LinearLayout catRoot = (LinearLayout)findViewById(R.id.catRoot);

        // Height 0 with weight 1 gives each row an equal share of catRoot's height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;

        // Labels are filled before any tile is built, because getCategoryView reads them as each
        // tile is created.
        categoriesHash.put("AIR CONDITIONING AND HEATING"," AC or\nHeating");
        categoriesHash.put(CAT_AUDIO,"Audio Video\nSystem");
        categoriesHash.put("DSLR CAMERA","DSLR\nCAMERA");
        categoriesHash.put(CAT_GAME,"Game / Media\nManager");
        categoriesHash.put("HOUSE EQUIPMENT","House\nEquipment");
        categoriesHash.put(CAT_PROJECTOR,"Video\nProjector");
        categoriesHash.put(CAT_TOPBOX,"Set Top\nBox");

        categoriesHash.put("SWITCHER","Switcher");
        categoriesHash.put(CAT_TV,"TV");
        categoriesHash.put("VIDEO PROCESSOR","Video\nProcessor");
        categoriesHash.put(CAT_WIFI,"WIFI\nDevices");

        categoriesHash.put("RECORD YOUR OWN REMOTE","Record Your\nOwn Remote");

        // Both branches place the same twelve keys; phones get four rows of three and tablets
        // three rows of four.
        if (!getContext().isTablet()) {

            LinearLayout ll = new LinearLayout(getActivity());

            ll.addView(getCategoryView("AIR CONDITIONING AND HEATING"));
            ll.addView(getCategoryView(CAT_AUDIO));
            ll.addView(getCategoryView("DSLR CAMERA"));
            catRoot.addView(ll, lp);

            LinearLayout ll1 = new LinearLayout(getActivity());

            ll1.addView(getCategoryView(CAT_GAME));
            ll1.addView(getCategoryView("HOUSE EQUIPMENT"));
            ll1.addView(getCategoryView(CAT_PROJECTOR));
            catRoot.addView(ll1, lp);


            LinearLayout ll2 = new LinearLayout(getActivity());

            ll2.addView(getCategoryView(CAT_TOPBOX));
            ll2.addView(getCategoryView("SWITCHER"));
            ll2.addView(getCategoryView(CAT_TV));

            catRoot.addView(ll2, lp);


            LinearLayout ll3 = new LinearLayout(getActivity());

            ll3.addView(getCategoryView("VIDEO PROCESSOR"));
            ll3.addView(getCategoryView("RECORD YOUR OWN REMOTE"));
            ll3.addView(getCategoryView(CAT_WIFI));
            catRoot.addView(ll3, lp);

        } else {


            LinearLayout ll = new LinearLayout(getActivity());
            ll.setBackgroundColor(Color.TRANSPARENT);
            ll.addView(getCategoryView("AIR CONDITIONING AND HEATING"));

            ll.addView(getCategoryView(CAT_AUDIO));
            ll.addView(getCategoryView("DSLR CAMERA"));
            ll.addView(getCategoryView(CAT_GAME));
            catRoot.addView(ll, lp);


            LinearLayout ll1 = new LinearLayout(getActivity());

            ll1.addView(getCategoryView("HOUSE EQUIPMENT"));
            ll1.addView(getCategoryView(CAT_PROJECTOR));
            ll1.addView(getCategoryView(CAT_TOPBOX));
            ll1.addView(getCategoryView("SWITCHER"));

            catRoot.addView(ll1, lp);


            LinearLayout ll2 = new LinearLayout(getActivity());

            ll2.addView(getCategoryView(CAT_TV));

            ll2.addView(getCategoryView("VIDEO PROCESSOR"));
            ll2.addView(getCategoryView("RECORD YOUR OWN REMOTE"));
            ll2.addView(getCategoryView(CAT_WIFI));
            catRoot.addView(ll2, lp);

        }

    }

    /**
     * Builds one tile: a coloured logo, a label, a Material background and a click handler that
     * captures the category key.
     */
    public View getCategoryView(final String category)
    {
        // Width 0 with weight 1 makes every tile in a row equally wide; with density 2.0 the
        // margin becomes 10 px on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

        int margin = (int) (5*dp);
        lp.setMargins(margin,margin,margin,margin);
        lp.weight = 1;

        // Inflates a fresh categories_button layout for every call, so each tile is its own view
        // that can be added to a row.
        View rowView= ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.categories_button, null).findViewById(R.id.root_material_categ);


        final RelativeLayout categoryLayout = (RelativeLayout) rowView.findViewById(R.id.root_material_categ);
        categoryLayout.setLayoutParams(lp);

        ImageView im= (ImageView) rowView.findViewById(R.id.image);


        // Only the record tile matches, since "record" appears in no other key, and it is tinted
        // with the record-button orange instead of the theme text colour.
        if (category.toLowerCase().contains("record")) {

            int color = ApplicationContext.getApplicationRecordButtonTheme().getAddButtonOrange();
            im.setImageDrawable(ImageUtils.getColoredDrawable(getActivity(),Model.typeLogo(category),color));
        } else {
            im.setImageDrawable(ImageUtils.getColoredDrawable(getActivity(),Model.typeLogo(category),ApplicationContext.getApplicationTheme().getButtonTextColor()));
        }

        TextView textView = (TextView) rowView.findViewById(R.id.text);


        if (categoriesHash.get(category)!=null)
        textView.setText(categoriesHash.get(category));
        else
            textView.setText(category);

        // The colour test reads the shown label, not the key; "Record Your\nOwn Remote" still
        // contains "record" once lower-cased.
        if (textView.getText().toString().toLowerCase().contains("record")) {

            textView.setTextColor(ApplicationContext.getApplicationRecordButtonTheme().getAddButtonOrange());
        } else {
            textView.setTextColor(ApplicationContext.getApplicationTheme().getButtonTextColor());
        }
        textView.setTypeface(textFace);



        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Matches only the "RECORD YOUR OWN REMOTE" key; all other tiles go to the brand
                // list.
                if (category.startsWith("RECORD")){

                    // Opens the learning screen and closes the current activity only when
                    // hasRecorder finds a capable blaster; otherwise hasRecorder has already shown
                    // an error and the tap does nothing more.
                    if (hasRecorder()) {
                        Intent selectMacro = new Intent(getActivity(), AddRemoteToLearn.class);
                        startActivity(selectMacro);
                        finish();
                    }

                } else {
                    ((Search)getActivity()).showFragmentBrandWithData(category);
                }
            }
        });


        MaterialDrawable rowBg = new MaterialDrawable(getContext(),"rt");
        rowBg.setTheme(ApplicationContext.getApplicationTheme());
        categoryLayout.setBackgroundDrawable(rowBg);

        return categoryLayout;
    }

    /**
     * Returns true at the first blaster whose supportsIRLearning is true; with no blasters, or
     * none that can learn, it shows the not-supported popup and returns false.
     */
    boolean hasRecorder() {
        Collection<IRCommunication> blasters = IRFactory.getAllBlasters();
        for (IRCommunication blaster : blasters) {
            if (blaster.supportsIRLearning()) {
                return true;
            }
        }


        showPopupMessage(getString(R.string.record_not_supported), getString(R.string.error), null);


        return false;
    }


    @Override
    public View findViewById(int id) {
        return root.findViewById(id);
    }


    /**
     * Empty bodies meet BaseFragment's abstract contract; this fragment takes no action on back
     * press or on activity results.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
