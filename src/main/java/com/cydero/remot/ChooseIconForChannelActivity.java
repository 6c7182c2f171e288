/*
 * Lets the user pick a channel icon from a server gallery and hands back the path of a local copy.
 * onCreate shows a loading spinner and calls parseAndShowCountries, which fetches a JSON list of
 * countries on a worker thread and fills the list view through uiHandler. Tapping a country stores
 * it in currentCountry, swaps the list for the grid, and createAndShowgrid fetches that country's
 * icon file names the same way. Tapping an icon downloads it into a private app folder. The
 * activity then finishes with RESULT and the file's absolute path under RESULT_PATH. Worker
 * threads write the shared fields and touch views only through uiHandler posts.
 */
package com.cydero.remot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.HttpConnection;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.Globals;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.smartimage.SmartImageView;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class ChooseIconForChannelActivity extends BaseActivity {

  
  
  public static int REQUEST = 876;
  /**
   * Result code passed to setResult once an icon file is fully saved. RESULT_PATH is the extra key
   * that holds that file's absolute path.
   */
  public static int RESULT = 877;
  
  public static String RESULT_PATH = "icon_path";
  
  /**
   * Created with the activity on the UI thread, so runnables posted from the worker threads run
   * where views may be changed.
   */
  Handler uiHandler = new Handler();
  ListView countriesListView;
  ListCountriesAdapter countriesAdapter;
  List<String> countriesSupported;
  GridView gridIconsView;
  /**
   * Holds file names rather than full URLs; each is appended to BASE_URL, "/files/logos/" and
   * currentCountry. A worker thread writes it, and the grid adapter and grid click read it.
   */
  List<String> iconsPerCountryURLs;
  
  /**
   * Jackson type token so readValue builds an ArrayList<String>. Both responses are parsed with
   * it, so each must be a JSON array of strings.
   */
  TypeReference<ArrayList<String>> typeRef = new TypeReference<ArrayList<String>>() {
  };
  
  /**
   * Set before the grid is fetched and reused in the query string, in each grid cell's image URL
   * and in the download URL, so all three point at the same country folder.
   */
  String currentCountry = "";
  
  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setHasActionBar( true );
    
    setContentView( R.layout.choose_icon_gallery );
    enableActionBarSimple( "" );
    findViewById( R.id.parent ).setBackgroundColor( ApplicationContext.getApplicationTheme().getScreenBgColor() );
    
    countriesListView = (ListView) findViewById( R.id.list );
    gridIconsView = (GridView) findViewById( R.id.grid );
    
    actionBarTitle.setText( getString( R.string.channel_titles_country ) );
    
    // Dismissed by the runnable that parseAndShowCountries posts after the adapter is attached.
    showLoading();
    parseAndShowCountries();
    
    countriesListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
      
      @Override
      public void onItemClick( AdapterView<?> parent , View v , int position , long id ) {
        // position indexes countriesSupported, the same list the countries adapter displays, so
        // row and country match.
        currentCountry = countriesSupported.get( position );
        countriesListView.setVisibility( View.GONE );
        gridIconsView.setVisibility( View.VISIBLE );
        createAndShowgrid();
      }
    } );
  }
  
  private void createAndShowgrid() {
    countriesListView.setVisibility( View.GONE );
    gridIconsView.setVisibility( View.VISIBLE );
    new Thread() {
      @Override
      public void run() {
        // The country is appended to the query as it stands, without URL encoding.
        InputStream stream = HttpConnection.getInputStreamFromUrl( Globals.CHANNEL_GALLERY_COUNTRIES + "?country="
                + currentCountry );
        String iconsList = HttpConnection.convertStreamToString( stream );
        Logger.d( "iconsList " + iconsList );
        try {
          iconsPerCountryURLs = ApiConnect.mapper.readValue( iconsList , typeRef );
          // readValue yields null for a JSON null body. Both null and a parse failure leave an
          // empty list, so the adapter's size() never sees null.
          if ( iconsPerCountryURLs == null ) {
            iconsPerCountryURLs = new ArrayList<String>();
          }
          Logger.d( " icons parsed sieze " + iconsPerCountryURLs.size() );
        } catch ( IOException e ) {
          e.printStackTrace();
          iconsPerCountryURLs = new ArrayList<String>();
        }
        uiHandler.post( new Runnable() {
          
          @Override
          public void run() {
            // The cast holds because both branches store an ArrayList: the type token targets
            // ArrayList and the fallbacks create one.
            ChannelsAdapter channelsAdapter = new ChannelsAdapter( (ArrayList<String> ) iconsPerCountryURLs );
            gridIconsView.setAdapter( channelsAdapter );
            actionBarTitle.setText( getString( R.string.channel_choose_icon ) );
            gridIconsView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
              
              @Override
              public void onItemClick( AdapterView<?> parent , View v , final int position , long id ) {
                // The spinner is dismissed on every exit of the worker: a rejected name, a failed
                // and a finished download.
                showLoading();
                new Thread() {
                  public void run() {
                    final File mydir = ApplicationContext.getAppContext().getDir( Globals.FAIRY_ICONS_FOLDER ,
                            Context.MODE_PRIVATE );
                    mydir.mkdir();
                    // The file name comes straight from the server list, so it may hold path
                    // parts; the next check decides whether it may be written.
                    final File iconFile = new File( mydir , iconsPerCountryURLs.get( position ) );
                    // A name that resolves outside mydir is dropped without a result; the spinner
                    // is still dismissed so the screen doesn't stay blocked.
                    if ( !isInsideFolder( mydir , iconFile ) ) {
                      uiHandler.post( new Runnable() {
                        public void run() {
                          dismissLoading();
                        }
                      } );
                      return;
                    }
                    String urlS = Globals.BASE_URL + "/files/logos/" + currentCountry + "/"
                            + iconsPerCountryURLs.get( position );
                    URL url;
                    InputStream is = null;
                    OutputStream os = null;
                    boolean saved = false;
                    try {
                      url = new URL( urlS );
                      is = url.openStream();
                      
                      os = new FileOutputStream( iconFile );
                      
                      // Copies in 2048-byte chunks until read returns -1 at end of stream; only
                      // the bytes actually read in each pass are written.
                      byte[] b = new byte[2048];
                      int length;
                      
                      while ( ( length = is.read( b ) ) != -1 ) {
                        os.write( b , 0 , length );
                      }
                      
                      is.close();
                      os.close();
                      // Set only after the whole copy and both closes succeed. Any IOException,
                      // including FileNotFoundException from opening either stream, leaves it
                      // false.
                      saved = true;
                    } catch ( FileNotFoundException e1 ) {
                      e1.printStackTrace();
                    } catch ( IOException e ) {
                      e.printStackTrace();
                    } finally {
                      // On a failure these close whichever streams were opened. After success both
                      // are already closed and are closed again here.
                      closeQuietly( is );
                      closeQuietly( os );
                    }
                    // A failed download dismisses the spinner and leaves the grid open so another
                    // icon can be tried.
                    if ( !saved ) {
                      uiHandler.post( new Runnable() {
                        public void run() {
                          dismissLoading();
                        }
                      } );
                      return;
                    }
                    
                    // Posted only after the download completed, so the caller gets the path
                    // of a fully written file.
                    uiHandler.post( new Runnable() {
                      public void run() {
                        Logger.d( "path finished save" + mydir.getAbsolutePath() + " " + mydir.list().length );
                        dismissLoading();
                        Intent result = new Intent();
                        result.putExtra( RESULT_PATH , iconFile.getAbsolutePath() );
                        // The caller receives RESULT, not RESULT_OK, with the path under
                        // RESULT_PATH.
                        ChooseIconForChannelActivity.this.setResult( RESULT , result );
                        ChooseIconForChannelActivity.this.finish();
                      }
                    } );
                    
                  };
                }.start();
              }
            } );
          } // run()
        } );
      }
    }.start();
    
  }
  
  /**
   * Compares canonical paths, which resolves ".." and links. The separator is appended so a
   * sibling folder sharing the prefix fails. Example: folder /base/icons and name "../x" give
   * /base/x, which doesn't start with "/base/icons/". An IOException counts as outside.
   */
  private static boolean isInsideFolder( File folder , File file ) {
    try {
      String base = folder.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith( base );
    } catch ( IOException e ) {
      return false;
    }
  }
  
  /**
   * Null-safe close that logs and swallows an IOException, so cleanup in a finally block can't
   * throw.
   */
  private static void closeQuietly( Closeable c ) {
    if ( c == null ) {
      return;
    }
    try {
      c.close();
    } catch ( IOException e ) {
      e.printStackTrace();
    }
  }
  
  /**
   * Shows the list and hides the grid before the fetch, then attaches the adapter and dismisses
   * the onCreate spinner on the UI thread.
   */
  private void parseAndShowCountries() {
    countriesListView.setVisibility( View.VISIBLE );
    gridIconsView.setVisibility( View.GONE );
    new Thread() {
      @Override
      public void run() {
        InputStream stream = HttpConnection.getInputStreamFromUrl( Globals.CHANNEL_GALLERY_COUNTRIES );
        String countries = HttpConnection.convertStreamToString( stream );
        Logger.d( "Countries ", countries );
        try {
          // On a parse failure countriesSupported keeps its previous value, which is null on the
          // first call and is replaced below by an empty list.
          countriesSupported = ApiConnect.mapper.readValue( countries , typeRef );
        } catch ( IOException e ) {
          e.printStackTrace();
        }
        if ( countriesSupported == null ) {
          countriesSupported = new ArrayList<String>();
        }
        // Built on the worker thread but attached only inside the UI post.
        countriesAdapter = new ListCountriesAdapter( ChooseIconForChannelActivity.this , countriesSupported );
        
        uiHandler.post( new Runnable() {
          
          @Override
          public void run() {
            countriesListView.setAdapter( countriesAdapter );
            countriesListView.setDivider( null );
            countriesListView.setSelector( R.drawable.transparent_x );
            dismissLoading();
          }
        } );
      }
    }.start();
    
  }
  
  /**
   * Grid adapter that shows each icon file name as a square image loaded from the server for
   * currentCountry.
   */
  private class ChannelsAdapter extends BaseAdapter {
    
    private final ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER ;
    
    List<String> iconsUrls;
    /**
     * Edge length in dp, multiplied by the screen density for pixels. For example, density 2.0
     * gives 85 × 2.0 = 170 px per side.
     */
    final int imageEdgeDpi = 85;
    
    float dpi;
    
    public ChannelsAdapter( ArrayList<String> icons ) {
      iconsUrls = icons;
      dpi = ApplicationContext.getAppContext().getResources().getDisplayMetrics().density;
    }
    
    @Override
    public int getCount() {
      return iconsUrls.size();
    }
    
    @Override
    public Object getItem( int position ) {
      // No item or id is provided; the grid click handler works from position alone.
      return null;
    }
    
    @Override
    public long getItemId( int position ) {
      return 0;
    }
    
    @Override
    public View getView( int position , View convertView , ViewGroup parent ) {
      
      SmartImageView imageView;
      if ( convertView == null ) {
        imageView = new SmartImageView( ChooseIconForChannelActivity.this );
        AbsListView.LayoutParams params = new AbsListView.LayoutParams( (int) ( dpi * imageEdgeDpi ) ,  (int) ( dpi * imageEdgeDpi ) );
        imageView.setLayoutParams( params );
        imageView.setScaleType( scaleType );
        // Padding is in raw pixels, not dp, so the inset doesn't scale with density.
        imageView.setPadding( 8 , 8 , 8 , 8 );
        // This later call decides the effective scale type, CENTER_INSIDE.
        imageView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
      } else {
        imageView = (SmartImageView) convertView;
      }
      // Built the same way as the download URL, so the icon shown and the file saved come from one
      // address.
      String url = Globals.BASE_URL + "/files/logos/" + currentCountry + "/" + iconsUrls.get( position );
      // Clears whatever a recycled cell showed before the new URL is requested.
      imageView.setImageResource( R.drawable.transparent_x );
      imageView.setImageUrl( url );
      Logger.d( "image url" + url );
      return imageView;
    }
  }
  
  /**
   * Country list adapter that renders each entry as a themed row with a title and a fixed icon.
   */
  private class ListCountriesAdapter extends ArrayAdapter {

    List<String> countries;

    public ListCountriesAdapter( BaseActivity activity , List<String> objects ) {
      super( activity , R.layout.country_row , objects );
      countries = objects;
    }

    @Override
    public int getCount() {
      return countries.size();
    }

    @Override
    public View getView( final int position , View convertView , ViewGroup parent ) {
      View rowView = convertView;
      DeviceView sqView;
      // Only new rows are inflated and styled. The holder is kept in the row's tag so recycled
      // rows just get new text.
      if ( rowView == null ) {
        rowView = getLayoutInflater().inflate( R.layout.brand_row , null );
        float rowHeight = getResources().getDimension( R.dimen.settings_list_row );
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT , (int) rowHeight );
        rowView.setLayoutParams( lp );
        sqView = new DeviceView();
        sqView.title = (TextView) rowView.findViewById( R.id.title );
        sqView.eye = (TextView) rowView.findViewById( R.id.eye );
        AppIcons.setIcon( sqView.eye , "\uf153" );
        sqView.title.setGravity( Gravity.LEFT );
        sqView.title.setTextColor( ApplicationContext.getApplicationTheme().getTextNormal() );
        sqView.title.setTypeface( BaseActivity.FONT_REGULAR );
        rowView.setTag( sqView );
        // Each new row gets its own background drawable, and that drawable's touch listener drives
        // the row's touch feedback.
        MaterialDrawable rowBg = new MaterialDrawable( getContext() , "rt" );
        rowBg.setTheme( ApplicationContext.getApplicationTheme() );
        rowView.setBackgroundDrawable( rowBg );
        rowView.setOnTouchListener( rowBg.buildTouchListener() );
      } else {
        sqView = (DeviceView) rowView.getTag();
      }

      String currString = countries.get( position );
      // A null entry shows as an empty title instead of failing on toUpperCase.
      if ( currString == null ) {
        currString = "";
      }
      
      // For example, "united_kingdom" becomes "UNITED KINGDOM" before Utils.ucWords formats it.
      sqView.title.setText( Utils.ucWords( currString.toUpperCase().replaceAll( "_" , " " ) ) );
      return rowView;
    }

    /**
     * Row holder with the title view and the icon view, found once per inflated row.
     */
    protected class DeviceView {
      protected TextView title;
      protected TextView eye;
    }
  }
}
