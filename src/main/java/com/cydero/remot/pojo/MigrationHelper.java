/*
 * Converts a legacy RemoteObj into the newer Remote model, with metadata, one connection config
 * (IR, wifi or widget), a colour theme, a flat list of Items and a single Layout of grouped
 * Elements. remoteObjToRemote drives the conversion and calls itemFromRemoteFunction and
 * elementFromRemoteFunction once per RemoteFunction, then links each Element to its Item by id.
 * elementFromRemoteFunction also appends arrow-pad child items straight onto the remote's item
 * list, so that list must be attached to the Remote before any element is built. isSpecialCommand
 * decides one of the Item action types, and isPushyButton reports false for some wifi functions.
 */
package com.cydero.remot.pojo;

import android.graphics.Color;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.Logger;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.RemoteFunction;
import com.cydero.remot.model.RemoteObj;
import com.cydero.remot.model.ir.IRCommunication;
import com.cydero.remot.model.ir.IRFactory;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.UiUtils;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MigrationHelper {

	/**
	 * Builds a fresh Remote with a random id and keeps the legacy id in original_remote_id so
	 * parent links can be remapped at the end. Several RemoteFunctions from obj are changed in
	 * place along the way: digit labels and sizes, and widths or heights below 1.
	 */
	public static Remote remoteObjToRemote(RemoteObj obj) {

		// Runs before any of obj's codes are read, so the groups below are built from whatever
		// state it leaves obj in.
		obj.migrateTvToGrid();
		int minGridSize = ApplicationContext.getMinGridCells();

		Remote rem = new Remote();

		// Metadata from old format
		rem.setCategory(obj.getType());
		rem.setBrand(obj.getBrand());
		rem.setName(obj.getName());
		rem.setModel(obj.getModel());
		rem.setOriginal_remote_id(obj.getId());
		rem.setId(Utils.randomId());
		rem.setAuto_upload(obj.isAutoUpload());
		rem.setSort_position(obj.getSortPosition());
		rem.setOldPathName(obj.getPathName());

		// Any status other than the two matched becomes infrared here, but the wifi branch below
		// can still override the type.
		switch (obj.getStatus()) {
		case 555:
			rem.setType(Remote.Type.custom);
			break;
		case 673:
			rem.setType(Remote.Type.wifi);
			break;
		default:
			rem.setType(Remote.Type.infrared);
			break;
		}
		
		// The IR path is taken only when the wifi flag is off and there is no wifi object.
		// Otherwise the type is forced to wifi, whatever the status switch chose.
		if (!obj.isWifiRemote() && obj.getWifiRemoteObj() == null) {
			IRCommunication blaster = IRFactory.getBlaster(obj.getIrBlasterId());

			// The config object and its JSON form are both stored on the remote.
			RemoteIrConfig config = blaster.toConfig();

			rem.setConfig(config);
			rem.setConfiguration(config.toJson());
		} else {
			rem.setType(Remote.Type.wifi);
			WifiRemote wifiRemote = obj.getWifiRemoteObj();
			RemoteWifiConfig config = new RemoteWifiConfig();
			config.setAddress(wifiRemote.getIpAddress());
			config.setPort(wifiRemote.getPort());
			config.setMac(wifiRemote.getMacAddress());
			config.setUsername(wifiRemote.getUsername());
			config.setPassword(wifiRemote.getPassword());
			config.setExtra(wifiRemote.getExtraData());
			config.setType(RemoteConfig.Type.wifi);
			config.setName(wifiRemote.getName());
			config.setId(Utils.randomId());
			config.setDevice_type(RemoteType.findByWifiRemote(wifiRemote));

			rem.setConfig(config);
			rem.setConfiguration(config.toJson());
		}

		boolean isWidget = false;
		// A remote counts as a widget when either dimension is positive. The widget config then
		// replaces the IR or wifi config set above.
		if (!(obj.getWidgetHeight() > 0 || obj.getWidgetWidth() > 0)) {
			rem.setKind("default");
		} else {
			Debug.e("#migrate ", rem.getId() + " widget remote");
			isWidget = true;
			rem.setKind("widget");
			RemoteWidgetConfig w = new RemoteWidgetConfig();

			// The widget id comes from the random remote id. If that id is not numeric, the
			// exception is swallowed and the widget id keeps its default.
			try {
				w.setWidget_id(Integer.parseInt(rem.getId()));
			} catch (Exception e) {
			}

			w.setWidget_height(obj.getWidgetHeight());
			w.setWidget_width(obj.getWidgetWidth());

			Debug.e("#migrate ", rem.getId() + " " + w.getWidget_width() + "x" + w.getWidget_height());

			rem.setConfig(w);
			rem.setConfiguration(w.toJson());
		}

		Theme t = new Theme();

		t.setAction_bar_bg_color(UiUtils.colorToString(obj.getTheme().getActionBarBgColor()));
		t.setAction_bar_text_color(UiUtils.colorToString(obj.getTheme().getActionBarTextColor()));
		t.setButton_text_color(UiUtils.colorToString(obj.getTheme().getButtonTextColor()));
		t.setButton_bg_color(UiUtils.colorToString(obj.getTheme().getButtonBgColor()));
		t.setScreen_bg_color(UiUtils.colorToString(obj.getTheme().getScreenBgColor()));

		rem.setColor_theme(t);

		rem.setHidden(!obj.isVisible());

		// The items list is attached to rem before any element is built, because
		// elementFromRemoteFunction adds arrow-pad child items through rem.getItems().
		ArrayList<Item> items = new ArrayList<Item>();
		rem.setItems(items);

		Layout layout = new Layout();
		layout.setId(Utils.randomId());

		ArrayList<Layout> layouts = new ArrayList<Layout>();

		layouts.add(layout);
		rem.setLayouts(layouts);

		ArrayList<Group> groups = new ArrayList<Group>();
		layout.setGroups(groups);
		// Phones keep phone-vertical. Tablets get one of the two tablet targets.
		layout.setTarget("phone-vertical");
		if (ApplicationContext.getAppContext().isTablet()) {
			if (ApplicationContext.getAppContext().isBigTablet) {
				layout.setTarget("tablet-large");
			} else {
				layout.setTarget("tablet-small");
			}
		}
		// REMOVED BUTTONS
		if (obj.getRemoved_buttons() != null) {
			// Removed buttons become Items only, with no Element, so their codes are kept but
			// nothing is drawn for them.
			for (RemoteFunction fct : obj.getRemoved_buttons()) {
				Item item = itemFromRemoteFunction(fct, rem.getId());
				items.add(item);
			}
		}

		// Each group that gets added takes the next position: the TV group (if any) 0, then the
		// other group, then digits.
		int groupOrder = 0;

		// TV BUTTONS - TV remote, or widget with TV codes
		if (obj.isIs_tv() || ((isWidget && obj.getTv_codes() != null))) {
			// When the group exists only because a widget carries TV codes, it is kept but hidden.
			Group tvGroup = new Group();

			tvGroup.setId(Utils.randomId());
			tvGroup.setType(Group.Type.cursor);
			tvGroup.setHidden(!obj.isIs_tv());
			tvGroup.setPosition(groupOrder++);

			// Grows to the rightmost edge absX + absWidth of any TV function, but never shrinks
			// below the minimum. For example, absX 10 with absWidth 4 makes it 14 when the minimum
			// is smaller.
			int maxX = minGridSize;

			ArrayList<Element> tvElements = new ArrayList<Element>();
			tvGroup.setElements(tvElements);

			for (RemoteFunction fct : obj.getTv_codes()) {
				Item item = itemFromRemoteFunction(fct, rem.getId());
				Element elem = elementFromRemoteFunction(fct, rem);

				elem.setItem_id(item.getId());

				items.add(item);
				tvElements.add(elem);
				if (fct.getAbsX() + fct.getAbsWidth() > maxX)
					maxX = fct.getAbsX() + fct.getAbsWidth();
			}

			tvGroup.setGrid_size(maxX);

			// elements without a position get placed automatically
			for (Element fElement : tvElements) {
				// x of RemoteFunction.NOT_SET marks an element with no position. Grid size is fixed before this
				// pass and is not widened by placed elements.
				if (fElement.getX() == RemoteFunction.NOT_SET) {
					UiUtils.findSpaceForElement(tvGroup, fElement);
				}
			}

			groups.add(tvGroup);
		}

		// The TV group's maxX was local to its block. This one starts again at the minimum for the
		// general group.
		int maxX = minGridSize;

		Group otherGroup = new Group();

		otherGroup.setId(Utils.randomId());
		otherGroup.setType(Group.Type.other);
		otherGroup.setHidden(false);
		otherGroup.setPosition(groupOrder++);

		ArrayList<Element> gElements = new ArrayList<Element>();
		otherGroup.setElements(gElements);

		// COLORS
		if (obj.getColors() != null) {
			// The fixed array decides the order of the colour buttons. Colours missing from the
			// map are skipped.
			String[] colorNames = new String[] { "red", "green", "yellow", "blue" };
			for (String col : colorNames) {
				if (obj.getColors().containsKey(col)) {
					RemoteFunction fct = obj.getColors().get(col);
					Item item = itemFromRemoteFunction(fct, rem.getId());
					Element elem = elementFromRemoteFunction(fct, rem);

					elem.setItem_id(item.getId());

					items.add(item);
					gElements.add(elem);
					if (fct.getAbsX() + fct.getAbsWidth() > maxX)
						maxX = fct.getAbsX() + fct.getAbsWidth();
				}

			}
		}

		// ALL BUTTONS
		for (RemoteFunction fct : obj.getAll_codes()) {
			// Every remaining code becomes an Item and an Element in the general group. The
			// group's width is tracked from the legacy absolute frame.
			Item item = itemFromRemoteFunction(fct, rem.getId());
			Element elem = elementFromRemoteFunction(fct, rem);

			elem.setItem_id(item.getId());

			items.add(item);
			gElements.add(elem);

			// Widget elements take the function's own x and y, replacing whatever position the
			// element had.
			if (isWidget) {
				elem.setX(fct.getX());
				elem.setY(fct.getY());
			}

			if (fct.getAbsX() + fct.getAbsWidth() > maxX)
				maxX = fct.getAbsX() + fct.getAbsWidth();

		}

		// Width available for auto-placement. On a non-widget tablet, one cell and each earlier
		// group's grid size are subtracted: a screen of 40 cells with a TV grid of 12 leaves 40 -
		// 1 - 12 = 27.
		int maxCells = ApplicationContext.getScreenWidthInCells();
		if (ApplicationContext.getAppContext().isTablet() && !isWidget) {
			maxCells -= 1;
			for (Group prevGroup : groups) {
				maxCells -= prevGroup.getGrid_size();
			}
		}
		// Non-widget remotes never get fewer than 14 cells, so a result of 10 becomes 14.
		if (!isWidget && maxCells < 14) {
			maxCells = 14;
		}

		// Unlike the TV pass, placed elements widen the grid here. An element placed at x 12 with
		// width 4 raises maxX to 16 if it was smaller.
		for (Element fElement : gElements) {
			if (fElement.getX() == RemoteFunction.NOT_SET) {
				UiUtils.findSpaceForElement(otherGroup, fElement, maxCells);
				if (fElement.getX() + fElement.getWidth() > maxX) {
					maxX = fElement.getX() + fElement.getWidth();
				}
			}
		}

		otherGroup.setGrid_size(maxX);

		groups.add(otherGroup);

		// The digits group exists only when the numbers map is non-empty. Its keypad is 3 columns
		// of 6 cells, so 18 wide.
		if (obj.getNumbers() != null && obj.getNumbers().size() > 0) {
			maxX = minGridSize;

			Group nGroup = new Group();

			nGroup.setId(Utils.randomId());
			nGroup.setType(Group.Type.digits);
			nGroup.setHidden(false);
			nGroup.setPosition(groupOrder++);
			nGroup.setGrid_size(18);

			ArrayList<Element> nElements = new ArrayList<Element>();
			nGroup.setElements(nElements);

			// Array order fixes keypad placement: index i goes to column i % 3 and row i / 3.
			// digitsLabels is read with the same index.
			String[] digitsReg = new String[] { "digit_1", "digit_2", "digit_3", "digit_4", "digit_5", "digit_6",
					"digit_7", "digit_8", "digit_9", "digit_dot", "digit_0" };

			String[] digitsLabels = new String[] { "<big><big>1</big></big>", "<big><big>2</big></big><br><small>ABC",
					"<big><big>3</big></big><br><small>DEF", "<big><big>4</big></big><br><small>GHI", "<big><big>5</big></big><br><small>JKL",
					"<big><big>6</big></big><br><small>MNO", "<big><big>7</big></big><br><small>PQRS", "<big><big>8</big></big><br><small>TUV",
					"<big><big>9</big></big><br><small>WXYZ", "<big><big>-/--</big></big>", "<big><big>0</big></big>" };

			for (String key : digitsReg) {
				if (!obj.getNumbers().containsKey(key)) {
					Logger.e("#digit", key + " not contained");
					continue;
				}

				// Maps the key back to its index, which picks both the label and the keypad cell.
				int digitsRegIndex = Arrays.asList(digitsReg).indexOf(key);

				RemoteFunction fct = obj.getNumbers().get(key);

				// Overwrites the legacy function name with the HTML label, so both the Item and
				// the Element carry the label.
				fct.setFunction(digitsLabels[digitsRegIndex]);

				// Gives row = index / 3 for the 11 keys. digit_dot (index 9) lands at row 3,
				// column 0, which is x 0, y 18; digit_0 (index 10) lands at x 6, y 18.
				int yOffset = 0;
				if (digitsRegIndex < 12)
					yOffset = 3;
				if (digitsRegIndex < 9)
					yOffset = 2;
				if (digitsRegIndex < 6)
					yOffset = 1;
				if (digitsRegIndex < 3)
					yOffset = 0;

				// Set on the function before conversion so the element frame and font reflect the
				// 6x6 key.
				fct.setAbsHeight(6);
				fct.setAbsWidth(6);
				fct.setFontSize(18);

				Item item = itemFromRemoteFunction(fct, rem.getId());
				Element elem = elementFromRemoteFunction(fct, rem);

				elem.setItem_id(item.getId());

				int xOffset = digitsRegIndex % 3;

				elem.setX(xOffset * 6);
				elem.setY(yOffset * 6);
				elem.setWidth(6);
				elem.setHeight(6);

				items.add(item);
				nElements.add(elem);

				maxX = 18;

			}

			// If no digit key was found, maxX stays at the minimum from the reset above and
			// replaces the 18 set earlier.
			nGroup.setGrid_size(maxX);

			groups.add(nGroup);
		}

		// Non-widget tablet layouts have their groups merged after all groups are built.
		if (!isWidget && ApplicationContext.getAppContext().isTablet())
			rem.mergeGroups();

		RemoteManager.getAllRemotes();
		// Each top-level item's parent id is passed through RemoteManager's mapping. Any item that
		// still points at this remote's legacy id is then pointed at the new id.
		for (Item item : rem.getItems()) {
			item.setParent_remote_id(RemoteManager.getNewParentRemoteId(item.getParent_remote_id()));
			if(rem.getOriginal_remote_id().equals(item.getParent_remote_id())) {
				item.setParent_remote_id(rem.getId());
			}
		}

		return rem;
	}

	/**
	 * Builds the visual Element for one function. Its name is the function name, and its frame is
	 * the legacy absolute rectangle. Type and colours are derived from the codes.
	 */
	public static Element elementFromRemoteFunction(RemoteFunction fct, Remote rem) {
		Element elem = new Element();

		elem.setId(Utils.randomId());
		elem.setName(fct.getFunction());

		// Shape codes 0 to 5 map to the listed shapes, and any other value falls back to a
		// rectangle.
		switch (fct.getShape()) {
		case 0:
			elem.setShape(Element.Shape.rect);
			break;
		case 1:
			elem.setShape(Element.Shape.tri_topleft);
			break;
		case 2:
			elem.setShape(Element.Shape.tri_topright);
			break;
		case 3:
			elem.setShape(Element.Shape.tri_bottomleft);
			break;
		case 4:
			elem.setShape(Element.Shape.tri_bottomright);
			break;
		case 5:
			elem.setShape(Element.Shape.circle);
			break;
		default:
			elem.setShape(Element.Shape.rect);
			break;
		}

		// ARROWS
		if (fct.getCode1().equals("arrows_pad")) {
			elem.setShape(Element.Shape.cursor);
			HashMap<String, Element> children = new HashMap<String, Element>();
			fct.getFunctionsMacro();
			elem.setChildren(children);
			for (RemoteFunction f : fct.getFunctionsMacro()) {
				if (f.getFunction().equals(Globals.FCT_CURDO)) {
					Element el = elementFromRemoteFunction(f, rem);

					el.setName("ARROW DOWN");

					Item it = itemFromRemoteFunction(f, rem.getId());

					rem.getItems().add(it);

					el.setItem_id(it.getId());
					children.put("bottom", el);

					// Children with no position are pinned to 0,0.
					if (el.getX() == RemoteFunction.NOT_SET) {
						el.setX(0);
						el.setY(0);
					}
				}
				if (f.getFunction().equals(Globals.FCT_CURUP)) {
					Element el = elementFromRemoteFunction(f, rem);

					el.setName("ARROW UP");

					Item it = itemFromRemoteFunction(f, rem.getId());

					rem.getItems().add(it);

					el.setItem_id(it.getId());
					children.put("top", el);

					if (el.getX() == RemoteFunction.NOT_SET) {
						el.setX(0);
						el.setY(0);
					}
				}
				if (f.getFunction().equals(Globals.FCT_CURR)) {
					Element el = elementFromRemoteFunction(f, rem);

					el.setName("ARROW RIGHT");

					Item it = itemFromRemoteFunction(f, rem.getId());

					rem.getItems().add(it);

					el.setItem_id(it.getId());
					children.put("right", el);

					if (el.getX() == RemoteFunction.NOT_SET) {
						el.setX(0);
						el.setY(0);
					}
				}
				if (f.getFunction().equals(Globals.FCT_CURL)) {
					Element el = elementFromRemoteFunction(f, rem);

					el.setName("ARROW LEFT");

					Item it = itemFromRemoteFunction(f, rem.getId());

					rem.getItems().add(it);

					el.setItem_id(it.getId());
					children.put("left", el);

					if (el.getX() == RemoteFunction.NOT_SET) {
						el.setX(0);
						el.setY(0);
					}
				}
				if (f.getFunction().equals(Globals.FCT_BUT1)) {
					Element el = elementFromRemoteFunction(f, rem);

					el.setName("OK");

					Item it = itemFromRemoteFunction(f, rem.getId());

					rem.getItems().add(it);

					el.setItem_id(it.getId());
					children.put("center", el);

					if (el.getX() == RemoteFunction.NOT_SET) {
						el.setX(0);
						el.setY(0);
					}
				}
			}
		}
		
		// Button is the default. The checks below can switch it to slider, colour picker or panel.
		elem.setType(Element.Type.button);
		
		// Uses the function's stored extra key when present, and otherwise parses one from the
		// code string itself.
		if(fct.getCode1().startsWith("KEY_EXTRA_")) {
			WifiExtraKey extraKey = fct.getWifiExtraKey();
			if(extraKey == null) {
				extraKey = WifiExtraKey.fromSerializedString(fct.getCode1());
			}
			
			if(extraKey.getType() == WifiExtraKey.Type.SLIDER) {
				elem.setType(Element.Type.slider);
				elem.setSlider_type(Element.SliderType.simple);
			}
			
			if(extraKey.getType() == WifiExtraKey.Type.COLOR_PICKER) {
				elem.setType(Element.Type.color_picker);
			}
		}
		
		if(fct.getCode1().equals(WifiFeature.SET_SPECIFIC_VOLUME.name())) {
			elem.setType(Element.Type.slider);
			elem.setSlider_type(Element.SliderType.simple);
		}
		
		// Both track-info features become a panel with the media_info sub-type.
		if(fct.getCode1().equals(WifiFeature.GET_CURRENT_TRACK.name()) ||
				fct.getCode1().equals(WifiFeature.UPDATE_CURRENT_TRACK_INFO.name())) {
			elem.setType(Element.Type.panel);
			elem.setSlider_type(Element.SliderType.media_info);
		}
		
		// A colour already starting with # is kept unchanged. Anything else is resolved to an int
		// and re-formatted below.
		String bgColor = fct.getColor();
		
		// The name is first looked up in the named-colour table, then parsed as a colour string,
		// then as a decimal int. If every step fails, col stays null.
		if(bgColor == null || !bgColor.startsWith("#")) {
			Integer col = Globals.BG_COLORS_INTS.get(bgColor);
			if (col == null && bgColor != null) {
				try {
					if(bgColor.trim().length() > 0) {
						try {
							col = Color.parseColor(bgColor);
						} catch(Exception e) {
							col = Integer.parseInt(bgColor);
						}
					}
				} catch (Exception e) {
				}
			}
			
			// A missing colour, or one equal to the theme's default button colour, lets the
			// buttons named green, yellow, red or blue take their fixed colours.
			int defaultPlain = ColorTheme.getDefault().getButtonBgColor();
			int intCol = (col != null) ? col : defaultPlain; // plain
			if(intCol == defaultPlain && elem.getName().equalsIgnoreCase("green")) {
				intCol = Color.parseColor("#4D9F1D");
			}
			if(intCol == defaultPlain && elem.getName().equalsIgnoreCase("yellow")) {
				intCol = Color.parseColor("#F89F28");
			}
			if(intCol == defaultPlain && elem.getName().equalsIgnoreCase("red")) {
				intCol = Color.parseColor("#F1291C");
			}
			if(intCol == defaultPlain && elem.getName().equalsIgnoreCase("blue")) {
				intCol = Color.parseColor("#1B92D3");
			}
			
			// Formats as eight hex digits, alpha first. An int of -16777216 becomes #FF000000.
			bgColor = String.format("#%08X", (0xFFFFFFFF & intCol));
		}
		
		elem.setBg_color(bgColor);
		// The font colour int is written in the same #AARRGGBB form.
		elem.setFg_color(String.format("#%08X", (0xFFFFFFFF & fct.getFontColor())));
		
		elem.setFont_size(fct.getFontSize());
		
		// Widths and heights below 1 are raised to 1 on the function itself, before the frame is
		// built. absX 2, absY 3, width 0, height 4 gives the frame "2,3,1,4".
		if(fct.getAbsWidth() < 1) {
			fct.setAbsWidth(1);
		}
		
		if(fct.getAbsHeight() < 1) {
			fct.setAbsHeight(1);
		}

		elem.setFrame(fct.getAbsX() + "," + fct.getAbsY() + "," + fct.getAbsWidth() + "," + fct.getAbsHeight());

		return elem;
	}

	/**
	 * Builds the behaviour Item for one function with a new random id. The first matching kind
	 * wins: delay, then macro, then wifi, then special, else a plain code. Every kind except wifi
	 * is marked as an IR device.
	 */
	public static Item itemFromRemoteFunction(RemoteFunction fct, String parentRemoteId) {
		Item item = new Item();

		item.setId(Utils.randomId());
		item.setFunction(fct.getFunction());
		item.setCode1(fct.getCode1());
		item.setCode2(fct.getCode2());
		item.setMacro_index(fct.getPlaceInMacro());
		item.setExtra(fct.getExtraData());

		if (fct.isDelay()) {
			item.setAction_type(Item.ActionType.delay);
			item.setDeviceType(Item.DeviceType.ir);
			item.setDelay_length(fct.getDelayLength());
		} else if (fct.isMacro()) {
			item.setDeviceType(Item.DeviceType.ir);
			item.setAction_type(Item.ActionType.macro);
		} else if (fct.isWifi()) {
			item.setDeviceType(Item.DeviceType.wifi);
			item.setAction_type(Item.ActionType.wifi);
		} else if (MigrationHelper.isSpecialCommand(fct)) {
			item.setDeviceType(Item.DeviceType.ir);
			item.setAction_type(Item.ActionType.special);
		} else {
			item.setDeviceType(Item.DeviceType.ir);
			item.setAction_type(Item.ActionType.code);
		}

		// Nested macro functions are converted recursively, each getting its own random id. This
		// happens whenever the list is non-null, not only for macros.
		if (fct.getFunctionsMacro() != null) {
			ArrayList<Item> macros = new ArrayList<Item>();
			for (RemoteFunction macroFct : fct.getFunctionsMacro()) {
				macros.add(MigrationHelper.itemFromRemoteFunction(macroFct, parentRemoteId));
			}
			item.setMacro_items(macros);
		}

		item.setMacro_name(fct.getMacroName());
		item.setRepeat_count(fct.getRepeatCount());
		item.setParent_remote_name(fct.getRemoteSource());
		// The parent id comes from the function, not from the argument. remoteObjToRemote remaps
		// it afterwards.
		item.setParent_remote_id(fct.getRemoteId());
		item.setOriginal_function_name(fct.getOriginalFunctionName());
		item.setIr_blaster_id(fct.getIrBlasterId());

		return item;
	}

	/**
	 * Non-wifi functions always give true. A wifi code starting with KEY_ gives false only when
	 * its extra key exists and is not a BUTTON. Any other wifi code gives true only for the nine
	 * listed features, so MODE_SHUFFLE is true while SET_SPECIFIC_VOLUME is false.
	 */
	public static boolean isPushyButton(RemoteFunction fct) {
		boolean pushy = true;
		if (fct.isWifi()) {
			String key = fct.getCode1();
			if (key.startsWith("KEY_")) {
				if (fct.getWifiExtraKey() != null && fct.getWifiExtraKey().getType() != WifiExtraKey.Type.BUTTON)
					pushy = false;
			} else if (!key.equals(WifiFeature.MODE_SHUFFLE.name()) && !key.equals(WifiFeature.MODE_REPEAT.name())
					&& !key.equals(WifiFeature.TOGGLE_CROSSFADE.name()) && !key.equals(WifiFeature.TOGGLE_FULLSCREEN.name())
					&& !key.equals(WifiFeature.SCROLL_ASPECT_RATIO.name()) && !key.equals(WifiFeature.SEND_STRING_TEXT.name())
					&& !key.equals(WifiFeature.MOUSE_CURSOR.name()) && !key.equals(WifiFeature.GET_CURRENT_PLAYLIST.name())
					&& !key.equals(WifiFeature.GET_ALL_PLAYLISTS.name())) {
				pushy = false;
			}
		}
		return pushy;
	}

	/**
	 * Matches on prefixes, so any code that begins with one of the listed strings counts as
	 * special. A null code is never special.
	 */
	public static boolean isSpecialCommand(RemoteFunction fct) {
		boolean special = false;

		if (fct.getCode1() == null) {
			// no code, not special
		} else if (fct.getCode1().startsWith("network_raw_tcp")) {
			special = true;
		} else if (fct.getCode1().startsWith("network_raw_udp")) {
			special = true;
		} else if (fct.getCode1().startsWith("network_http_get")) {
			special = true;
		} else if (fct.getCode1().startsWith("network_http_post")) {
			special = true;
		} else if (fct.getCode1().startsWith("action_show_remote")) {
			special = true;
		} else if (fct.getCode1().startsWith("action_show_chathead")) {
			special = true;
		} else if (fct.getCode1().startsWith("action_enable_chathead")) {
			special = true;
		} else if (fct.getCode1().startsWith("action_disable_chathead")) {
			special = true;
		} else if (fct.getCode1().startsWith("action_wake_on_lan")) {
			special = true;
		} else if (fct.getCode1().startsWith("action_open_app")) {
			special = true;
		} else if (fct.getCode1().startsWith("action_ifttt_trigger")) {
			special = true;
		} else if (fct.getCode1().startsWith("action_run_tasker_task")) {
			special = true;
		}


		return special;
	}

}
