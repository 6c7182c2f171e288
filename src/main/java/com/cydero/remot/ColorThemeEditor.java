/*
 * Edits the colors of one stored theme, chosen by the "id" extra. Five swatch buttons show the
 * theme's button text, button background, title text, title background and screen background
 * colors. A RemoteDummyView previews the theme. Each swatch opens showColorPickerPopup, whose
 * chosen value is written into currentTheme; the preview is then refreshed and the swatches
 * recolored by applyTheme. Changes stay in memory until onBackPressed stores them through
 * ColorThemeDb. Themes of type 2 or 0 hide the pickers and are never saved.
 */
package com.cydero.remot;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.database.ColorThemeDb;
import com.cydero.remot.database.ColorsDb;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.ui.ColorPickerView;
import com.cydero.remot.ui.PopupBuilder;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.MaterialButton;
import com.cydero.remot.ui.material.RemoteDummyView;
import com.cydero.remot.ui.material.UiUtils;
import com.philips.lighting.hue.sdk.utilities.impl.Color;

import java.util.ArrayList;

public class ColorThemeEditor extends BaseActivity {

  /**
   * Mutated in place by the swatch listeners; only onBackPressed writes it back to the database.
   */
  protected ColorTheme currentTheme = null;
  protected ColorThemeDb db;
  private RemoteDummyView remoteDummyView;
  private MaterialButton buttonText;
  

  private MaterialButton buttonBg;
  private MaterialButton titleText;
  private MaterialButton titleBg;
  private MaterialButton screenBg;
  /**
   * Points at the placeholder button of the most recently built popup. The picker view, the hex
   * field and OK all read or recolor this one shared field.
   */
  MaterialButton currentButton;
  
  private TextView readonlyText;

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setHasActionBar( true );
    // Must run before any listener is attached, because it assigns every view field used below.
    setContentView();
    initActionBar();

    db = new ColorThemeDb();
    // Falls back to theme id 1 when the intent carries no "id" extra.
    currentTheme = db.getTheme( getIntent().getIntExtra( "id" , 1 ) );

    enableActionBarSimple( currentTheme.getName() );
    // The arrow goes through onBackPressed, so leaving by the arrow or the back key both save the
    // theme.
    this.changeActionBarMenuType( ACTION_BAR.ARROW_LEFT );
    
