/*
 * Lists the names of server commands for the remote whose id arrives in the intent extra "id",
 * filters them as the user types, and passes the tapped name to the host activity for testing.
 * onCreateView inflates into the inherited root, then onCreate wires the list, starts the request
 * and attaches a watcher to the activity's action-bar text field. retrieveFunctions converts the
 * server reply and hands it to setData, which fills rawData with the sorted keys, copies them into
 * filteredData and sets the adapter. Each edit of the search text calls filterData, which rebuilds
 * filteredData and sets a new FunctionAdapter, and a row tap reads its name from filteredData.
 */
package com.cydero.remot.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.ImportServerButton;
import com.cydero.remot.R;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.ErrorUtils;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.MigrationHelper;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

public class FragmentImportServerButton extends BaseFragment {


    FunctionAdapter adapter;
    ListView listFunctions;
    private TextWatcher textWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_list_remotes, null);

        onCreate();
        return root;
    }

    /**
     * Command items grouped under their names; in this code only the key set feeds the list.
     */
    HashMap<String, ArrayList<Item>> funcList = new HashMap<String, ArrayList<Item>>();


    /**
     * Tells Jackson to parse the reply into a map from command name to a list of RemoteFunction.
     */
    TypeReference<HashMap<String, ArrayList<RemoteFunction>>> typeRef = new TypeReference<HashMap<String, ArrayList<RemoteFunction>>>() {};


    /**
     * rawData holds every name sorted; filteredData holds the rows currently shown, in the order
     * the list displays them.
     */
    private ArrayList<String> rawData = new ArrayList<>();
    private ArrayList<String> filteredData = new ArrayList<>();


    int rptCount = 1;
    /**
     * Must run after root is inflated, because every findViewById here searches root; the host
     * activity must be an ImportServerButton, or the casts below throw.
     */
    protected void onCreate( ) {

        ((MaterialButton)findViewById(R.id.addButton)).setVisibility(View.GONE);

        listFunctions = (ListView) findViewById(R.id.listRemotes);
        listFunctions.setVisibility(View.VISIBLE);
        listFunctions.setSelector(R.drawable.transparent_x);
        listFunctions.setDivider(null);

        listFunctions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ImportServerButton activity = (ImportServerButton)getActivity();

                // The position is resolved against filteredData, which has the same contents and
                // order as the adapter's list both after setData and after filterData.
                activity.proceedToTesting(getIntent().getStringExtra("id"), filteredData.get(position));

            }
        });


        retrieveFunctions(getIntent().getStringExtra("id"));



        // Refilters on every change to the search text, using its full current value.
        textWatcher = new TextWatcher() {
                    @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                        filterData(""+s);
            }

                    @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

                    @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        ((ImportServerButton)getActivity()).actionBarEditName.addTextChangedListener(textWatcher);

        ((ImportServerButton)getActivity()).enableEditActionWithSearch();

        ((ImportServerButton)getActivity()).actionBarEditName.setText("");


        ((ImportServerButton) getActivity()).actionBarEditName.setHint(R.string.please_type_command);


        ((BaseActivity)getActivity()).showKeyboard();
    }

    /**
     * Shows the loading indicator and requests the commands for the given id; the callback either
     * reports the error in a popup or passes the converted map to setData.
     */
    public void retrieveFunctions(String id) {

        getContext().showLoading();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", id);


        ApiConnect.retrieveAndParse(Globals.FIND_BUTTON, params,typeRef , new ApiCallback<HashMap<String, ArrayList<RemoteFunction>>>() {
            @Override
            public void onError(final GeneralException ex) {
                showPopupMessage(ErrorUtils.retrieveMessageFromErr(ex),getString(R.string.err_title_err), null);
            }

            @Override
            public void onSuccess(final HashMap<String, ArrayList<RemoteFunction>> entity) {
                HashMap<String, ArrayList<Item>> data = new HashMap<String, ArrayList<Item>>();

                // Keeps every key, even one with an empty list, and converts each RemoteFunction
                // into an Item with an empty second argument.
                for (String key:entity.keySet()) {
                    ArrayList<RemoteFunction> it = entity.get(key);
                    ArrayList<Item> tmpIt = new ArrayList<>();
                    data.put(key,tmpIt);
                    for (RemoteFunction t:it) {
                        tmpIt.add(MigrationHelper.itemFromRemoteFunction(t,""));
                    }

                }

                setData(data);
            }
        });


    }

    /**
     * Replaces the full data set and resets any filter, so the whole sorted list is shown again.
     */
    public void setData(HashMap<String, ArrayList<Item>> entity) {

        funcList = entity;

        Set<String> keys = funcList.keySet();

        rawData.clear();
        rawData.addAll(keys);
        Collections.sort(rawData);

        filteredData.clear();
        filteredData.addAll(rawData);

        // The reply may arrive after the fragment has left its activity; in that case the lists
        // are updated but no views or dialogs are touched.
        if (getActivity()!=null) {
            FunctionAdapter adapter = new FunctionAdapter(rawData);
            listFunctions.setAdapter(adapter);
            getContext().dismissLoading();

            // An empty reply leaves nothing to choose, so the popup's OK button closes the
            // activity.
            if (rawData.size()==0) {
                showPopupMessage(getString(R.string.no_compatible_server_cmds), getString(R.string.error), new ConfirmPopupInterface() {
                    @Override
                    public void ok() {
                        getActivity().finish();
                    }
                });
            }
        }
    }



    /**
     * Orders matches by quality: names starting with the filter come first, then names containing
     * it elsewhere, each group in rawData order. With rawData ["Power", "Up", "Volume Up"] and
     * filter "UP", the result is ["Up", "Volume Up"]; an empty filter matches every name in its
     * original order.
     */
    public void filterData(String filter)
    {
        String s = filter.toLowerCase();
        filteredData = new ArrayList<>();

        for (String br:rawData)  {
            if (br.toLowerCase().startsWith(s)) {
                filteredData.add(br);
            }
        }
        for (String br:rawData)  {
            // Skips names already added by the prefix pass, so no name appears twice.
            if (!filteredData.contains(br)) {
                if (br.toLowerCase().contains(s)) {
                    filteredData.add(br);
                }
            }
        }

        // A new adapter is built instead of updating the old one, so its section cache is rebuilt
        // for the filtered list.
        FunctionAdapter adapter = new FunctionAdapter(filteredData);
        listFunctions.setAdapter(adapter);
        getContext().dismissLoading();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Renders command names as list rows and gives the ListView alphabetical sections for fast
     * scrolling; it keeps a reference to the list it is given, not a copy.
     */
    public class FunctionAdapter extends ArrayAdapter<String> implements SectionIndexer {
        ArrayList<String> functions= new ArrayList<String>();
        IconImageGetter iconGetter = null;

        public FunctionAdapter(ArrayList<String> fcts) {
            super(getActivity(), R.layout.device_row, fcts);
            functions=fcts;
        }

        /**
         * Treats the name as HTML, with IconImageGetter supplying images for img tags; the getter
         * is fetched on first use and then reused.
         */
        void setTextPerButton(TextView b, String fct) {

            if (iconGetter == null) {
                iconGetter = IconImageGetter.get();
            }
            b.setText(Html.fromHtml(fct, iconGetter,null));
        }

        /**
         * Reuses convertView through the RowHolder tag when given one; new rows get the fixed row
         * height, the icon glyph and the regular font.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            RowHolder sqView;
            if (rowView == null) {

                rowView = getActivity().getLayoutInflater().inflate(R.layout.device_row, null);
                float rowHeight = getResources().getDimension(R.dimen.row);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)rowHeight);
                rowView.setLayoutParams(lp);

                sqView = new RowHolder();
                sqView.icon = (TextView) rowView.findViewById(R.id.eye);
                sqView.icon.setVisibility(View.VISIBLE);
                AppIcons.setIcon(sqView.icon, "\uf119");

                sqView.title = (TextView) rowView.findViewById(R.id.title);

                sqView.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_row_size));
                sqView.title.setTypeface(BaseActivity.FONT_REGULAR);

                rowView.setTag(sqView);
            } else {
                sqView = (RowHolder) rowView.getTag();
            }

            String currString = functions.get(position);
            setTextPerButton(sqView.title, currString);

            return rowView;

        }

        /**
         * Returns the first row whose upper-cased name starts with the section letter; with
         * sections ["M", "P"] and rows ["Mute", "Power"], index 1 gives 1. An out-of-range index
         * lands in the catch and gives 0, as does a letter that no row matches.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            try {
                String sec = getSections()[sectionIndex].toString();
                for (int i = 0; i < functions.size(); i++) {
                    if (functions.get(i).toUpperCase().startsWith(sec)) {
                        return i;
                    }
                }
            } catch (Exception ex) {

            }
            return 0;
        }

        /**
         * Looks up the upper-cased first letter among the sections; an empty or null name, or a
         * letter that is not found, maps to section 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            String device = functions.get(position);

            if (device == null || device.length() <= 0)
                return 0;

            String s = device.substring(0, 1).toUpperCase();
            for (int i = 0; i < getSections().length; i++) {
                if (s.equals(getSections()[i]))
                    return i;
            }
            return 0;
        }

        /**
         * Cached on the first getSections call and never rebuilt, which holds because each filter
         * creates a new adapter.
         */
        ArrayList<String> sections = null;

        @Override
        public Object[] getSections() {
            // Collects each distinct upper-cased first letter once, skips null or empty names and
            // sorts the letters, so ["pause", "Mute", "Power"] gives ["M", "P"].
            if (sections == null) {
                sections = new ArrayList<String>();
                for (String brand : functions) {
                    if ((brand == null) || (brand.length() <= 0))
                        continue;
                    String s = brand.substring(0, 1).toUpperCase();
                    if (!sections.contains(s)) {
                        sections.add(s);
                    }
                }
                Collections.sort(sections);
            }


            return sections.toArray();
        }

        protected class RowHolder {

            protected TextView icon;
            protected TextView title;
        }
    }

    /**
     * Empty bodies meet BaseFragment's abstract contract; back presses and activity results are
     * not handled here.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


}
