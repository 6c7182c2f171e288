/*
 * Shows a list of Item functions as rows with a title, an icon button, a checkbox and a seek bar,
 * and lets the user pick functions and set slider values. The Item list is shared with
 * ArrayAdapter, and each row stores its selection in the Item's just_imported flag. A row tap
 * toggles that flag and reports it to the OnSelectItem callback in single-choice mode. It opens a
 * track browser for playlist features and a percentage popup for slider keys, while the icon runs
 * the function through the callback. Setting isFromRemoteActivity to true turns off the slider and
 * playlist handling.
 */
package com.cydero.remot.model;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.FunctionsListActivity;
import com.cydero.remot.Logger;
import com.cydero.remot.R;
import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.SeekBarPlus;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.uiwifi.FragmentBrowseWifiFolder;
import com.cydero.remot.uiwifi.TrackPickedListener;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;

import java.util.ArrayList;

public class FunctionAdapter extends ArrayAdapter<Item> {
    /**
     * This is the same list given to super, so inserting into it (as handleTrackInfo does) changes
     * what the adapter shows once it is notified.
     */
    ArrayList<Item> functions=new ArrayList<Item>();
    Activity context;
    /**
     * When true, new rows show their checkbox and a tap does not call importItem. It is read when
     * a row is first inflated and again on each tap.
     */
    boolean chooseMultiple=false;

    public boolean isChooseMultiple() {
        return chooseMultiple;
    }

    public void setChooseMultiple(boolean chooseMultiple) {
    	Logger.d("FUNCTION ADAPTER chooseMultiple " + chooseMultiple);
        this.chooseMultiple = chooseMultiple;
    }

    /**
     * When false, slider keys show their percentage and open a value popup, checkbox visibility
     * follows the key type, and playlist features open a track browser.
     */
    public boolean isFromRemoteActivity=false;
    /**
     * Optional; when it is null, taps only toggle the selection and the icon does nothing.
     */
    FunctionsListActivity.OnSelectItem onItemSelected;

    public FunctionAdapter(Activity ctx, ArrayList<Item> fcts) {
        super(ctx, R.layout.device_row, fcts);
        this.functions=fcts;
        this.context=ctx;
    }

    public FunctionAdapter(Activity ctx, ArrayList<Item> fcts, FunctionsListActivity.OnSelectItem itemPressed) {
        super(ctx, R.layout.device_row, fcts);
        this.functions=fcts;
        this.context=ctx;
        this.onItemSelected=itemPressed;
    }

    void setTextPerButton(TextView b, String fct) {
        // The placeholder name "fct_fake" is shown as "+", and the HTML is rendered with
        // IconImageGetter supplying inline images.
        b.setText(Html.fromHtml(fct.equals("fct_fake")?"+":fct, IconImageGetter.get(), null));
    }

    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;
        DeviceView sqView;

