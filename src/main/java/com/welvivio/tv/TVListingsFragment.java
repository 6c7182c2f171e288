/*
 * Shows a TV guide screen with a narrow vertical strip of channels on the left and a two-way
 * scrolling area for shows beside it. The show area's scroll offsets are forwarded to the channel
 * strip. Once the view exists, cached channels and shows are read from TVDb. If the cache looks
 * empty, listings are fetched from the API, stored, and then handed to showListings.
 */
package com.welvivio.tv;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.welvivio.tv.model.Channel;
import com.cydero.remo.R;
import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.ErrorUtils;
import com.cydero.remot.fragments.BaseFragment;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;

import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

public class TVListingsFragment extends BaseFragment {

	TVDb db;
	ScrollView channelsScroll;
	TwoDScrollView showScroll;
	LinearLayout channelsContainer;

	float dpi = 1;

	/**
	 * Both sizes start in dp and are converted to pixels in onCreate.
	 */
	public int MIN_WIDTH = 3; // dpi
	public int ROW_HEIGHT = 90; // dpi

	RelativeLayout root;

	ArrayList<Channel> channels;

	/**
	 * Carries the generic element type so the parser can build an ArrayList of Channel.
	 */
	TypeReference<ArrayList<Channel>> typeRef = new TypeReference<ArrayList<Channel>>() {
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dpi = getContext().getResources().getDisplayMetrics().density;
		// Compound assignment truncates to int, so at density 2.625 ROW_HEIGHT becomes 90 × 2.625
		// = 236.25, which is stored as 236.
		MIN_WIDTH *= dpi;
		ROW_HEIGHT *= dpi;
		db = new TVDb(getContext());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		showScroll = new TwoDScrollView(getContext());
		showScroll.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The channel strip is ROW_HEIGHT wide, so this margin starts the show area exactly at its
		// right edge.
		lp.leftMargin = ROW_HEIGHT;
		showScroll.setLayoutParams(lp);

		channelsScroll = new ScrollView(getContext());
		channelsScroll.setLayoutParams(new RelativeLayout.LayoutParams(ROW_HEIGHT, RelativeLayout.LayoutParams.MATCH_PARENT));
		channelsContainer = new LinearLayout(getContext());
		channelsContainer.setOrientation(LinearLayout.VERTICAL);
		channelsContainer.setBackgroundColor(Color.BLACK);
		channelsScroll.addView(channelsContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		root = new RelativeLayout(getContext());
		root.addView(channelsScroll);
		// Added last, so the show area is drawn above the channel strip where they overlap.
		root.addView(showScroll);
		showScroll.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(int newX, int newY) {
				// ScrollView only scrolls vertically, so the channel rows follow the show grid up
				// and down.
				channelsScroll.scrollTo(newX, newY);
			}

		});

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		channels = db.getChannels(true);

		// Only the first channel is checked. With no channels, or none of the first channel's
		// shows cached, it fetches from the network.
		if (channels.size() == 0 || channels.get(0).getShows().size() == 0) {
			loadListings();
		} else {
			showListings();
		}
	}

	public void loadListings() {
		HashMap<String, String> params = new HashMap<String, String>();
		ApiConnect.<ArrayList<Channel>> retrieveAndParse(Globals.TV_LISTINGS, params, typeRef,
				new ApiCallback<ArrayList<Channel>>() {

					@Override
					public void onError(GeneralException ex) {
						showPopupMessage(ErrorUtils.retrieveMessageFromErr(ex), getString(R.string.err_title_err), null);
					}

					@Override
					public void onSuccess(ArrayList<Channel> chs) {
						// Replaces the in-memory list before saving, so showListings sees the
						// fetched data even if some inserts fail.
						channels = chs;
						db.insertBatch(channels);
						showListings();
					}
				});

	}

	public void showListings() {

	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

}