    actionBarMenuIcon.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( View v ) {
        onBackPressed();
      }
    } );

    remoteDummyView.setTheme( currentTheme );

    buttonText.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( View v ) {
        // The first argument is the color type the pick is remembered under.
        showColorPickerPopup( ColorsDb.TYPE_FONT_COLOR , new NumberPicker.OnValueChangeListener() {
          @Override
          public void onValueChange( NumberPicker picker , int oldVal , int newVal ) {
            // The preview is first switched to the default theme and then back to the edited one,
            // and applyTheme then recolors the swatches.
            remoteDummyView.setTheme( ColorTheme.getDefault() );
            currentTheme.setButtonTextColor( newVal );
            remoteDummyView.setTheme( currentTheme );
            applyTheme();
          }
        } );

      }
    } );

    buttonBg.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( View v ) {
        // Button and title backgrounds share the background type, just as both text swatches share
        // the font type, so each pair sees the same recent colors.
        showColorPickerPopup( ColorsDb.TYPE_BACKGROUND_COLOR , new NumberPicker.OnValueChangeListener() {
          @Override
          public void onValueChange( NumberPicker picker , int oldVal , int newVal ) {
            remoteDummyView.setTheme( ColorTheme.getDefault() );
            currentTheme.setButtonBgColor( newVal );
            remoteDummyView.setTheme( currentTheme );
            applyTheme();
          }
        } );

      }
    } );

    titleText.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( View v ) {
        showColorPickerPopup( ColorsDb.TYPE_FONT_COLOR , new NumberPicker.OnValueChangeListener() {
          @Override
          public void onValueChange( NumberPicker picker , int oldVal , int newVal ) {
            remoteDummyView.setTheme( ColorTheme.getDefault() );
            currentTheme.setActionBarTextColor( newVal );
            remoteDummyView.setTheme( currentTheme );
            applyTheme();
          }
        } );

      }
    } );

    titleBg.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( View v ) {
        showColorPickerPopup( ColorsDb.TYPE_BACKGROUND_COLOR , new NumberPicker.OnValueChangeListener() {

          @Override
          public void onValueChange( NumberPicker picker , int oldVal , int newVal ) {
            remoteDummyView.setTheme( ColorTheme.getDefault() );
            currentTheme.setActionBarBgColor( newVal );
            remoteDummyView.setTheme( currentTheme );
            applyTheme();
          }
        } );

      }
    } );

    screenBg.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick( View v ) {
        // Screen background keeps its own recent color list under a separate type.
        showColorPickerPopup( ColorsDb.TYPE_REMOTE_BACKGROUND , new NumberPicker.OnValueChangeListener() {

          @Override
          public void onValueChange( NumberPicker picker , int oldVal , int newVal ) {
            remoteDummyView.setTheme( ColorTheme.getDefault() );
            currentTheme.setScreenBgColor( newVal );
            remoteDummyView.setTheme( currentTheme );
            applyTheme();
          }
        } );

      }
    } );

    // Colors the swatches once from the loaded theme before any pick.
    applyTheme();
    // theme types 2 and 0 are read-only
    if(currentTheme.getThemeType() == 2 || currentTheme.getThemeType() == 0){
      readonlyText.setVisibility(View.VISIBLE);
      readonlyText.setTypeface(FONT_THIN);
      // On read-only themes both picker rows are hidden, so no swatch can be clicked.
      findViewById( R.id.pickersLine1 ).setVisibility(View.GONE);
      findViewById( R.id.pickersLine2 ).setVisibility(View.GONE);
   
    }


  }

  /**
   * Paints each swatch with its theme color and picks one of two fixed label colors, depending on
   * UiUtils.isColorDark for that color, so each label stands apart from its swatch.
   */
  public void applyTheme() {
    buttonText.setBackgroundColor( currentTheme.getButtonTextColor() );

    if ( UiUtils.isColorDark( currentTheme.getButtonTextColor() ) ) {
      buttonText.setTextColor( -3355444 );
    } else {
      buttonText.setTextColor( -12303292 );
    }

    buttonBg.setBackgroundColor( currentTheme.getButtonBgColor() );
    if ( UiUtils.isColorDark( currentTheme.getButtonBgColor() ) ) {
      buttonBg.setTextColor( -3355444 );
    } else {
      buttonBg.setTextColor( -12303292 );
    }

    titleText.setBackgroundColor( currentTheme.getActionBarTextColor() );
    if ( UiUtils.isColorDark( currentTheme.getActionBarTextColor() ) ) {
      titleText.setTextColor( -3355444 );
    } else {
      titleText.setTextColor( -12303292 );
    }

    titleBg.setBackgroundColor( currentTheme.getActionBarBgColor() );
    if ( UiUtils.isColorDark( currentTheme.getActionBarBgColor() ) ) {
      titleBg.setTextColor( -3355444 );
    } else {
      titleBg.setTextColor( -12303292 );
    }

    screenBg.setBackgroundColor( currentTheme.getScreenBgColor() );
    if ( UiUtils.isColorDark( currentTheme.getScreenBgColor() ) ) {
      screenBg.setTextColor( -3355444 );
    } else {
      screenBg.setTextColor( -12303292 );
    }

  }

  /**
   * Inflates the layout, applies the app theme's screen background and looks up all view fields
   * that onCreate and applyTheme depend on.
   */
  public void setContentView() {
    setContentView( R.layout.color_theme_edit );
    RelativeLayout parent = (RelativeLayout) this.findViewById( R.id.parent );
    parent.setBackgroundColor( ApplicationContext.getApplicationTheme().getScreenBgColor() );

    remoteDummyView = (RemoteDummyView) findViewById( R.id.remoteDummy );
    buttonText = (MaterialButton) findViewById( R.id.buttonText );
    buttonBg = (MaterialButton) findViewById( R.id.buttonBg );
    titleText = (MaterialButton) findViewById( R.id.titleText );
    titleBg = (MaterialButton) findViewById( R.id.titleBg );
    screenBg = (MaterialButton) findViewById( R.id.screenBg );
    
    readonlyText = (TextView)findViewById( R.id.layout_hint_text);
  }

  /**
   * Popup to select the color
   * 
   * @param type
   *          the type of the color to save in database
   * @param valueChangeListener
   *          call after the color is picked
   */
  public void showColorPickerPopup(
          final int type ,
          final NumberPicker.OnValueChangeListener valueChangeListener ) {
    // Setup popup

    final com.cydero.remot.ui.PopupBuilder popup = new PopupBuilder( ColorThemeEditor.this , PopupBuilder.TYPE.OK_CANCEL );
    popup.setOKLeftButton( getString( R.string.ok ) ).setCancelRightButton( getString( R.string.cancel ) );
    popup.setTitle( getString( R.string.change_color ) );

    // initing the content view for the popup
    LinearLayout ll = new LinearLayout( this );
    ll.setOrientation( LinearLayout.VERTICAL );

    LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT ,
            ApplicationContext.toPx( 40 ) );
    lpp.leftMargin = ApplicationContext.toPx( 3 );
    lpp.topMargin = ApplicationContext.toPx( 6 );

    // Custom color edit
    final EditText customColorEdit = new EditText( this );
    // Hidden until any color button is long-pressed.
    customColorEdit.setVisibility( View.GONE );
    customColorEdit.setTextColor( -12303292 );
    customColorEdit.setHint( "Hex color. Example: #1234AF" );
    customColorEdit.addTextChangedListener( new TextWatcher() {

      @Override
      public void onTextChanged( CharSequence s , int start , int before , int count ) {
        try {
          // Each edit is parsed as a whole; partial input such as "#12" throws and is ignored. A
          // valid color recolors the placeholder, which OK then applies.
          currentButton.setBackgroundColor( Color.parseColor( "" + s ) );
        } catch ( Exception e ) {

        }

      }

      @Override
      public void beforeTextChanged( CharSequence s , int start , int count , int after ) {

      }

      @Override
      public void afterTextChanged( Editable s ) {

      }
    } );

    // Long click shows the field for typing a hex color

    final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

      @Override
      public boolean onLongClick( View v ) {
        customColorEdit.setVisibility( View.VISIBLE );
        return true;
      }
    };

    final ColorPickerView colorPickerView = new ColorPickerView( this );
    // 180 dp tall color picker placed above the hex field.
    ll.addView( colorPickerView , new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , ApplicationContext
            .toPx( 180 ) ) );
    ll.addView( customColorEdit , new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , ApplicationContext
            .toPx( 40 ) ) );
    // init last colors list
    ll.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT ) );
    final ColorsDb db = new ColorsDb();
    // Previously chosen colors stored for this type, shown as buttons below the picker.
    ArrayList<Integer> list = db.getColors( type );

    // Integer.MAX_VALUE is inserted at index 0 as the placeholder entry. Its alpha byte is 127,
    // above the transparency cutoff, so it is drawn as an ordinary color button.
    list.add( 0 , Integer.valueOf( Integer.MAX_VALUE ) );
    LinearLayout vertical = new LinearLayout( ColorThemeEditor.this );
    vertical.setOrientation( LinearLayout.VERTICAL );

    LinearLayout horizontal = new LinearLayout( ColorThemeEditor.this );
    horizontal.setBaselineAligned( false );
    horizontal.setPadding( ApplicationContext.toPx( 8 ) , ApplicationContext.toPx( 10 ) , ApplicationContext
            .toPx( 8 ) , 0 );
    vertical.addView( horizontal , new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT ,
            LinearLayout.LayoutParams.WRAP_CONTENT ) );

    // Applies the clicked button's color and stores it among the last used colors
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        MaterialButton b = (MaterialButton) v;
        int newValue = b.getBackgroundColor();
        if ( b.getTag() != null && b.getTag().toString().equals( "transparent" ) ) {
          newValue = 0;
        }
        // The picker argument is null; the swatch handlers only use newVal.
        valueChangeListener.onValueChange( null , newValue , newValue );
        popup.hide();

        // verify if the list is already contains the color
        boolean found = false;
        // Scans the list as shown, placeholder included; only a color not yet present is stored,
        // so repeated picks don't pile up in the database.
        for ( int x : list ) {
          if ( x == newValue ) {
            found = true;
          }
        }

        if ( !found ) {
          db.addColor( type , newValue );
        }
      }

    };

    // and finally listen to the selection
    popup.setListner( new IDialogComm() {

      @Override
      public boolean ok() {
        // OK applies the color currently shown on the placeholder button, as if that button had
        // been clicked. While it still shows the placeholder value nothing was picked, so the
        // popup just closes.
        if ( currentButton.getBackgroundColor() == Integer.MAX_VALUE ) {
          popup.hide();
        } else {
          listener.onClick( currentButton );
        }
        return true;
      }

      @Override
      public boolean cancel() {
        return false;
      }
    } );

    // i counts buttons in the current row; after every sixth a new row is started. Example: the
    // placeholder plus 7 stored colors give a row of 6 and a row of 2.
    int i = 0;
    for ( final int color : list ) {

      // Zero width with weight 1 shares each row's width equally among its buttons.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0 , ApplicationContext.toPx( 40 ) );
      lp.weight = 1;
      lp.leftMargin = 1;
      lp.topMargin = 1;

      MaterialButton v = new MaterialButton( ColorThemeEditor.this );
      v.setOnClickListener( listener );
      v.setOnLongClickListener( longClickListener );
      v.setBackgroundColor( color );

      // Nearly transparent colors are shown as a white "TRANSPARENT" button
      if ( Color.alpha( color ) < 10 ) {
        v.setText( "TRANSPARENT" );
        v.setTypeface( FONT_CONDENSED );
        v.setTextColor( -12303292 );
        v.setTextSize( 6f );
        v.setGravity( Gravity.CENTER );
        v.setTag( "transparent" );
        v.setBackgroundColor( -1 );
      }
      horizontal.addView( v , lp );

      i++;
      if ( i > 5 ) {
        i = 0;
        horizontal = new LinearLayout( ColorThemeEditor.this );
        horizontal.setBaselineAligned( false );
        horizontal.setPadding( ApplicationContext.toPx( 8 ) , 0 , ApplicationContext.toPx( 8 ) , 0 );
        vertical.addView( horizontal , new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT ,
                LinearLayout.LayoutParams.WRAP_CONTENT ) );
      }

      // the placeholder entry becomes the button that shows the picked color
      if ( color == Integer.MAX_VALUE ) {
        currentButton = v;
      }

    }

    // Dragging the picker only recolors the placeholder button; nothing is applied or stored until
    // OK or a click on that button.
    colorPickerView.setOnColorChangedListener( new ColorPickerView.OnColorChangedListener() {
      @Override
      public void onColorChanged( int newvalue ) {
        currentButton.setBackgroundColor( newvalue );

      }
    } );
    ll.addView( vertical );

    popup.setCustomContent( ll );

    popup.display();
  }

  // override back button to save the theme to database
  @Override
  public void onBackPressed() {
    // Same read-only check as in onCreate, so themes of type 2 or 0 are never written back.
    if(currentTheme.getThemeType() != 2 && currentTheme.getThemeType() != 0){
      db.updateTheme( currentTheme );
    }
    
    super.onBackPressed();
  }
  


}
