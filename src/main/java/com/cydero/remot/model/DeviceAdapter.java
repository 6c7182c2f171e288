/*
 * Adapts a list of strings to rows that show an uppercased title and an optional eye icon, and
 * supplies first-letter sections for fast scrolling. The list passed in is shared with
 * ArrayAdapter, so add, getItem and getCount all act on the same data. The mode given at
 * construction, compared against TYPE, BRAND and MODEL, decides which leading rows are styled as
 * headers. In "my remotes" mode under ListRemotes, each eye icon shows that activity's visibility
 * state for its position and toggles it.
 */
package com.cydero.remot.model;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cydero.remot.BaseActivity;
import com.cydero.remot.ListRemotes;
import com.cydero.remot.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DeviceAdapter extends ArrayAdapter implements SectionIndexer
{    
	private final BaseActivity activity;
	private final List<String> devices;    
	/**
	 * Mode codes compared against deviceORType; the constructor's sel must match one of them for
	 * header styling to apply.
	 */
	int TYPE = 0, BRAND = 1, MODEL = 2;
	int deviceORType;
	private boolean myRemotes = false;
	
	public int getCount() {
		return this.devices.size(); 
	}
	
	@Override
	public void addAll(Collection collection) {
		// Routes each element through add, so each one lands in the shared list and triggers
		// ArrayAdapter's change handling one at a time.
		for (Object o : collection) add(o);
	}
	
	public boolean isMyRemotes() {
		return myRemotes;
	}

	public void setMyRemotes(boolean myRemotes) {
		this.myRemotes = myRemotes;
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

    public DeviceAdapter(BaseActivity activity, List<String> objects, int sel)
    {
        super(activity, R.layout.device_row, objects);
        this.activity = activity;
        devices = objects;
        deviceORType = sel;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        DeviceView sqView;

        if (rowView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.device_row, null);
            sqView = new DeviceView();
            sqView.title = (TextView)rowView.findViewById(R.id.title);
            sqView.eye=(ImageView) rowView.findViewById(R.id.eye);
            rowView.setTag(sqView);
        }
        else
        {
        	sqView = (DeviceView)rowView.getTag();
        }
        
        final TextView tv1 = (TextView)sqView.title;
    	// A null entry is shown as an empty title instead of failing on toUpperCase.
    	final String currString = devices.get(position)!=null?devices.get(position):"";
    	tv1.setText(currString.toUpperCase());

	    // Every branch sets the background, typeface and size, because a recycled row may still
	    // carry header styling. BRAND mode styles row 0 as a header; MODEL mode styles rows 0 and
	    // 1.
	    if ( deviceORType == BRAND && position == 0 ) {
			rowView.setBackgroundColor(Color.rgb(10, 10, 10));
			tv1.setTypeface(activity.tf_bold);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		else if ( deviceORType == MODEL && (position == 0 || position == 1) ) {
			rowView.setBackgroundColor(Color.rgb(10, 10, 10));
			tv1.setTypeface(activity.tf_bold);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		else {
			rowView.setBackgroundColor(Color.TRANSPARENT);
			tv1.setTypeface(activity.tf);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		// Greys the title only on the last row when its text contains "other" in any case, for
		// example "Other brands" at the end of the list; every other row is reset to white.
		if(devices.size() > 0 && position == devices.size() - 1 && (deviceORType == BRAND || deviceORType == MODEL || deviceORType == TYPE) && devices.get(position).toLowerCase().trim().contains("other"))
			tv1.setTextColor(Color.parseColor("#848789"));
			else tv1.setTextColor(Color.parseColor("#ffffff"));
		
		if(isMyRemotes()&&activity instanceof ListRemotes){
			final ListRemotes ctx=(ListRemotes) activity;
			// GONE hides the eye, while VISIBLE and INVISIBLE keep it shown and pick the open or
			// closed eye image.
			final int visibility=ctx.isVisible(position);
			if(visibility==View.GONE){
				
				sqView.eye.setVisibility(visibility);
			}
			else {
				sqView.eye.setVisibility(View.VISIBLE);
			}
			// Rebound on every call so that a recycled row toggles the position it now shows.
			sqView.eye.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {
					ctx.toggleVisibility(position);
				}
				
			});
			if(visibility==View.VISIBLE){
				sqView.eye.setImageResource(R.drawable.eye_visible);
			}
			if(visibility==View.INVISIBLE){
				sqView.eye.setImageResource(R.drawable.eye_invisible);

			}
		}
        return rowView;
    }



	protected static class DeviceView
    {
        protected TextView title;
        protected ImageView eye;
    }
	
    @Override 
    public int getPositionForSection(int sectionIndex) {
    // Clamps an out-of-range section to the last one. The scan starts at 1 because index 0 is left
    // out of the sections. With sections [L, S] and entries [All, Sony, LG], section S returns 1,
    // and a letter with no match returns 0.
    if (sectionIndex >= getSections().length)
       sectionIndex = getSections().length - 1;
     // get the first item starting with the section text
     // Traversal starts from index : 1
	 final String sec = getSections()[sectionIndex].toString();
	 for(int i=1;i < devices.size(); i++) {
	       if (devices.get(i).toUpperCase().startsWith(sec))
	          return i;
	 }
	 return 0;
     }
     
	 ArrayList<String> sections = null;
    @Override
    public int getSectionForPosition(int position) {
    final String device = devices.get(position);
     // find the section matching the first char of the item
    if (device!=null && device.length()>0) {
       String f = device.substring(0, 1).toUpperCase();
      for(int j=0;j < getSections().length; j++) {
        if (f.equals(getSections()[j])) {
           return j;
        }
      }
    }
     
     // if it doesn't match any section, return 0 as default
    return 0;
    }
     
    @Override
    public Object[] getSections() {
        // Built once and cached, so entries added later do not change the sections. It skips the
        // first entry, then collects the distinct uppercased first letters and sorts them: [All,
        // sony, Samsung, lg] gives [L, S].
        if (sections == null) {
            sections = new ArrayList<String>();
            boolean first = true;
            for (String brand : devices) {
                if (first) {
                    first = false;
                    continue;
                }
                if (brand!=null && brand.length()>0) {
                    String currentSection = brand.substring(0, 1).toUpperCase();
                    if (!sections.contains(currentSection)) {
                        sections.add(currentSection);
                    } 
                }
            }
            Collections.sort(sections);
        }
        return sections.toArray();
    }
    
}