        // Styling, the background touch listeners and the checkbox visibility from chooseMultiple
        // are set only when a row is inflated; recycled rows keep them.
        if (rowView== null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView= inflater.inflate(R.layout.remote_function_row, null); 
            context.getResources().getDimension(R.dimen.settings_list_row);

            sqView=new FunctionAdapter.DeviceView();
            sqView.title=(TextView)rowView.findViewById(R.id.title);
            sqView.icon = (TextView) rowView.findViewById(R.id.eye);
            sqView.icon.setVisibility(View.VISIBLE);
            AppIcons.setIcon(sqView.icon, "\uf14d");
            sqView.icon.setRotation(270);
            sqView.icon.setTextSize(18);
            sqView.seekBar = (SeekBarPlus) rowView.findViewById(R.id.seekbar);
            // The range is 0 to 100, so progress reads directly as a percentage.
            sqView.seekBar.setMax(100);

            MaterialDrawable iconBg = new MaterialDrawable(getContext(), "rt");
            iconBg.setTheme(ApplicationContext.getApplicationTheme());
            sqView.icon.setBackgroundDrawable(iconBg);
			sqView.icon.setOnTouchListener(iconBg.buildTouchListener());

			sqView.title.setTypeface(BaseActivity.FONT_MEDIUM);
			sqView.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_small_size));

            sqView.selectCheck=(CheckBox) rowView.findViewById(R.id.check);
            if(isChooseMultiple())
                sqView.selectCheck.setVisibility(View.VISIBLE);
            else sqView.selectCheck.setVisibility(View.GONE);

            MaterialDrawable rowBg = new MaterialDrawable(getContext(), "rt");
            rowBg.setTheme(ApplicationContext.getApplicationTheme());
            rowView.setBackgroundDrawable(rowBg);
			rowView.setOnTouchListener(rowBg.buildTouchListener());

            rowView.setTag(sqView);
        }
        else
            sqView=(FunctionAdapter.DeviceView)rowView.getTag();

        final Item item = functions.get(position);

        // Outside the remote screen, a slider row hides its checkbox while other rows show it,
        // overriding the chooseMultiple setting made at inflation.
        if (!isFromRemoteActivity) {
            if (item.getWifiExtraKey()!=null && item.getWifiExtraKey().getType() == WifiExtraKey.Type.SLIDER) {
                sqView.selectCheck.setVisibility(View.GONE);
            } else {
                sqView.selectCheck.setVisibility(View.VISIBLE);
            }
        }

        String currString = item.getFunction();
        if(currString.startsWith("<")) currString = item.getOriginal_function_name();

        if (!isFromRemoteActivity && item.getWifiExtraKey()!=null && item.getWifiExtraKey().getType() == WifiExtraKey.Type.SLIDER) {
            // Integer percentage of value over maxValue, where Math.max keeps a zero maximum from
            // dividing by zero. Value 30 of 60 gives 50, so the title becomes "50% Volume"; a
            // maximum of 0 divides by 1 instead.
            int proc = (item.getWifiExtraKey().getValue() * 100) / Math.max(1, item.getWifiExtraKey().getMaxValue());
            currString = proc + "% " + currString;
        }
        setTextPerButton(sqView.title, currString);
        // Replaces the text just set: it is uppercased, "BUTTON1" is shown as "OK", "<BR>" becomes
        // a space, and it is rendered without the image getter.
        sqView.title.setText(Html.fromHtml(currString.toUpperCase().replace("BUTTON1", "OK").replace("<BR>", " ")));

        // The checkbox mirrors the Item's just_imported flag, which holds the selection across row
        // recycling.
        sqView.selectCheck.setChecked(functions.get(position).isJust_imported());
        // Listeners are rebound on every call so that a recycled row acts on the position it now
        // shows.
        sqView.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemSelected!= null)
                    onItemSelected.excuteCommand(position);
            }
        });
        
        rowView.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {

        		Log.d("TAP", functions.size() + " ");
        		// v is the row itself, so its tag is the holder created at inflation.
        		DeviceView sqView=(FunctionAdapter.DeviceView)v.getTag();
        		sqView.selectCheck.setChecked(!sqView.selectCheck.isChecked());
        		functions.get(position).setJust_imported(sqView.selectCheck.isChecked());
        		// In single-choice mode the item is marked selected whatever the checkbox now
        		// shows, and it is passed to importItem at once.
        		if(isChooseMultiple()==false) {
        		    if(onItemSelected !=null) {
                        Log.d("TAP", functions.get(position).getOriginal_function_name());
                        functions.get(position).setJust_imported(true);
                        onItemSelected.importItem(true, position);
                    }
                }
                // A tap that checks a playlist feature opens the browser instead of selecting it,
                // so the check and the flag are cleared again. In single-choice mode importItem
                // has already been called by this point.
                if (!sqView.selectCheck.isChecked()) {
                    // Do nothing
                } else {
                    Item fct = functions.get(position);
                    boolean handled = handleTrackInfo(sqView, fct);
                    if (handled) {
                        sqView.selectCheck.setChecked(false);
                        functions.get(position).setJust_imported(false);
                    }
                }
        		
        		// The popup opens on every tap of a slider row outside the remote screen, whether
        		// that tap checked or unchecked it.
        		if (!isFromRemoteActivity && item.getWifiExtraKey()!=null && item.getWifiExtraKey().getType() == WifiExtraKey.Type.SLIDER) {
        		    showSliderPopup(item, sqView);
                }
        	}
        });

		return rowView;
	}

    /**
     * Returns true only when it opened a playlist browser. That needs isFromRemoteActivity to be
     * false and code1 to name GET_CURRENT_PLAYLIST or GET_ALL_PLAYLISTS. code1 must be non-null
     * and the adapter's context must be a BaseActivity.
     */
    private boolean handleTrackInfo(final DeviceView sqView, final Item fct) {
        boolean handled = false;
        if (!isFromRemoteActivity && (fct.getCode1().equals(WifiFeature.GET_CURRENT_PLAYLIST.name())
                || fct.getCode1().equals(WifiFeature.GET_ALL_PLAYLISTS.name()))) {
            // The browser is added into R.id.fragmentContainer and pushed onto the back stack
            // under "get_playlists", so Back returns to this list.
            FragmentManager fragmentManager = ((BaseActivity) getContext()).getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            FragmentBrowseWifiFolder fragment = new FragmentBrowseWifiFolder();
            // Type 2 lists all playlists; otherwise the fragment keeps its default type.
            if (fct.getCode1().equals(WifiFeature.GET_ALL_PLAYLISTS.name()))
                fragment.setType(2);
            fragment.setSelectOnly(new TrackPickedListener() {
                @Override
                public void onTrackPicked(TrackInfo info) {
                    // A picked track becomes a new selected Item: a clone whose code1 is
                    // PLAY_SPECIFIC_TRACK and whose code2 holds the track's JSON, leaving the
                    // source row unchanged.
                    Item clone = fct.clone();
                    clone.setCode1(WifiFeature.PLAY_SPECIFIC_TRACK.name());
                    clone.setCode2(info.toJson());
                    clone.setJust_imported(true);
                    // The title prefers artist - track, then album - track, then track, album or
                    // artist alone; with none set, the clone keeps the source's function name. For
                    // example, artist "A" with no track and album "B" gives "B".
                    if (info.getArtist()!=null && info.getTrack()!=null)
                        clone.setFunction(info.getArtist() + " - " + info.getTrack());
                    else if (info.getAlbum()!=null && info.getTrack()!=null)
                        clone.setFunction(info.getAlbum() + " - " + info.getTrack());
                    else if (info.getTrack()!=null)
                        clone.setFunction(info.getTrack());
                    else if (info.getAlbum()!=null)
                        clone.setFunction(info.getAlbum());
                    else if (info.getArtist()!=null)
                        clone.setFunction(info.getArtist());
                    // Inserted at the top, which shifts every existing row down by one position.
                    functions.add(0, clone);
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();
                }
            });

            fragment.setWifiRemote(fct.getParentRemote().getWifi_remote());
            fragmentTransaction.add(R.id.fragmentContainer, fragment).addToBackStack("get_playlists");
            fragmentTransaction.commit();
            handled = true;
        }
        return handled;
    }

    private void handleSeeker(final DeviceView sqView, final Item item) {
        if (!isFromRemoteActivity) {
            if (item.getWifiExtraKey()!=null && item.getWifiExtraKey().getType() == WifiExtraKey.Type.SLIDER) {
                sqView.seekBar.setVisibility(View.VISIBLE);
                sqView.seekBar.setProgress((int) item.getWifiExtraKey().getValuePercentage());
                sqView.seekBar.setTag(item);
                sqView.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            Item item = (Item) seekBar.getTag();
                            item.getWifiExtraKey().setValuePercentage(progress);
                            item.setCode1(item.getWifiExtraKey().toSerializedString());
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else {
                sqView.selectCheck.setVisibility(View.VISIBLE);
                sqView.seekBar.setVisibility(View.GONE);
            }
        } else {
            sqView.selectCheck.setVisibility(View.VISIBLE);
            sqView.seekBar.setVisibility(View.GONE);
        }
    }

    private void showSliderPopup(final Item item, final DeviceView rowView) {
        // The same integer percentage as in getView, so value 3 of a maximum of 10 gives 30.
        final int proc = (item.getWifiExtraKey().getValue() * 100) / Math.max(1, item.getWifiExtraKey().getMaxValue());

        LayoutInflater inflater =LayoutInflater.from(context);
        View infoPopupLayout=inflater.inflate(R.layout.popup_macro_delay,null);
        final TextView delay=(TextView) infoPopupLayout.findViewById(R.id.delay);
        delay.setTypeface(BaseActivity.FONT_CONDENSED);
        delay.setText(proc + "%");
        infoPopupLayout.findViewById(R.id.delaySliderContainer).setVisibility(View.VISIBLE);
        SeekBar seeker=(SeekBar) infoPopupLayout.findViewById(R.id.seeker);
        seeker.setMax(100);
        seeker.setVisibility(View.VISIBLE);
        // Set before the setProgress(proc) call below. That call is not from the user, so it only
        // positions the bar and leaves the Item unchanged.
        seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    // Each user move writes the new percentage into the key and re-serializes the
                    // key into code1 right away.
                    item.getWifiExtraKey().setValuePercentage(progress);
                    item.setCode1(item.getWifiExtraKey().toSerializedString());

                    delay.setText(progress + "%");
                    // Keeps the text after the first "%", which relies on the "NN% " prefix that
                    // getView adds; at progress 70, "50% VOLUME" becomes "70% VOLUME".
                    final String currTitle = rowView.title.getText().toString().split("%")[1];
                    rowView.title.setText(progress + "%" + currTitle);
                    // Shows and checks the row's box, so the adjusted row appears selected.
                    rowView.selectCheck.setVisibility(View.VISIBLE);
                    rowView.selectCheck.setChecked(true);
                }
            }
        });

        seeker.setProgress(proc);

        final String message = context.getString(R.string.choose_wifi_specific_value_message);

        final PopupBuilder popup=new PopupBuilder(context, PopupBuilder.TYPE.OK_CANCEL);
        popup.setMessage(message).setTitle(context.getString(R.string.err_title_info));
        popup.setOKLeftButton(context.getString(R.string.ok)).setCancelRightButton(context.getString(R.string.cancel));
        popup.setCustomContent(infoPopupLayout);
        // Both buttons only hide the popup. Changes made while dragging are already stored in the
        // Item, so Cancel does not undo them.
        popup.setListner(new IDialogComm(){

            @Override
            public boolean ok() {
                popup.hide();
                return true;
            }

            @Override
            public boolean cancel() {
                popup.hide();
                return true;
            }

        });
        popup.display();
    }

	/**
	 * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	protected static class DeviceView {
		protected TextView title;
        protected TextView icon;
        protected CheckBox selectCheck;
        protected SeekBarPlus seekBar;
	}

}
