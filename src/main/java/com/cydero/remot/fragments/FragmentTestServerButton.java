/*
 * Fetches the functions a server-side remote offers for one button name and lists them with test
 * and save buttons. onCreateView inflates the list layout and calls onCreate, which reads the "id"
 * and "fname" intent extras and passes them to retrieveFunctions. The response is parsed into
 * RemoteFunction objects, converted to Item objects tagged with the "blaster" extra, and shown by
 * setData through FunctionAdapter. Each row's buttons delegate to the hosting activity, which is
 * cast to ImportServerButton.
 */
package com.cydero.remot.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.ImportServerButton;
import com.cydero.remot.R;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.ErrorUtils;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.MigrationHelper;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

public class FragmentTestServerButton extends BaseFragment
{
	ListView listFunctions;
	FunctionAdapter adapter;
	ArrayList<Item> funcList = new ArrayList<Item>();
	/**
	 * The Jackson TypeReference keeps the generic element type, so the response is parsed as a
	 * list of RemoteFunction rather than raw maps.
	 */
	TypeReference<ArrayList<RemoteFunction>> typeRef = new TypeReference<ArrayList<RemoteFunction>>() {};
	int rptCount = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_list_remotes, null);
        onCreate();
        return root;
    }

	protected void onCreate()
	{
		listFunctions = (ListView) findViewById(R.id.listRemotes);
		listFunctions.setVisibility(View.VISIBLE);
		listFunctions.setDivider(null);
		// Tapping a row does nothing by itself; only the test and save buttons in the row act.
		listFunctions.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
            {
            }
        });
        retrieveFunctions(
            getIntent().getStringExtra("id"),
            getIntent().getStringExtra("fname")
        );
	}

	public void retrieveFunctions(String remoteId, String fname)
	{
        // The loading indicator is dismissed in setData on success, and in onError on failure.
        getContext().showLoading();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", remoteId);
        params.put("fname", fname);

        // On failure the text from ErrorUtils.retrieveMessageFromErr is shown in a popup and the
        // list keeps its previous contents.
        ApiConnect.retrieveAndParse(Globals.EXPAND_FOUND_BUTTON, params, typeRef, new ApiCallback<ArrayList<RemoteFunction>>()
        {
            public void onError(GeneralException ex)
            {
                // Dismissing is wrapped in a try so that a failure there does not stop the error
                // popup.
                try { getContext().dismissLoading(); } catch (Exception e) { }
                showPopupMessage(ErrorUtils.retrieveMessageFromErr(ex), getString(R.string.err_title_err), null);
            }
            public void onSuccess(ArrayList<RemoteFunction> entity)
            {
                // The blaster id comes from the hosting activity's "blaster" extra; if that extra
                // is absent, every item gets null.
                String irBlaster = getActivity().getIntent().getStringExtra("blaster");

                // convert to Item
                ArrayList<Item> items = new ArrayList<Item>();
                for (RemoteFunction itm : entity)
                {
                    Item fct = MigrationHelper.itemFromRemoteFunction(itm, "");
                    items.add(fct);
                    fct.setIr_blaster_id(irBlaster);
                }
                setData(items);
            }
        });
	}

	/**
	 * Replaces the shown list with a new adapter over the given list, which the adapter keeps by
	 * reference; an empty list yields an empty view.
	 */
	public void setData(ArrayList<Item> entity)
	{
        try { getContext().dismissLoading(); } catch (Exception e) { }

        funcList = entity;
		adapter = new FunctionAdapter(funcList);
		listFunctions.setAdapter(adapter);
	}


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Uses RowHolder so recycled rows skip repeated findViewById lookups.
     */
    public class FunctionAdapter extends ArrayAdapter<Item>
	{
		ArrayList<Item> functions = new ArrayList<Item>();
		IconImageGetter iconGetter = null;
		
		public FunctionAdapter(ArrayList<Item> fcts)
		{
			super(getActivity(), R.layout.server_function_row, fcts);
			functions = fcts;
		}
		
		/**
		 * Renders the text as HTML. Image tags are resolved by an IconImageGetter, which is
		 * fetched on first use and then kept for the adapter's lifetime.
		 */
		void setTextPerButton(TextView b, String fct)
		{
			if (iconGetter == null)
				iconGetter = IconImageGetter.get();
		    b.setText(Html.fromHtml(fct, iconGetter, null));
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            RowHolder sqView;

            // New rows get a fixed height from R.dimen.row_double, themed buttons and a RowHolder
            // stored in their tag; recycled rows reuse that holder.
            if(rowView == null)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(R.layout.server_function_row, null);

                // set height of row
                float rowHeight = getActivity().getResources().getDimension(R.dimen.row_double);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)rowHeight);
                rowView.setLayoutParams(lp);

                sqView = new RowHolder();
                sqView.title = (TextView)rowView.findViewById(R.id.title);
                sqView.subtitle = (TextView)rowView.findViewById(R.id.subtitle);
                sqView.save = (MaterialButton)rowView.findViewById(R.id.save);
                sqView.test = (MaterialButton)rowView.findViewById(R.id.test);

                sqView.save.setBackgroundColor(ApplicationContext.getApplicationExecGreen().getButtonBgColor());
                AppIcons.setIcon(sqView.save, "\uf107");

                sqView.test.setBackgroundColor(ApplicationContext.getApplicationExeColorTheme().getButtonBgColor());
                AppIcons.setIcon(sqView.test, "\uf14d");
                sqView.test.setRotation(270);

                sqView.title.setTypeface(BaseActivity.FONT_MEDIUM);
                sqView.subtitle.setTypeface(BaseActivity.FONT_LIGHT);
                
                rowView.setTag(sqView);
            }
            else
            {
                sqView = (RowHolder) rowView.getTag();
            }

            final Item fct = functions.get(position);

            setTextPerButton(sqView.title, fct.getFunction());
            setTextPerButton(sqView.subtitle, fct.getParent_remote_name());

            // Buttons are re-enabled and click listeners re-attached on every bind, so a recycled
            // row always acts on the item at its current position. Both listeners cast the host to
            // ImportServerButton, so any other host activity throws ClassCastException on click.
            sqView.test.setEnabled(true);
            sqView.save.setEnabled(true);

			rowView.findViewById(R.id.test).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
                    ImportServerButton act = (ImportServerButton) getActivity();
                    act.sendCode(fct);
				}
			});

			rowView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
                    ImportServerButton act = (ImportServerButton) getActivity();
                    act.saveCode(fct);
				}
			});

            return rowView;
        }

        protected class RowHolder
        {
            protected TextView title;
            protected TextView subtitle;
            protected MaterialButton save;
            protected MaterialButton test;
        }

    }



	@Override
	public void onBackPressed() { }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }

}
