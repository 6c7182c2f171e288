/*
 * Shows a searchable list of brands for one category inside the Search activity, and filters it as
 * the user types in that activity's action-bar text field. The host calls setType and setBrands.
 * The list is built once both a context and brands exist, checked from setBrands and from
 * onViewCreated. buildUi attaches a TextWatcher that runs filterBrands on each change, which
 * rebuilds filteredBrands and sets a new adapter. A tap either opens wifi device discovery or
 * hands the brand and its category back to Search.
 */
package com.cydero.remot.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.DiscoverWifiDevice;
import com.cydero.remot.R;
import com.cydero.remot.Search;
import com.cydero.remot.model.CategorizedBrand;
import com.cydero.remot.model.ListBrandsAdapter;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.List;

public class FragmentListSearchBrands extends  BaseFragment{

    /**
     * Full brand list for the current category; a null passed to setBrands keeps the previous one.
     */
    private ArrayList<CategorizedBrand> brands;

    /**
     * The list currently shown; click positions index into it, so it is replaced together with the
     * adapter.
     */
    private ArrayList<CategorizedBrand> filteredBrands;

    private ListView list;

    private View root ;

    private String category;

    ListBrandsAdapter adapter;

    TextWatcher textWatcher;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflated without a parent; root is kept because findViewById below searches only inside
        // it.
        root = inflater.inflate(R.layout.fragment_search_brands, null);
        list = (ListView) findViewById(R.id.list);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buildUi();
    }

    @Override
    public void onDestroy() {
        ((Search)getActivity()).actionBarEditName.removeTextChangedListener(textWatcher);
        super.onDestroy();
    }

    private void buildUi(){
        // Does nothing until both a context and brands exist, so whichever of setBrands and
        // onViewCreated runs later builds the list.
        if(getContext()!=null && brands !=null) {
            adapter = new ListBrandsAdapter(getContext(), filteredBrands, ListBrandsAdapter.ADAPTERS.ADAPTER_SIMPLE_BIG);
            list.setAdapter(adapter);


            list.setDivider(null);
            adapter.setCategory(category);
            list.setSelector(R.drawable.transparent_x);
            ((BaseActivity)getActivity()).showKeyboard();
            textWatcher =  new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                     filterBrands(""+s);

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {

                }
            } ;

            ((Search)getActivity()).actionBarEditName.addTextChangedListener(textWatcher);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    String brand = filteredBrands.get(position).brand;


                // Categories beginning with "wifi", ignoring case and surrounding spaces, go to
                // discovery; the brand's display text is mapped back to a RemoteType and passed by
                // name under "type".
                if(category.toLowerCase().trim().startsWith("wifi")){

                    RemoteType rt = RemoteType.findByNiceFormat(brand);
                    Intent i = new Intent(getContext(),DiscoverWifiDevice.class);
                   i.putExtra("type",rt.name());
                    startActivity(i);

                }else {
                    // Uses the item's own category, not the fragment's, because filterBrands can
                    // add brands from other categories.
                    Search searchAct = (Search) getContext();
                    searchAct.setSelectedCategory(filteredBrands.get(position).category);
                    searchAct.setFragmentModels(brand);
                }

                }
            });
        }
    }

    /**
     * Puts prefix matches first, then substring matches. For example, with brands Sony, Yaso and
     * Philips and filter "so", Sony comes first, Yaso second, and Philips is dropped.
     */
    public void filterBrands(String filter){
        Debug.d("FILTER BRANDS");
        String s = filter.toLowerCase();
        filteredBrands = new ArrayList<CategorizedBrand>();

       for(CategorizedBrand catBr : brands){
            String br  = catBr.brand;
            if(br.toLowerCase().startsWith(s)){
                filteredBrands.add(catBr);
            }
        }
        for(CategorizedBrand catBr : brands){
            String br  = catBr.brand;
            // Skips items already added by the prefix pass.
            if(!filteredBrands.contains(catBr) && br.toLowerCase().contains(s)){
                filteredBrands.add(catBr);
            }
        }
        //allow user to search globally brand from other categories for non-wifi categories only

        if(!category.toLowerCase().contains("wifi")) {

            // Adds substring matches from every other data-store category except those containing
            // "wifi", comparing names trimmed and lowercased; these entries are appended last and
            // carry their own category.
            for (String cat : ((Search) getActivity()).getDataStore().keySet()) {

                if (!cat.trim().toLowerCase().equals(category.toLowerCase().trim()) && !cat.trim().toLowerCase().contains("wifi")) {
                    for (String brand : ((Search) getActivity()).getDataStore().get(cat)) {
                        if (brand.toLowerCase().contains(s)) {
                            CategorizedBrand ct = new CategorizedBrand();
                            ct.brand = brand;
                            ct.category = cat;
                            filteredBrands.add(ct);
                        }
                    }
                }
            }
        }

        // Uses the small ADAPTER_SIMPLE style with categories shown, so typing switches from the
        // big style set in buildUi; this local variable leaves the adapter field unchanged.
        ListBrandsAdapter adapter = new ListBrandsAdapter(getContext(),filteredBrands,ListBrandsAdapter.ADAPTERS.ADAPTER_SIMPLE);
        adapter.setCategory(category);
        adapter.shouldShowCategoy(true);
        list.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    public void setBrands(
             ArrayList<CategorizedBrand> brands)
    {
        // filteredBrands restarts as a full copy of brands, so the list is unfiltered until the
        // next text change.
        filteredBrands = new ArrayList<CategorizedBrand>();
        if(brands!=null){
        this.brands = brands;}
        if(this.brands!=null){
        filteredBrands.addAll(this.brands);}

        buildUi();
    }

    /**
     * Any exception, such as when no Search activity is attached, is ignored.
     */
    public void removeWatchListener(){
       try {
           ((Search) getActivity()).actionBarEditName.removeTextChangedListener(textWatcher);
       }catch (Exception e){};
    }

    @Override
    public View findViewById(int id) {
        return root.findViewById(id);
    }

    @Override
    public void onBackPressed() {
        ((BaseActivity)getActivity()).hideKeyboard();
        // Returns Search to its category view; failures there are ignored.
        Search searchAct = (Search) getActivity();
        if(searchAct!=null)
        try{
            searchAct.setFragmentCategories();
        }catch (Exception e){};
    }

    /**
     * Sets category, which the click handler and filterBrands both read, so it must be set before
     * either runs.
     */
    public void setType(String type){
        this.category = type;
    }
}
