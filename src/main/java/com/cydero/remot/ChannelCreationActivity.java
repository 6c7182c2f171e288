/*
 * Lets the user build a channel macro for one remote: a sequence of that remote's commands with a
 * pause after each, shown under a name or an icon. Commands come from generated digit buttons or
 * from FunctionsListActivity results; they are pushed onto stackChannelItems, whose contents are
 * echoed in digitsTrail. buildChannelMacro turns the stack into a fresh hidden macro Item each
 * time it runs. The execute button sends that Item through CommandManager, while the action-bar
 * "more" button stores it in the first remote of kind "macros" and returns it to the caller.
 */
package com.cydero.remot;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.helpers.CommandManager;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.FloatLabelEditText;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.SeekBarPlus;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;

public class ChannelCreationActivity extends BaseActivity implements android.view.View.OnClickListener {

  FloatLabelEditText channelName;
  MaterialButton importIcon;
  /**
   * Holds commands in the order they were chosen; iteration runs bottom to top, which is the order
   * they are displayed, indexed and sent. The remover button pops the most recently added command.
   */
  Stack<Item> stackChannelItems = new Stack<Item>();
  LinearLayout digitsLayout;
  Remote remote;
  CommandManager commandManager;
  TextView digitsTrail;
  ImageButton executeChannel;
  ImageButton importItem;
  /**
   * pause in ms inserted after every command of the channel macro
   */
  long delay = 400L;
  ImageView commandRemover;
  SeekBarPlus seekBarPlus;
  TextView delayText;
  /**
   * Replaced by buildChannelMacro before every execute or save, so it never carries items over
   * from an earlier build.
   */
  Item macroChannel = new Item();
  /**
   * Holds an HTML img tag wrapping the chosen icon's file path, or is empty until an icon is
   * chosen; a non-empty value becomes the macro's display text.
   */
  String iconPath = "";
  public  static String REMOTE_ID ="remote_id";
  private String TAG = "CHANNEL_ACT";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasActionBar(true);
    setContentView(R.layout.channel_creation_activity);
    enableActionBarSimple(getString(R.string.channel_creation_title));
    changeActionBarMenuType(ACTION_BAR.ARROW_LEFT);

