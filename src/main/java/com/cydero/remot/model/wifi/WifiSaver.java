/*
 * Builds a RemoteObj screen layout from a WifiRemote. getRemote chooses the tablet or phone layout
 * from the app context; the tablet layout falls back to the phone one unless a subclass overrides
 * it, and each subclass supplies the phone layout. Static helpers turn a WifiFeature or
 * WifiExtraKey into a RemoteFunction button. The inner TvTemplate and DigitsTemplate place buttons
 * by setting their frames and appending them to a list the caller passes in, returning that same
 * list.
 */
package com.cydero.remot.model.wifi;

import android.graphics.Color;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.helpers.WifiRemoteHelper;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;

import java.util.ArrayList;
import java.util.Random;

/***
 * Takes a WifiRemote and converts it to a RemoteObj laid out for the screen.
 */
abstract public class WifiSaver {

	/**
	 * The remote being converted, set once by the constructor for subclasses to read.
	 */
	protected WifiRemote wrmt;

	public WifiSaver(WifiRemote wrmt) {
		this.wrmt = wrmt;
	}

	/**
	 * Final so subclasses change layouts only through the two create methods; the device check
	 * runs on every call.
	 */
	final public RemoteObj getRemote() {
		
		if (ApplicationContext.getAppContext().isTablet()) {
			return createAndSaveTabletLayout();
		}
		else {
			return createAndSavePhoneLayout();
		}
	}
	
	protected RemoteObj createAndSaveTabletLayout() {
		//By default all templates are phone sized
		return createAndSavePhoneLayout();
	}

	protected abstract RemoteObj createAndSavePhoneLayout();

	/**
	 * code1 holds the feature's enum name, and the label comes from RemoteObj.wifiFeatureToButton,
	 * which is also kept as the original function name. The id is a fresh random int as text, so
	 * it may be negative.
	 */
	protected static RemoteFunction wFeat2RemoteFunc(WifiRemote wrem,
			String remoteId, WifiFeature feat) {
		Random rand = new Random();
		RemoteFunction rf = new RemoteFunction();
		rf.setCode1(feat.name());
		rf.setFunction(RemoteObj.wifiFeatureToButton(feat));
		rf.setId(rand.nextInt() + "");
		rf.setOriginalFunctionName(rf.getFunction());
		rf.setRemoteId(remoteId);
		rf.setWifi(true);
		rf.setFontColor(Color.WHITE);
		rf.setWifiRemote(wrem);
		return rf;
	}

	/**
	 * code1 holds the key's serialized form and the label is its name. A nonzero key id replaces
	 * the random id: id 17 gives "17", while id 0 keeps the random one.
	 */
	protected static RemoteFunction wExtra2RemoteFunc(WifiRemote wrem,
			String remoteId, WifiExtraKey feat) {
		Random rand = new Random();
		RemoteFunction rf = new RemoteFunction();
		rf.setCode1(feat.toSerializedString());
		rf.setFunction(feat.getName());
		rf.setId(rand.nextInt() + "");
		rf.setFontColor(Color.WHITE);
		if (feat.getId() != 0) {
			rf.setId(feat.getId() + "");
		}
		rf.setOriginalFunctionName(rf.getFunction());
		rf.setRemoteId(remoteId);
		rf.setWifi(true);
		rf.setWifiRemote(wrem);
		rf.setWifiExtraKey(feat);

		return rf;
	}

	/**
	 * Places buttons for a 24-unit-wide layout. Every put method sets the frame, appends to the
	 * shared list and returns that list, so results can be used directly.
	 */
	public class TvTemplate {
		ArrayList<RemoteFunction> codes;

		public TvTemplate(ArrayList<RemoteFunction> listOfButtonsInGroup) {
			codes = listOfButtonsInGroup;
		}

