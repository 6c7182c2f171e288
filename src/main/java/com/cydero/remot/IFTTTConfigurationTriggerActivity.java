/*
 * Collects an IFTTT account email and a tag, then either returns them as a new special item or
 * fires the trigger right away. The action-bar more button validates the fields, builds an item
 * with code1 "action_ifttt_trigger" and code2 "email:tag", saves the email to preferences and
 * finishes with RESULT_ALLCODES. The execute button posts the same two values on a background
 * thread. A four-page tutorial pager shows the IFTTT_PIC images and dims every step dot except the
 * current one.
 */
package com.cydero.remot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.smartimage.SmartImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class IFTTTConfigurationTriggerActivity extends BaseActivity implements View.OnClickListener{

	FloatLabelEditText editAccount;
	FloatLabelEditText editTag;
	Item currentRemoteFunction;
	MaterialButton executeTrigger;
	ViewPager viwPager;
	SmartImageView imageViewTutorial;
	
	View 	dot1,dot2,dot3,dot4;
	RelativeLayout parent;
	/**
	 * The email saved the last time an item was built; it prefills the account field only when it
	 * is not blank.
	 */
	String userIFTTTEmail;

	/**
	 * Filled in onCreate in page order, so index i is the image for pager page i.
	 */
	public ArrayList<String> tutorialsUrls = new ArrayList<String>();
	/**
	 * Indexed like the pager pages, so page i highlights dots.get(i).
	 */
	private ArrayList<View> dots = new ArrayList<View>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasActionBar(true);
		setContentView(R.layout.ifttt_trigger_config);

		enableActionBarSimple(getString(R.string.ifttt_screen_name));
		changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);
        actionbarMore.setVisibility(View.VISIBLE);
        AppIcons.setIcon(actionbarMore, "\uf107");

        parent = (RelativeLayout) findViewById(R.id.parent);
		parent.setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
		
        editAccount = (FloatLabelEditText) findViewById(R.id.edit_account);
        editTag = (FloatLabelEditText) findViewById(R.id.edit_tag);
        
        userIFTTTEmail = retrieveStringFromPreff("ifttt_email");
        
        if(!userIFTTTEmail.trim().equals(""))
            editAccount.setText(userIFTTTEmail);
		
        actionBarMenuIcon.setOnClickListener(this);
        actionbarMore.setOnClickListener(this);
        
        tutorialsUrls.add(Globals.IFTTT_PIC1);
        tutorialsUrls.add(Globals.IFTTT_PIC2);
        tutorialsUrls.add(Globals.IFTTT_PIC3);
        tutorialsUrls.add(Globals.IFTTT_PIC4);
        
        dot1 = (ImageView) findViewById(R.id.dot_step1);
        dot2 = (ImageView) findViewById(R.id.dot_step2);
        dot3 = (ImageView) findViewById(R.id.dot_step3);
        dot4 = (ImageView) findViewById(R.id.dot_step4);
        
        dots.add(dot1);
        dots.add(dot2);
        dots.add(dot3);
        dots.add(dot4);
        
        ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
        TextView hint_tutorial = (TextView) findViewById(R.id.hint_tutorial);
        hint_tutorial.setTextColor(ApplicationContext.getApplicationTheme().getAccentColor());
        hint_tutorial.setTypeface(FONT_LIGHT);

        imageViewTutorial = (SmartImageView)findViewById(R.id.tutorial_imageview);
        // This image view loads the first tutorial picture on its own, apart from the pager.
        imageViewTutorial.setImageUrl(Globals.IFTTT_PIC1);
        
        ImageViewAdapter adapter = new ImageViewAdapter();
        viewpager.setAdapter(adapter);
        viewpager.setCurrentItem(0);
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageSelected(int position) {
				// All four dots are dimmed to 0.5 before the selected one is set to full alpha.
				// This relies on there being exactly as many dots as pages.
				for(int i=0;i<dots.size();i++){
					dots.get(i).setAlpha(0.5f);
				}
				dots.get(position).setAlpha(1f);
			}
        });        
        
		executeTrigger = (MaterialButton)findViewById(R.id.executeButton);
		executeTrigger.setTheme(ApplicationContext.getApplicationExeColorTheme());
		executeTrigger.setTypeface(FONT_THIN);
		AppIcons.setIcon(executeTrigger, "\uf14d");
		executeTrigger.setRotation(270);
		executeTrigger.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		if(v == actionBarMenuIcon) {
			finish();
		}
		if(v == actionbarMore){
			if(checkValidData()){
				// A new item with a fresh random id is built on each valid tap.
				currentRemoteFunction = new Item();
				currentRemoteFunction.setAction_type(Item.ActionType.special);
				currentRemoteFunction.setId(Utils.randomId());
				
				// The two fields are joined with a colon into a single code. The function name
				// adds " IFTTT" to the tag, so the tag "lights" gives "lights IFTTT".
				currentRemoteFunction.setCode2(editAccount.getText() + ":" + editTag.getText());
				currentRemoteFunction.setCode1("action_ifttt_trigger");
				
				currentRemoteFunction.setFunction(editTag.getText() + " IFTTT");
				
				// Saved only on this path, so firing the trigger with the execute button does not
				// update the stored email.
				putStringToPreff("ifttt_email", editAccount.getText());
				
				Intent result = new Intent();
				// The caller reads the new item from the "function" extra.
				result.putExtra("function", currentRemoteFunction);
				setResult(Globals.RESULT_ALLCODES, result);
				finish();
			}
		}
		if(v==executeTrigger){
			if(checkValidData()){
				final HashMap<String, String> hashArgs = new HashMap<String,String>();
				
				hashArgs.put("email", editAccount.getText().toString());
				hashArgs.put("tag", editTag.getText().toString());
				
				// The post runs off the UI thread. A failure is only printed, and the user sees
				// nothing either way.
				Thread dothread = new Thread()
				{
				    public void run() {
				      try
				      {
				    	HttpConnectionUtils.doPost(hashArgs, Globals.IFTTT_TRIGER);
				      }catch (Exception e){
				        e.printStackTrace();
				      }
					}
				};
				dothread.start();
			}
		}
	}
	
	/**
	 * Both checks always run. A blank email field therefore shows the empty-fields popup and then
	 * the invalid-email popup, and returns false.
	 */
	boolean checkValidData(){
		boolean isOK = true;
		if(editAccount.getText().toString().trim().equals("") || editTag.getText().toString().trim().equals("") ){
			showPopupMessage(getString(R.string.ifttt_error_emptyfields), getString(R.string.error), null);
			isOK=false;
		}
		if (Utils.isValidEmail(editAccount.getText().trim().toString()) == false ) {
			showPopupMessage(getString(R.string.ifttt_error_email), getString(R.string.error), null);
			isOK=false;
		}
		
		return isOK;
	}
	
	
    /**
     * Has a fixed count of 4, matching the four tutorial URLs. Each page is a new SmartImageView
     * added to the pager's container and removed again in destroyItem. Because the page object is
     * the view itself, isViewFromObject compares identity.
     */
    private class ImageViewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

        	SmartImageView smrt = new SmartImageView(IFTTTConfigurationTriggerActivity.this);
        	                                 smrt.setPadding(2, 2, 2, 2);
          			   				   		 smrt.setImageUrl(tutorialsUrls.get(position));
          			   				   		 
          	   collection.addView(smrt);
          	              return smrt;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