    findViewById(R.id.parent).setBackgroundColor(ApplicationContext.getApplicationTheme().getScreenBgColor());
    // The remote looked up from the REMOTE_ID extra must exist: its items feed the digit buttons
    // and its color theme styles them.
    remote = RemoteManager.getRemoteById(getIntent().getStringExtra(REMOTE_ID));
    Log.d(TAG," for remote "+remote.getName());
    initViews();
    commandManager = new CommandManager(this);
  }

  @Override
  public void onClick(View v) {
    // Views are matched by identity and each check stands alone, so at most one branch runs for
    // any view this activity listens to.
    if (v == importIcon) {
      Intent chooseIcon = new Intent(this, ChooseIconForChannelActivity.class);
      startActivityForResult(chooseIcon, ChooseIconForChannelActivity.REQUEST);
    }
    if (v == commandRemover && stackChannelItems.size() > 0) {
      stackChannelItems.pop();
      refreshVisualStack();
    }
    if (v == actionBarMenuIcon) {
      onBackPressed();
    }
    if (v == actionbarMore) {
      // The macro is rebuilt first so the save picks up the current name, icon, delay and stack.
      buildChannelMacro();
      saveMacroandFinish();// also calls finish once saved
    }
    if (v == executeChannel) {
      buildChannelMacro();
      commandManager.sendCode(macroChannel);
    }
    if (v == importItem) {
      Intent result = new Intent(this, FunctionsListActivity.class);
      result.putExtra("remoteID", remote.getId());
      result.putExtra("multiple", getIntent().getBooleanExtra("multiple", false));
      startActivityForResult(result, Globals.RESULT_ALLCODES);
    }
  }

  @Override
  public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    Log.d("IMPORT ", "RESULT " + result);
    // Branches test the result code, not the request code; the called activities use it to signal
    // what kind of data they return.
    if (result == ChooseIconForChannelActivity.RESULT) {
      String path = (String) data.getSerializableExtra(ChooseIconForChannelActivity.RESULT_PATH);
      Logger.d("chosen icon path " + path);
      // The path is stored wrapped in an img tag for HTML-rendered labels; the raw path is used
      // again just below to load the drawable.
      iconPath = "<img src=\"" + path + "\">";
      Drawable image = Drawable.createFromPath(path);
      importIcon.setText("");
      // setBackground exists only from API 16, so older devices fall back to
      // setBackgroundDrawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        importIcon.setBackground(image);
      } else {
        importIcon.setBackgroundDrawable(image);
      }
    }
    if (result == Globals.RESULT_SELECT_FCT || result == Globals.RESULT_ALLCODES) {
      Serializable receivedData = data.getSerializableExtra("function");
      // The extra is either a single Item or a list; from a list only the first entry is pushed,
      // and an empty list adds nothing.
      if (receivedData instanceof Item) {
        stackChannelItems.add((Item) receivedData);
      } else {
        ArrayList<Item> fctArray = (ArrayList<Item>) receivedData;
        if (fctArray.size() > 0) {
          Log.e("IPORTED", fctArray.get(0).getOriginal_function_name() + " / " + fctArray.get(0).getParent_remote_name());
          stackChannelItems.add(fctArray.get(0));
        }
      }
      refreshVisualStack();
    }
  }

  /**
   * Builds the keypad only when the remote has all ten digits. An item qualifies if its lowercased
   * name contains "digit" and, after "digit " is removed and the result trimmed, is "0" to "9":
   * "Digit 5" gives "5", but "Digit5" stays "digit5" and is skipped.
   */
  void putDigitsOnScreen() {
    List<String> digitValues = Arrays.asList(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"});
    // Keyed by the full original name, so keys sort as strings and an item with a duplicate name
    // replaces the earlier one; ten distinct qualifying names are needed.
    TreeMap<String, Item> digits = new TreeMap<String, Item>();
    for (Item itm : remote.getItems()) {
      if (itm.getOriginal_function_name().toLowerCase().contains("digit")) {
        String digit = itm.getOriginal_function_name().toLowerCase().replace("digit ", "").trim();
        if (digitValues.contains(digit)) {
          digits.put(itm.getOriginal_function_name(), itm);
        }
      }
    }
    // Rows are filled three at a time. With keys sorting as 0 to 9, the loop emits rows 0-2, 3-5
    // and 6-8 and leaves 9 in rowDigits; i restarts at 1 because each new row already holds the
    // current key.
    if (digits.size() == 10) {
      int i = 0;
      ArrayList<Item> rowDigits = new ArrayList<Item>();
      for (String key : digits.keySet()) {
        if (i < 3) {
          rowDigits.add(digits.get(key));
          i++;
        } else {
          createDigitsRow(rowDigits);
          i = 1;
          rowDigits = new ArrayList<Item>();
          rowDigits.add(digits.get(key));
        }
      }
      // The last row holds the leftover digit plus every dot-like item found, so it can contain
      // more than three buttons.
      identifyDotButton(rowDigits);
      createDigitsRow(rowDigits);

    }
  }

  /**
   * Appends each item of the remote whose lowercased name, with "digit" removed and trimmed,
   * equals an entry of dotnames; "Digit 10" becomes "10" and matches. Every match goes into the
   * same row.
   */
  void identifyDotButton(ArrayList<Item> buttonsTree) {
    List<String> dotnames = Arrays.asList(new String[]{"-/--", ".", "dot", "100", "100+", "10"});
    for (Item itm : remote.getItems()) {
      String data = itm.getOriginal_function_name().toLowerCase().replace("digit", "").trim();
      if (dotnames.contains(data)) {
        buttonsTree.add(itm);
      }
    }

  }

  /**
   * Each button has weight 1 and zero width, so the buttons in a row share its width equally;
   * tapping one pushes its item and refreshes the trail.
   */
  void createDigitsRow(ArrayList<Item> items) {

    LinearLayout row = new LinearLayout(this);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    row.setLayoutParams(lp);
    for (final Item itm : items) {
      MaterialButton btn = createButton();
      btn.setText(itm.getOriginal_function_name().toLowerCase().replace("digit ", ""));
      row.addView(btn);
      btn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          stackChannelItems.push(itm);
          refreshVisualStack();
        }
      });

    }
    digitsLayout.addView(row);
  }

  /**
   * Renders the stack bottom to top, with each entry followed by " - ". For example, pushing
   * digits 1 then 2 shows "1 - 2 - ", and an empty stack clears the text.
   */
  void refreshVisualStack() {

    ArrayList<Item> items = new ArrayList<Item>(stackChannelItems);
    StringBuilder chanString = new StringBuilder();
    for (Item item : items) {
      chanString.append(item.getOriginal_function_name().toLowerCase().replace("digit ", ""));
      chanString.append(" - ");
    }
    digitsTrail.setText(chanString);
  }

  /**
   * Display text takes the icon tag if one is set, otherwise the typed name, otherwise "Channel
   * NoName"; macro_name always gets the raw typed text, even when it is empty.
   */
  private void buildChannelMacro() {
    macroChannel = new Item();
    macroChannel.setHidden(true);
    if (!iconPath.trim().equals("")) {
      macroChannel.setFunction(iconPath);
    }
    if (channelName.getText().toString().trim().equals("")) {
      macroChannel.setOriginal_function_name("Channel NoName");
      if (iconPath.trim().equals("")) {
        macroChannel.setFunction("Channel NoName");
      }

    } else {
      macroChannel.setOriginal_function_name(channelName.getText().toString());
      if (iconPath.trim().equals("")) {
        macroChannel.setFunction(channelName.getText().toString());
      }
    }


    macroChannel.setMacro_name(channelName.getText().toString());
    macroChannel.setIsAutoCreated(true);
    macroChannel.setAction_type(Item.ActionType.macro);
    // The copy holds the same Item objects, so macro_index is written onto the stacked items
    // themselves.
    ArrayList<Item> itemsMacro = new ArrayList<Item>(stackChannelItems);
    int pos = 0;
    for (Item itm : itemsMacro) {
      itm.setMacro_index(pos++);
      macroChannel.getMacro_items().add(itm);
      // A pause follows every command, including the last. Two commands with a 400 ms delay get
      // indexes 0 command, 1 pause, 2 command, 3 pause; a delay of 0 adds no pauses.
      if (delay > 0) {
        Item delayItem = createDelay(delay, delay + " ms");
        delayItem.setMacro_index(pos++);
        macroChannel.getMacro_items().add(delayItem);
      }
    }

  }

  void saveMacroandFinish() {
    // A channel needs a name or an icon; with neither, an info popup is shown and the activity
    // stays open.
    if (channelName.getText().toString().trim().equals("") && iconPath.trim().equals("")) {
      PopupBuilder builder = new PopupBuilder(this, PopupBuilder.TYPE.INFO_OK);
      builder.setOKLeftButton(getString(R.string.ok));
      builder.setMessage("Please enter a name for your channel OR select an icon by tapping the small icon at the top");
      builder.setTitle(getString(R.string.information));
      builder.display();
    } else {
      // The macro is appended to the first remote of kind "macros" and that remote is saved. The
      // same Item is then returned to the caller under "function" with RESULT_ALLCODES.
      Remote macros = (Remote) RemoteManager.getRemotesByKind("macros").get(0);
      macros.getItems().add(macroChannel);
      RemoteManager.saveRemote(macros);
      Intent res = new Intent();
      res.putExtra("function", macroChannel);
      setResult(Globals.RESULT_ALLCODES, res);
      finish();
    }
  }

  private void initSeekBar() {
    seekBarPlus = (SeekBarPlus) findViewById(R.id.seekbar);
    seekBarPlus.setDisplayOffset(0);
    // The bar starts at the current delay, and every change writes straight back into delay, which
    // the next build uses.
    seekBarPlus.setProgress((int) delay);
    seekBarPlus.setShowPercentage(false);
    delayText.setText(delay + "ms pause");
    seekBarPlus.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        delayText.setText(progress + " ms pause");
        delay = progress;

      }
    });
  }

  /**
   * Views are bound and listeners attached before putDigitsOnScreen runs at the end, because the
   * keypad rows are added to digitsLayout.
   */
  void initViews() {
    remote = RemoteManager.getRemoteById(getIntent().getStringExtra(REMOTE_ID));
    importIcon = (MaterialButton) findViewById(R.id.import_icon);
    channelName = (FloatLabelEditText) findViewById(R.id.edit_Name);
    digitsLayout = (LinearLayout) findViewById(R.id.digits);
    delayText = (TextView) findViewById(R.id.delay);
    digitsTrail = (TextView) findViewById(R.id.digits_trail);
    commandRemover = (ImageView) findViewById(R.id.digit_remover);
    initSeekBar();

    actionbarMore.setVisibility(View.VISIBLE);
    AppIcons.setIcon(actionbarMore, "\uf107");
    importIcon.setOnClickListener(ChannelCreationActivity.this);
    commandRemover.setOnClickListener(ChannelCreationActivity.this);
    actionBarMenuIcon.setOnClickListener(ChannelCreationActivity.this);
    actionbarMore.setOnClickListener(ChannelCreationActivity.this);
    // The placeholder img tag is resolved through IconImageGetter and shown until the user picks
    // an icon.
    importIcon.setText(Html.fromHtml("<img src=\"button_icon_tag\">", IconImageGetter.get(), null));
    putDigitsOnScreen();
    createDigitsToolbarLayout();

  }

  void createDigitsToolbarLayout() {
    executeChannel = (ImageButton) findViewById(R.id.channel_execute);
    executeChannel.setOnClickListener(this);
    importItem = (ImageButton) findViewById(R.id.import_command);
    importItem.setOnClickListener(this);
    MaterialDrawable dr1 = new MaterialDrawable(this, "r");
    dr1.setTheme(ApplicationContext.getApplicationExeColorTheme());
    executeChannel.setBackground(dr1);
    MaterialDrawable dr2 = new MaterialDrawable(this, "r");
    dr2.setTheme(ApplicationContext.getApplicationRecordButtonTheme());
    importItem.setBackground(dr2);
  }

  public MaterialButton createButton() {
    // Zero width with weight 1 lets the buttons share a row; the height is 52 passed through
    // ApplicationContext.toPx.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ApplicationContext.toPx(52.0F));
    lp.weight = 1;
    MaterialButton btn = new MaterialButton(this);
    btn.setTypeface(FONT_BOLD);
    btn.setTextColor(Color.rgb(172, 174, 176));
    btn.setMaxLines(2);
    btn.setGravity(android.view.Gravity.CENTER);
    btn.setEllipsize(TextUtils.TruncateAt.END);
    btn.setTextSize(18);
    btn.setText(" ");
    btn.setLayoutParams(lp);
    btn.setHapticFeedbackEnabled(false);
    btn.setTheme(remote.getColor_theme().toColorTheme());
    btn.setBorderForTransparentButtonsEnabled(true);
    return btn;

  }

  /**
   * Builds a pause step: delay_length holds the milliseconds and parent_remote_name holds the
   * readable label, such as "400 ms".
   */
  Item createDelay(long delay, String readableForm) {
    Item fct = new Item();
    fct.setId(Utils.randomId());
    fct.setAction_type(Item.ActionType.delay);
    fct.setDelay_length((int) delay);
    fct.setFunction(getString(R.string.time_delay));
    fct.setParent_remote_name(readableForm);
    // code1 gets a random number from 20000 to 59998, because nextInt(39999) yields 0 to 39998,
    // followed by ",1,1".
    fct.setCode1((20000 + new Random().nextInt(39999)) + ",1,1");
    return fct;
  }
}