		/**
		 * Top row slots sit side by side at x 0, 6, 12 and 18, each 6 by 4; the bottom row repeats
		 * them at y 30.
		 */
		public ArrayList<RemoteFunction> putTop1(RemoteFunction fct) {
			fct.setFrame(0, 0, 6, 4);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putTop2(RemoteFunction fct) {
			fct.setFrame(6, 0, 6, 4);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putTop3(RemoteFunction fct) {
			fct.setFrame(12, 0, 6, 4);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putTop4(RemoteFunction fct) {
			fct.setFrame(18, 0, 6, 4);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putBottom1(RemoteFunction fct) {
			fct.setFrame(0, 30, 6, 4);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putBottom2(RemoteFunction fct) {
			fct.setFrame(6, 30, 6, 4);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putBottom3(RemoteFunction fct) {
			fct.setFrame(12, 30, 6, 4);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putBottom4(RemoteFunction fct) {
			fct.setFrame(18, 30, 6, 4);
			codes.add(fct);

			return codes;
		}

		/**
		 * The four triangle slots are 11 by 11 at x 0 or 13 and y 5 or 18, with shapes 1 top-left,
		 * 2 top-right, 3 bottom-left and 4 bottom-right.
		 */
		public ArrayList<RemoteFunction> putTriTopLeft(RemoteFunction fct) {
			fct.setFrame(0, 5, 11, 11);
			fct.setShape(1);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putTriBottomLeft(RemoteFunction fct) {
			fct.setFrame(0, 18, 11, 11);
			fct.setShape(3);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putTriTopRight(RemoteFunction fct) {
			fct.setFrame(13, 5, 11, 11);
			fct.setShape(2);
			codes.add(fct);

			return codes;
		}

		public ArrayList<RemoteFunction> putTriBottomRight(RemoteFunction fct) {
			fct.setFrame(13, 18, 11, 11);
			fct.setShape(4);
			codes.add(fct);

			return codes;
		}

		/**
		 * Adds only a 24 by 24 "arrows_pad" container at y 5, the area the triangle slots cover.
		 * The five given buttons are renamed to the cursor and OK functions and go into its macro
		 * list, not into codes.
		 */
		public ArrayList<RemoteFunction> putArrowsLTRBO(RemoteFunction left,
				RemoteFunction top, RemoteFunction right,
				RemoteFunction bottom, RemoteFunction ok) {
			RemoteFunction fct = new RemoteFunction();
			fct.setFunction("CURSOR PAD");
			fct.setCode1("arrows_pad");
			fct.setFrame(0, 5, 24, 24);
			codes.add(fct);

			top.setFunction(Globals.FCT_CURUP);
			top.setOriginalFunctionName("ARROW UP");
			fct.getFunctionsMacro().add(top);

			bottom.setFunction(Globals.FCT_CURDO);
			bottom.setOriginalFunctionName("ARROW DOWN");
			fct.getFunctionsMacro().add(bottom);

			left.setFunction(Globals.FCT_CURL);
			left.setOriginalFunctionName("ARROW LEFT");
			fct.getFunctionsMacro().add(left);

			right.setFunction(Globals.FCT_CURR);
			right.setOriginalFunctionName("ARROW RIGHT");
			fct.getFunctionsMacro().add(right);

			ok.setFunction(Globals.FCT_BUT1);
			ok.setOriginalFunctionName("OK");
			fct.getFunctionsMacro().add(ok);

			return codes;
		}

		/**
		 * Scans every button in the list, including those added before this template was built; an
		 * empty list gives 0.
		 */
		public int getMaxY() {
			int maxY = 0;
			for (RemoteFunction fct : codes) {
				maxY = Math.max(maxY, fct.getAbsY() + fct.getAbsHeight());
			}

			return maxY;
		}
	}

	/***
	 * Template modelling a digit pad group of 8x6 cells:
	 * 
	 * +-----------------+
	 * | DIG1 | DIG2 |DIG3|
	 * +------+------+----+
	 * | DIG4 | DIG5 |DIG6|
	 * +------+------+----+
	 * | DIG7 | DIG8 |DIG9|
	 * +------+------+----+
	 * |  .   | DIG0 | >> |
	 * +------+------+----+
	 */
	public class DigitsTemplate {
		/**
		 * Labels in pad order; index 9 is the separator and 10 the zero, so addDigits skips index
		 * 9.
		 */
		String[] LETTERS = { "<big><big>1</big></big>",
				"<big><big>2</big></big><br><small>ABC",
				"<big><big>3</big></big><br><small>DEF",
				"<big><big>4</big></big><br><small>GHI",
				"<big><big>5</big></big><br><small>JKL",
				"<big><big>6</big></big><br><small>MNO",
				"<big><big>7</big></big><br><small>PQRS",
				"<big><big>8</big></big><br><small>TUV",
				"<big><big>9</big></big><br><small>WXYZ",
				"<big><big>-/--</big></big>", "<big><big>0</big></big>", };

		/**
		 * Offsets added to every cell position, so one template can be placed anywhere in the
		 * layout.
		 */
		int offsetX;

		int offsetY;
		ArrayList<RemoteFunction> codes;

		public DigitsTemplate(int startX, int startY,
				ArrayList<RemoteFunction> listOfButtonsInGroup) {
			codes = listOfButtonsInGroup;
			offsetX = startX;
			offsetY = startY;
		}

		/**
		 * Lays out 1 to 9 as a 3 by 3 grid of 8 by 6 cells and puts 0 in the middle of a fourth
		 * row, making a 24 by 24 pad. Example: startX 0 and startY 30 put digit 9 at (16, 42) and
		 * 0 at (8, 48).
		 */
		public ArrayList<RemoteFunction> addDigits(RemoteFunction digit1,
				RemoteFunction digit2, RemoteFunction digit3,
				RemoteFunction digit4, RemoteFunction digit5,
				RemoteFunction digit6, RemoteFunction digit7,
				RemoteFunction digit8, RemoteFunction digit9,
				RemoteFunction digit0) {
			digit1.setOriginalFunctionName("DIGIT 1").setFunction(LETTERS[0])
					.setFrame(offsetX + 0, offsetY + 0, 8, 6);
			digit2.setOriginalFunctionName("DIGIT 2").setFunction(LETTERS[1])
					.setFrame(offsetX + 8, offsetY + 0, 8, 6);
			digit3.setOriginalFunctionName("DIGIT 3").setFunction(LETTERS[2])
					.setFrame(offsetX + 16, offsetY + 0, 8, 6);
			digit4.setOriginalFunctionName("DIGIT 4").setFunction(LETTERS[3])
					.setFrame(offsetX + 0, offsetY + 6, 8, 6);
			digit5.setOriginalFunctionName("DIGIT 5").setFunction(LETTERS[4])
					.setFrame(offsetX + 8, offsetY + 6, 8, 6);
			digit6.setOriginalFunctionName("DIGIT 6").setFunction(LETTERS[5])
					.setFrame(offsetX + 16, offsetY + 6, 8, 6);
			digit7.setOriginalFunctionName("DIGIT 7").setFunction(LETTERS[6])
					.setFrame(offsetX + 0, offsetY + 12, 8, 6);
			digit8.setOriginalFunctionName("DIGIT 8").setFunction(LETTERS[7])
					.setFrame(offsetX + 8, offsetY + 12, 8, 6);
			digit9.setOriginalFunctionName("DIGIT 9").setFunction(LETTERS[8])
					.setFrame(offsetX + 16, offsetY + 12, 8, 6);
			digit0.setOriginalFunctionName("DIGIT 0").setFunction(LETTERS[10])
					.setFrame(offsetX + 8, offsetY + 18, 8, 6);
			codes.add(digit1);
			codes.add(digit2);
			codes.add(digit3);
			codes.add(digit4);
			codes.add(digit5);
			codes.add(digit6);
			codes.add(digit7);
			codes.add(digit8);
			codes.add(digit9);
			codes.add(digit0);
			return codes;
		}

		/**
		 * Fills the fourth row's left cell, and addEnterKey fills its right one. Both return the
		 * button, not the list.
		 */
		public RemoteFunction addSeparator(RemoteFunction separator) {
			separator.setOriginalFunctionName("DOT").setFunction(LETTERS[9])
					.setFrame(offsetX + 0, offsetY + 18, 8, 6);
			;
			codes.add(separator);
			return separator;
		}

		public RemoteFunction addEnterKey(RemoteFunction enter) {
			enter.setOriginalFunctionName("SELECT")
					.setFunction("<img src=\"button_icon_cursor_enter2\">")
					.setFrame(offsetX + 16, offsetY + 18, 8, 6);
			codes.add(enter);
			return enter;
		}

	}

	public static void reportAddedRemote(WifiRemote wrmt, int remoteId) {

		WifiRemoteHelper.reportAddedRemote(wrmt, remoteId);

	}

	/**
	 * Matches the key name case-insensitively; the first match wins and null means none matched,
	 * so callers must check.
	 */
	public static WifiExtraKey findExtraKey(WifiRemote wrem, String keyname) {
		for (WifiExtraKey eKey: wrem.getExtraKeys()) {
			if (eKey.getName().equalsIgnoreCase(keyname)) {
				return eKey;
			}
		}
		return null;
	}

}
