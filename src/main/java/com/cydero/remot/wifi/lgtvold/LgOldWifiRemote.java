/*
 * Drives a networked TV over HTTP using the host and port held by the WifiRemote base class.
 * discoverDevices runs a UPnP control point and probes each found host with a pairing request; a
 * host whose reply contains "ROAPError" is reported on port 8080. connect posts the PIN, or asks
 * the TV for one, and after a non-empty reply marks the remote connected and reads the current
 * channel, whose fetch then fires the connect callback. Each network action runs on a new thread
 * and posts its results through a main-looper Handler, so listeners run on the UI thread. Channel
 * and app lists arrive as XML parsed with the DOM, and a list entry's meta info decides whether
 * playTrack launches an app or switches channel.
 */
package com.cydero.remot.wifi.lgtvold;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.WifiFeature;
import com.cydero.remot.wifi.WifiFolder;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.WifiRemoteState;
import com.cydero.remot.wifi.WifiUnit;
import com.cydero.remot.wifi.callbacks.OnPlaylistLoadListener;
import com.cydero.remot.wifi.callbacks.OnPlaylistsLoadedListener;
import com.cydero.remot.wifi.callbacks.OnTrackInfoUpdateListener;
import com.cydero.remot.wifi.callbacks.OnWifiConnectCallback;
import com.cydero.remot.wifi.callbacks.OnWifiDiscoveryListener;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;
import com.cydero.remot.wifi.callbacks.OnWifiRemoteStateChangeListener;
import com.cydero.remot.wifi.network.MacAddress;
import com.cydero.remot.wifi.philipstv.HttpConnectionUtils;
import com.cydero.remot.wifi.util.Debug;
import com.cydero.remot.wifi.util.UpnpControlPoint;
import com.cydero.remot.wifi.util.UpnpDummyDisposer;

import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LgOldWifiRemote extends WifiRemote {

  /**
   * Set to true only after a PIN post gets a non-empty reply; nothing in this class sets it back
   * to false.
   */
  private boolean connected = false;
  /**
   * Name handed to the discovery listener for every device that passes isLg.
   */
  private String LG_SMART_IDENTIFIER = "LG Smart TV";
  /**
   * Single track listener; registering replaces the previous one, and it is read from the worker
   * thread in updateCurrentTrack.
   */
  private OnTrackInfoUpdateListener mTrackListener;
  /**
   * Bound to the main looper; worker threads post every listener callback through it so callbacks
   * run on the UI thread.
   */
  private Handler h = new Handler(Looper.getMainLooper());
  /**
   * Assigned in discoverDevices; stopDeviceDiscovery dereferences it, so discovery must have
   * started before it is stopped.
   */
  ControlPoint cp;
  /**
   * Replaced with a new object on each updateCurrentTrack run; null until the first fetch begins,
   * and getCurrentTrack returns it as is.
   */
  TrackInfo mCurrentTrack;
  /**
   * Kept by connect so updateCurrentTrack can report onDeviceConnected after the first channel
   * fetch finishes.
   */
  private OnWifiConnectCallback mConnectListener;
  /**
   * Becomes true after mouseMoveCursor sends the mouse-on request once; nothing resets it, so
   * later moves skip that request.
   */
  boolean isMouseOn = false;
  /**
   * Set only by the one-argument constructor; the no-argument constructor leaves it null.
   */
  private Context ctx;

  public LgOldWifiRemote() {
    super();
  }

  public LgOldWifiRemote(Context ctx) {
    this.ctx = ctx;
  }

  @Override
  public void stopDeviceDiscovery() {
    // Stops the control point created and started in discoverDevices.
    cp.stop();
  }

  @Override
  public void loadImage(final ImageHoldingObject object, final OnWifiImageLoadListener loadListener) {
    if (object.getImageSource() != null && object.getImageSource().equalsIgnoreCase("screenshot")) {
      new Thread() {

        @Override
        public void run() {
          // Screen capture URL is the base host and port followed by the screenshot command path.
          Bitmap bmp = loadScreenshot("http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.COMMAND_GET_SCREENSHOT);
          object.setImageBitmap(bmp);
          h.post(new Runnable() {

            @Override
            public void run() {
              loadListener.onImageLoaded(object);
            }
          });
        }
      }.start();
    }
    if (object.getImageSource() != null && object.getImageSource().equalsIgnoreCase("icon") && object instanceof TrackInfo) {
      Debug.d("#LG LOAD ICON " + ((TrackInfo) object).getTrack());
      new Thread() {

        @Override
        public void run() {
          String name = ((TrackInfo) object).getTrack();
          try {
            // The one-argument encode uses the platform default charset, turning "My App" into
            // "My+App"; if it throws, the raw name is used.
            name = URLEncoder.encode(name);
          } catch (Exception e) {
          }
          // The app id goes into the icon path template, and the encoded name is appended after
          // the formatted result.
          String iconPath = String.format(LgHttpUtils.URL_REQUEST_GET_ICON, ((TrackInfo) object).getId()) + name;

          Bitmap bmp = loadScreenshot("http://" + getIpAddress() + ":" + getPort() + iconPath);
          object.setImageBitmap(bmp);
          h.post(new Runnable() {

            @Override
            public void run() {
              loadListener.onImageLoaded(object);
            }
          });
        }
      }.start();
    }

  }

  @Override
  public void connect(final OnWifiConnectCallback connectListener) {
    mConnectListener = connectListener;

    new Thread() {

      @Override
      public void run() {
        LgHttpUtils httpClient = new LgHttpUtils();
        String url = "http://" + getIpAddress() + ":" + getPort();
        try {

          // Both a null and an empty password take the branch that only asks the TV for a PIN.
          if (getPassword() != null && !getPassword().equals("")) {
            url += LgHttpUtils.URL_REQUEST_AUTH;
            httpClient.setUrl(new URL(url));
            httpClient.setIsPost();
            httpClient.setPostContent(String.format(LgHttpUtils.CONTENT_REQUEST_SEND_PIN, getPassword()));
            // Any non-empty reply body counts as a successful pairing; its content is not
            // inspected.
            if (!httpClient.postData().equals("")) {
              connected = true;
              updateCurrentTrack(true);
            } else {
              h.post(new Runnable() {

                @Override
                public void run() {
                  connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
                }
              });
            }
          } else {
            // no PIN yet: ask the TV to show one and report the connection as not authorized
            url += LgHttpUtils.URL_REQUEST_AUTH;
            httpClient.setUrl(new URL(url));
            httpClient.setIsPost();
            httpClient.setPostContent(LgHttpUtils.CONTENT_REQUEST_AUTH);
            // The reply is ignored; the result is the same error either way.
            httpClient.postData();
            h.post(new Runnable() {

              @Override
              public void run() {

                connectListener.onConnectFailed(OnWifiConnectCallback.ERR_INCORRECT_CREDENTIALS);
              }
            });
          }
        } catch (Exception e) {
          // On a bad URL or network failure the exception is only printed, and neither connect
          // callback fires.
          e.printStackTrace();
        }
      }
    }.start();
  }

  @Override
  public boolean isConnected() {
    // True only after a PIN exchange in connect got a non-empty reply.
    return connected;
  }

  @Override
  public void stopDeviceConnection() {
    // Only logs; a connect thread already running is not interrupted.
    Log.e("LgOldWifiRemote", "stopping connect action");

  }

  @Override
  public void mouseLeftTap() {
    Debug.d("#LG", "mouse tapped");
    new Thread() {

      @Override
      public void run() {
        try {
          LgHttpUtils lgHttpUtils = new LgHttpUtils();
          lgHttpUtils.setUrl(new URL("http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.URL_REQUEST_SEND_CMD));

          lgHttpUtils.setIsPost();
          lgHttpUtils.setPostContent(LgHttpUtils.CONTENT_MOUSE_ENTER);
          lgHttpUtils.postData();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  @Override
  public void mouseMoveCursor(final int deltaXdip, final int deltaYdip) {
    Debug.d("#LG", "mouse cursor moved " + deltaXdip + " px to the right, " + deltaYdip + " px to the bottom");
    new Thread() {

      @Override
      public void run() {
        // For example, deltas 5 and -3 are formatted as the strings "5" and "-3".
        String data = String.format(LgHttpUtils.CONTENT_MOUSE_X_Y, deltaXdip + "", deltaYdip + "");
        Debug.e("#LG SEND X & Y", data);

        try {
          LgHttpUtils lgHttpUtils = new LgHttpUtils();
          lgHttpUtils.setUrl(new URL("http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.URL_REQUEST_SEND_CMD));

          lgHttpUtils.setIsPost();

          if (!isMouseOn) {
            lgHttpUtils.setUrl(new URL("http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.URL_REQUEST_SEND_TEXT));

            lgHttpUtils.setIsPost();
            // Mouse mode is switched on through the text endpoint, not the command endpoint.
            lgHttpUtils.setPostContent(LgHttpUtils.CONTENT_MOUSE_ON);
            String mouseresp = lgHttpUtils.postData();
            Debug.d("#LG MOUSE RESPONSE " + mouseresp);

            // Set whatever the reply says; only an exception from postData skips this line.
            isMouseOn = true;

          }

          // Switches back to the command endpoint for the actual move.
          lgHttpUtils.setUrl(new URL("http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.URL_REQUEST_SEND_CMD));
          lgHttpUtils.setIsPost();
          lgHttpUtils.setPostContent(data);
          String result = lgHttpUtils.postData();
          Debug.d("#LG SENT X&Y RESPONSE " + result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }



  @Override
  public boolean isFeatureSupported(WifiFeature feature) {
    return getSupportedFeatures().contains(feature);
  }

  @Override
  public ArrayList<WifiFeature> getSupportedFeatures() {
    return new ArrayList<WifiFeature>() {

      {
        add(WifiFeature.GET_CURRENT_TRACK);
        add(WifiFeature.UPDATE_CURRENT_TRACK_INFO);
        add(WifiFeature.BROWSE_PLAYLIST);
        add(WifiFeature.GET_CURRENT_PLAYLIST);
        add(WifiFeature.SEND_STRING_TEXT);
        add(WifiFeature.GET_ALL_PLAYLISTS);
        add(WifiFeature.MOUSE_CURSOR);

      }
    };
  }

  @Override
  public void disconnect() {

  }

  @Override
  public void setVolume(int volume) {

  }

  @Override
  public void setUnitVolume(String unitId, int volume) {

  }

  @Override
  public void setBass(int bass) {

  }

  @Override
  public void setTreble(int treble) {

  }

  @Override
  public void setBalance(int balance) {

  }

  @Override
  public List<WifiUnit> getAvailableUnits() {
    return null;
  }

  @Override
  public void getAllPlaylists(OnPlaylistsLoadedListener listener) {
    ArrayList<WifiFolder> folders = new ArrayList<WifiFolder>();
    WifiFolder folder = new WifiFolder();
    folder.setId("1");
    folder.setTitle("All Apps");
    folders.add(folder);

    WifiFolder folder1 = new WifiFolder();
    folder1.setId("2");
    folder1.setTitle("Premium Apps");
    folders.add(folder1);

    WifiFolder folder2 = new WifiFolder();
    folder2.setId("3");
    folder2.setTitle("My Apps");
    folders.add(folder2);

    listener.onPlaylistsLoaded(folders);
  }

  @Override
  public void browse(final WifiFolder rootFolder, final OnPlaylistLoadListener listener) {

    new Thread() {

      @Override
      public void run() {
        try {
          // The id is appended directly; folder "3" gives the apps-list path followed by "3".
          String url = "http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.URL_REQUEST_APPS_LIST + rootFolder.getId();
          String response = HttpConnectionUtils.readFromUrl(url);

          InputSource is = new InputSource(new StringReader(response));
          Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);

          // getElementsByTagName matches data elements at any depth below the root, not only
          // direct children.
          NodeList channels = document.getDocumentElement().getElementsByTagName("data");

          final WifiFolder folder = new WifiFolder();
          folder.setTitle(rootFolder.getTitle());
          folder.setTracks(new ArrayList<TrackInfo>());

          for (int i = 0; i < channels.getLength(); i++) {
            // Child nodes include text nodes such as whitespace; they match none of the names
            // below and are skipped.
            NodeList nl = channels.item(i).getChildNodes();
            TrackInfo folderChild = new TrackInfo();
            for (int j = 0; j < nl.getLength(); j++) {

              if (nl.item(j) != null) {

                if (nl.item(j).getNodeName().equalsIgnoreCase("name")) {
                  folderChild.setTrack(nl.item(j).getTextContent());
                }
                // The auid becomes the id used in the icon path by loadImage and in the launch
                // body by launchApp.
                if (nl.item(j).getNodeName().equalsIgnoreCase("auid")) {
                  folderChild.setId(nl.item(j).getTextContent());
                }
                if (nl.item(j).getNodeName().equalsIgnoreCase("icon_name")) {
                  folderChild.setImageSource(nl.item(j).getTextContent());
                }
                // A non-blank cpid in the meta info is what makes playTrack launch this entry as
                // an app.
                if (nl.item(j).getNodeName().equalsIgnoreCase("cpid")) {
                  folderChild.setMetaInfo(nl.item(j).getTextContent());
                }
              }
            }
            // Overwrites any icon_name value read above, so loadImage always takes its icon branch
            // for these entries.
            folderChild.setImageSource("icon");

            folder.getTracks().add(folderChild);
          }

          h.post(new Runnable() {

            @Override
            public void run() {
              listener.onPlaylistLoaded(folder);
            }
          });
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    }.start();

  }

  @Override
  public void getCurrentPlaylist(final OnPlaylistLoadListener listener) {
    final WifiFolder folderData = new WifiFolder();
    final ArrayList<TrackInfo> tracks = new ArrayList<TrackInfo>();

    new Thread() {

      @Override
      public void run() {

        try {
          String url = "http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.COMMAND_GET_CHANNEL_LIST;

          String response = HttpConnectionUtils.readFromUrl(url);

          InputSource is = new InputSource(new StringReader(response));
          Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
          NodeList channels = root.getElementsByTagName("data");
          for (int i = 0; i < channels.getLength(); i++) {
            NodeList nl = channels.item(i).getChildNodes();
            TrackInfo channel = new TrackInfo();
            // Each part defaults to "" so a missing element still yields a string; a channel
            // without minor gives album "7-".
            String major = "";
            String minor = "";
            String sourceIndex = "";
            String physicalNum = "";

            for (int j = 0; j < nl.getLength(); j++) {
              Node currentNode = nl.item(j);
              if (currentNode != null) {
                // channel name
                if (currentNode.getNodeName().equalsIgnoreCase("chname")) {
                  channel.setTrack(currentNode.getTextContent());
                }
                if (currentNode.getNodeName().equalsIgnoreCase("major")) {
                  major = currentNode.getTextContent();
                }
                if (currentNode.getNodeName().equalsIgnoreCase("minor")) {
                  minor = currentNode.getTextContent();
                }
                if (currentNode.getNodeName().equalsIgnoreCase("sourceIndex")) {
                  sourceIndex = currentNode.getTextContent();
                }
                if (currentNode.getNodeName().equalsIgnoreCase("physicalNum")) {
                  physicalNum = currentNode.getTextContent();
                }
              }
            }
            // For example, major "7" and minor "1" give album "7-1".
            channel.setAlbum(major + "-" + minor);

            // the id holds the ready-made command that switches to this channel
            channel.setId(String.format(LgHttpUtils.CONTENT_CHANGE_CHANNEL, major, minor, sourceIndex, physicalNum));
            // Channels keep the document order of their data elements.
            tracks.add(channel);
          }
          // Reached only if parsing finished; an exception skips it and leaves the folder's tracks
          // unset.
          folderData.setTracks(tracks);

          Debug.d("#LG current playlist data " + response);
        } catch (Exception e) {
          e.printStackTrace();
        }

        h.post(new Runnable() {

          @Override
          public void run() {
            listener.onPlaylistLoaded(folderData);
          }
        });

      }
    }.start();

  }

  /**
   * Called with true from connect and with false after each extra key. Reads the current channel,
   * replaces mCurrentTrack, then posts onDeviceConnected (first connect only) and the track
   * update. When firstConnect is false it waits one second before the request, giving the key
   * press time to take effect first.
   */
  void updateCurrentTrack(final boolean firstConnect) {
    new Thread() {

      @Override
      public void run() {
        try {
          if (!firstConnect) {
            Thread.sleep(1000);
          }
          String url = "http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.COMMAND_GET_CHANNEL;
          // A blocking read on this worker thread, not on the caller's thread.
          String response = HttpConnectionUtils.readFromUrl(url);
          Log.d("channel", response);
          // Replaced before parsing, so a later failure leaves getCurrentTrack returning an empty
          // track rather than the previous one.
          mCurrentTrack = new TrackInfo();
          // Marks the current track so loadImage fetches a screen capture for it.
          mCurrentTrack.setImageSource("screenshot");

          InputSource is = new InputSource(new StringReader(response));
          Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);

          // Only the first data element is used; if there is none, item(0) is null and the next
          // line throws into the catch.
          Node data = document.getDocumentElement().getElementsByTagName("data").item(0);
          NodeList dataList = data.getChildNodes();

          for (int i = 0; i < dataList.getLength(); i++) {
            Node currentNode = dataList.item(i);
            // Here chname fills the album and aprogNme fills the track, whereas in
            // getCurrentPlaylist chname fills the track.
            if (currentNode.getNodeName().equalsIgnoreCase("chname")) {
              mCurrentTrack.setAlbum(currentNode.getTextContent());
            }
            if (currentNode.getNodeName().equalsIgnoreCase("aprogNme")) {
              mCurrentTrack.setTrack(currentNode.getTextContent());
            }
          }

          // The connect callback fires only after this fetch succeeds or fails, not as soon as the
          // PIN is accepted.
          if (firstConnect) {
            h.post(new Runnable() {
              @Override
              public void run() {
                mConnectListener.onDeviceConnected();
              }
            });
          }

          // Checked at run time, so a listener registered during the fetch still receives this
          // update.
          if (mTrackListener != null) {
            h.post(new Runnable() {
              @Override
              public void run() {
                mTrackListener.onTrackInfoUpdated(mCurrentTrack);
              }
            });
          }

        } catch (Exception e) {
          // A failed first fetch still reports a connection, since the PIN was already accepted;
          // the track listener is not called in that case.
          if (firstConnect) {
            h.post(new Runnable() {
              @Override
              public void run() {
                mConnectListener.onDeviceConnected();
              }
            });
          }
        }
      }
    }.start();
  }

  /**
   * Makes two GET requests to the same URL: the first decodes only the image size, the second
   * decodes a downsampled image. A wide or tall result is then cropped to a square. Any exception,
   * including a failed decode, is printed and the method returns null.
   */
  Bitmap loadScreenshot(String url) {

    Bitmap bitmap = null;
    Debug.d("#LG GET ICON URL " + url);
    try {

      // Target edge is 200 dp in pixels; at density 2.0 that is 400 px.
      int thumbSize = (int) (getCtx().getResources().getDisplayMetrics().density * 200);
      URLConnection conn = new URL(url).openConnection();
      BitmapFactory.Options options = new BitmapFactory.Options();
      // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and returns no
      // bitmap.
      options.inJustDecodeBounds = true;
      InputStream in = conn.getInputStream();
      try {
        BitmapFactory.decodeStream(in, null, options);
      } finally {
        in.close();
      }
      // A 1920x1080 image with a 400 px target gives 2, so the second pass decodes about 960x540.
      options.inSampleSize = calculateInSampleSize(options, thumbSize, thumbSize);
      options.inJustDecodeBounds = false;
      // A second connection is opened because the first stream was consumed by the size pass and
      // has been closed.
      InputStream in2 = new URL(url).openConnection().getInputStream();
      try {
        bitmap = BitmapFactory.decodeStream(in2, null, options);
      } finally {
        in2.close();
      }

      // Crops when width and height differ by at least a tenth of the width: for 960x540, 420 >=
      // 96, so min is 540, x offset is (960-540)/2 = 210, giving 540x540. The y offset is 0, so a
      // tall image keeps its top square.
      if (Math.abs(bitmap.getWidth() - bitmap.getHeight()) >= bitmap.getWidth() / 10) {
        int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap resizedbitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - min) / 2, 0, min, min);
        // RECYCLING ORIGINAL BITMAP
        bitmap.recycle();
        bitmap = resizedbitmap;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Returns the power of two to pass as inSampleSize, staying 1 when neither dimension exceeds the
   * request. For 4000x3000 with a 400x400 request the halves are 2000x1500; 1500 and 2000 pass
   * with 1, 750 and 1000 pass with 2, and 375 fails with 4, so the result is 4 and the decode is
   * about 1000x750.
   */
  public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    // Both dimensions must fit for the sample size to stay 1; one oversized side is enough to
    // start halving.
    if (height > reqHeight || width > reqWidth) {

      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and
      // keeps both
      // height and width larger than the requested height and width.
      while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  @Override
  public TrackInfo getCurrentTrack() {
    return mCurrentTrack;
  }

  @Override
  public void sendButtonKey(WifiFeature key) {

  }

  @Override
  public void setModeRepeat() {

  }

  @Override
  public void setModeShuffle() {

  }

  @Override
  public void playTrack(TrackInfo track) {

    if (track.getMetaInfo() != null && track.getMetaInfo().trim().length() != 0) {
      launchApp(track);
    } else {
      launchChannel(track);
    }

  }

  private void launchChannel(final TrackInfo track) {

    new Thread() {

      @Override
      public void run() {
        // The id is posted verbatim as the body, so it must already be a complete command.
        String data = track.getId();
        Debug.e("#LG sending", data);
        try {
          LgHttpUtils lgHttpUtils = new LgHttpUtils();
          lgHttpUtils.setUrl(new URL("http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.URL_REQUEST_SEND_CMD));
          lgHttpUtils.setIsPost();
          lgHttpUtils.setPostContent(data);
          String result = lgHttpUtils.postData();
          Debug.d("#LG SENT TEXT RESPONSE " + result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  private void launchApp(final TrackInfo root) {

    new Thread() {

      @Override
      public void run() {

        // Only the name is escaped with htmlEncode, so "A&B" becomes "A&amp;B"; the id and meta
        // info are inserted unchanged.
        String data = String.format(LgHttpUtils.CONTENT_LAUNCH_APP, root.getId(), TextUtils.htmlEncode(root.getTrack()), root.getMetaInfo());
        Debug.e("#LG OPEN APP " + root.getTrack(), data);
        try {
          LgHttpUtils lgHttpUtils = new LgHttpUtils();
          lgHttpUtils.setUrl(new URL("http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.URL_REQUEST_SEND_CMD));

          lgHttpUtils.setIsPost();
          lgHttpUtils.setPostContent(data);
          String result = lgHttpUtils.postData();
          Debug.d("#LG OPEN APP RESPONSE " + result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();

  }

  @Override
  public void scrollAspectRatio() {

  }

  @Override
  public void seek(int seekPosition) {

  }

  @Override
  public void toggleCrossfade() {

  }

  @Override
  public void toggleFullscreen() {

  }

  @Override
  public void registerTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
    mTrackListener = trackListener;
  }

  @Override
  public void unregisterTrackInfoUpdates(OnTrackInfoUpdateListener trackListener) {
  }

  @Override
  public void sendKeyboardKey(char key) {

  }

  @Override
  public WifiRemoteState getRemoteState() {
    return null;
  }

  @Override
  public void registerWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
  }

  @Override
  public void unregisterWifiStateUpdates(OnWifiRemoteStateChangeListener stateListener) {
  }

  @Override
  public List<WifiExtraKey> getExtraKeys() {

    return new ArrayList<WifiExtraKey>() {

      {
        add(new WifiExtraKey(1, "POWER TOGGLE", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_POWERTOGGLE));
        add(new WifiExtraKey(1, "DIGIT 0", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_0));
        add(new WifiExtraKey(1, "DIGIT 1", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_1));
        add(new WifiExtraKey(1, "DIGIT 2", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_2));
        add(new WifiExtraKey(1, "DIGIT 3", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_3));
        add(new WifiExtraKey(1, "DIGIT 4", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_4));
        add(new WifiExtraKey(1, "DIGIT 5", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_5));
        add(new WifiExtraKey(1, "DIGIT 6", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_6));
        add(new WifiExtraKey(1, "DIGIT 7", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_7));
        add(new WifiExtraKey(1, "DIGIT 8", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_8));
        add(new WifiExtraKey(1, "DIGIT 9", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DIGIT_9));
        add(new WifiExtraKey(1, "ARROW UP", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_ARROWUP));
        add(new WifiExtraKey(1, "ARROW DOWN", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_ARROWDOWN));
        add(new WifiExtraKey(1, "ARROW LEFT", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_ARROWLEFT));
        add(new WifiExtraKey(1, "ARROW RIGHT", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_ARROWRIGHT));
        add(new WifiExtraKey(1, "OK", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_OK));
        add(new WifiExtraKey(1, "MENU", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_MENU));
        add(new WifiExtraKey(1, "BACK", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_BACK));
        add(new WifiExtraKey(1, "VOLUME UP", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_VOLUME_UP));
        add(new WifiExtraKey(1, "VOLUME DOWN", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_VOLUME_DOWN));
        add(new WifiExtraKey(1, "MUTE", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_MUTE));
        add(new WifiExtraKey(1, "CHANNEL UP", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_CHANNEL_UP));
        add(new WifiExtraKey(1, "CHANNEL DOWN", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_CHANNEL_DOWN));
        add(new WifiExtraKey(1, "BLUE", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_BLUE));
        add(new WifiExtraKey(1, "GREEN", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_GREEN));
        add(new WifiExtraKey(1, "RED", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_RED));
        add(new WifiExtraKey(1, "YELLOW", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_YELLOW));
        add(new WifiExtraKey(1, "PLAY", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_PLAY));
        add(new WifiExtraKey(1, "PAUSE", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_PAUSE));
        add(new WifiExtraKey(1, "STOP", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_STOP));
        add(new WifiExtraKey(1, "FFWD", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_FFWD));
        add(new WifiExtraKey(1, "REWIND", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_REWIND));
        add(new WifiExtraKey(1, "SKIP FWD", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_SKIPFWD));
        add(new WifiExtraKey(1, "SKIP BWD", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_SKIPBWD));
        add(new WifiExtraKey(1, "RECORD", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_RECORD));
        add(new WifiExtraKey(1, "RECORD LIST", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_RECORDLIST));
        add(new WifiExtraKey(1, "REPEAT", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_REPEAT));
        add(new WifiExtraKey(1, "LIVE TV", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_LIVETV));
        add(new WifiExtraKey(1, "EPG", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_EPG));
        add(new WifiExtraKey(1, "PRG INFO", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_PRGINFO));
        add(new WifiExtraKey(1, "ASPECT RATIO", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_ASPECTRATIO));
        add(new WifiExtraKey(1, "INPUT EXT", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_INPUTEXT));
        add(new WifiExtraKey(1, "PIP SEC", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_PIPSEC));
        add(new WifiExtraKey(1, "SUBTITLE", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_SUBTITLE));
        add(new WifiExtraKey(1, "PRG LIST", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_PRGLIST));
        add(new WifiExtraKey(1, "TXT", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_TXT));
        add(new WifiExtraKey(1, "MARK", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_MARK));
        add(new WifiExtraKey(1, "3D", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_3D));
        add(new WifiExtraKey(1, "3D LR", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_3D_LR));
        add(new WifiExtraKey(1, "DASH", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_DASH));
        add(new WifiExtraKey(1, "PREV CH", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_PREVCH));
        add(new WifiExtraKey(1, "FAV CH", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_FAVCH));
        add(new WifiExtraKey(1, "Q. MENU", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_QMENU));
        add(new WifiExtraKey(1, "TEXT OPT", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_TEXTOPT));
        add(new WifiExtraKey(1, "AUDIO DESC", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_AUDIODESC));
        add(new WifiExtraKey(1, "ENERGY", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_ENERGY));
        add(new WifiExtraKey(1, "AV MODE", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_AVMODE));
        add(new WifiExtraKey(1, "SIMPLINK", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_SIMPLINK));
        add(new WifiExtraKey(1, "EXIT", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_EXIT));
        add(new WifiExtraKey(1, "RES PROG", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_RESPROG));
        add(new WifiExtraKey(1, "PIP CH UP", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_PIPCHUP));
        add(new WifiExtraKey(1, "PIP CH DOWN", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_PIPCHDOWN));
        add(new WifiExtraKey(1, "SWITCH V.", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_SWITCHVIDEO));
        add(new WifiExtraKey(1, "APPS", WifiExtraKey.Type.BUTTON, 0, 0, KEYCODE_APPS));

      }
    };
  }

  @Override
  public void sendExtraKey(final WifiExtraKey key) {
    new Thread() {

      @Override
      public void run() {
        try {
          // The key's value is formatted into the command template; the OK key sends 20.
          String content = String.format(LgHttpUtils.CONTENT_REQUEST_SEND_COMD, key.getValue());
          LgHttpUtils lgHttpUtils = new LgHttpUtils();
          lgHttpUtils.setUrl(new URL("http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.URL_REQUEST_SEND_CMD));
          lgHttpUtils.setIsPost();
          lgHttpUtils.setPostContent(content);
          String result = lgHttpUtils.postData();

          updateCurrentTrack(false);

          Debug.d("#LG SENDING CMD " + key.getName() + " RESULT: " + result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  @Override
  public void sendText(final String txt) {
    new Thread() {

      @Override
      public void run() {
        String content = String.format(LgHttpUtils.CONTENT_SEND_TEXT, txt);
        Debug.d("#LG SEND TEXT " + content);

        try {
          LgHttpUtils lgHttpUtils = new LgHttpUtils();
          lgHttpUtils.setUrl(new URL("http://" + getIpAddress() + ":" + getPort() + LgHttpUtils.URL_REQUEST_SEND_TEXT));
          lgHttpUtils.setIsPost();
          lgHttpUtils.setPostContent(content);
          String result = lgHttpUtils.postData();
          Debug.d("#LG SENT TEXT RESPONSE " + result);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  @Override
  public void discoverDevices(Context ctx, final OnWifiDiscoveryListener discoveryListener) {
    cp = UpnpControlPoint.getControlPoint();
    cp.setNMPRMode(true);
    UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);

    DeviceChangeListener listener = new DeviceChangeListener() {

      @Override
      public void deviceRemoved(Device dev) {

      }

      @Override
      public void deviceAdded(final Device dev) {
        // The host comes from the URL of the device's description location.
        final String ip = Uri.parse(dev.getLocation()).getHost();
        new Thread() {

          @Override
          public void run() {

            if (isLg(ip)) {
              final int port = Uri.parse(dev.getLocation()).getPort();
              String mac = "";
              try {
                final InetAddress ia = InetAddress.getByName(ip);
                // If the MAC lookup throws, mac stays "" and the device is still reported.
                mac = MacAddress.getHardwareAddress(ip);
              } catch (Exception e) {

              }
              final String finalMac = mac;
              h.post(new Runnable() {
                @Override
                public void run() {
                  // Reports port 8080, the port isLg probed, with an empty final argument.
                  discoveryListener.onWifiRemoteDiscovered(ip, 8080 + "", finalMac, LG_SMART_IDENTIFIER, RemoteType.LGTV_OLD, "");
                }
              });
            }

          }
        }.start();
      }
    };

    // Attached before the replay and before start, so devices found later by start also reach this
    // listener.
    cp.addDeviceChangeListener(listener);

    if (cp.getDeviceList() != null) {
      DeviceList dl = cp.getDeviceList();

      for (int i = 0; i < dl.size(); i++) {
        // Called on the caller's thread, but each call starts its own thread, so probing runs in
        // the background.
        listener.deviceAdded(dl.getDevice(i));
      }
    }

    new Thread() {
      public void run() {

        try {

          // Started off the caller's thread; any exception from start or from setting the disposer
          // is swallowed, and discovery then simply finds nothing.
          cp.start();
          cp.setDeviceDisposer(new UpnpDummyDisposer(cp));

        } catch (Exception e) {
        }
      }
    }.start();

  }

  /**
   * Blocking probe used from worker threads in discoverDevices: a GET to the pairing path on port
   * 8080 returns true only when the reply contains "ROAPError". Any exception or any other reply
   * returns false.
   */
  boolean isLg(String ip) {
    try {
      String url = "http://" + ip + ":" + 8080;
      // an LG TV answers an unauthorized pairing request with a ROAP error
      String resp = HttpConnectionUtils.readFromUrl(url + LgHttpUtils.URL_REQUEST_AUTH);
      if (resp != null && resp.contains("ROAPError")) {
        return true;
      }
    } catch (Exception e) {
    }
    return false;
  }



  // KEYS
  private final static int KEYCODE_POWERTOGGLE = 1;// PowerToggle
  /**
   * Values are sent unchanged as the key number in the command body built by sendExtraKey.
   */
  private final static int KEYCODE_DIGIT_0 = 2;// digit 0
  private final static int KEYCODE_DIGIT_1 = 3;// digit 1
  private final static int KEYCODE_DIGIT_2 = 4;// digit 2
  private final static int KEYCODE_DIGIT_3 = 5;// digit 3
  private final static int KEYCODE_DIGIT_4 = 6;// digit 4
  private final static int KEYCODE_DIGIT_5 = 7;// digit 5
  private final static int KEYCODE_DIGIT_6 = 8;// digit 6
  private final static int KEYCODE_DIGIT_7 = 9;// digit 7
  private final static int KEYCODE_DIGIT_8 = 10;// digit 8
  private final static int KEYCODE_DIGIT_9 = 11;// digit 9
  private final static int KEYCODE_ARROWUP = 12;// ArrowUp
  private final static int KEYCODE_ARROWDOWN = 13;// ArrowDown
  private final static int KEYCODE_ARROWLEFT = 14;// ArrowLeft
  private final static int KEYCODE_ARROWRIGHT = 15;// ArrowRight
  private final static int KEYCODE_OK = 20;// OK (or Enter)
  private final static int KEYCODE_MENU = 21;// Menu
  private final static int KEYCODE_BACK = 23;// Back
  private final static int KEYCODE_VOLUME_UP = 24;// Vol+
  private final static int KEYCODE_VOLUME_DOWN = 25;// Vol-
  private final static int KEYCODE_MUTE = 26;// Mute
  private final static int KEYCODE_CHANNEL_UP = 27;// Channel+
  private final static int KEYCODE_CHANNEL_DOWN = 28;// Channel-
  private final static int KEYCODE_BLUE = 29;// Blue
  private final static int KEYCODE_GREEN = 30;// Green
  private final static int KEYCODE_RED = 31;// Red
  private final static int KEYCODE_YELLOW = 32;// Yellow
  private final static int KEYCODE_PLAY = 33;// play
  private final static int KEYCODE_PAUSE = 34;// pause
  private final static int KEYCODE_STOP = 35;// stop
  private final static int KEYCODE_FFWD = 36;// Fast Forward
  private final static int KEYCODE_REWIND = 37;// Rewind
  private final static int KEYCODE_SKIPFWD = 38;// Skip Forward
  private final static int KEYCODE_SKIPBWD = 39;// Skip Backward
  private final static int KEYCODE_RECORD = 40;// Record
  private final static int KEYCODE_RECORDLIST = 41;// Recording List
  private final static int KEYCODE_REPEAT = 42;// Repeat
  private final static int KEYCODE_LIVETV = 43;// LiveTV (or TV)
  private final static int KEYCODE_EPG = 44;// EPG
  private final static int KEYCODE_PRGINFO = 45;// Program Information
  private final static int KEYCODE_ASPECTRATIO = 46;// Aspect Ratio
  private final static int KEYCODE_INPUTEXT = 47;// AV Input and External Input
  private final static int KEYCODE_PIPSEC = 48;// PIP/Secondary Video
  private final static int KEYCODE_SUBTITLE = 49;// Subtitle
  private final static int KEYCODE_PRGLIST = 50;// Program List
  private final static int KEYCODE_TXT = 51;// Teletext
  private final static int KEYCODE_MARK = 52;// Mark
  private final static int KEYCODE_3D = 400;// 3D
  private final static int KEYCODE_3D_LR = 401;// 3D (L/R change)
  private final static int KEYCODE_DASH = 402;// Dash( - for two digit programming)
  private final static int KEYCODE_PREVCH = 403;// Previous Channel
  private final static int KEYCODE_FAVCH = 404;// Favorite Channel
  private final static int KEYCODE_QMENU = 405;// Quick Menu
  private final static int KEYCODE_TEXTOPT = 406;// Text Option
  private final static int KEYCODE_AUDIODESC = 407;// Audio Description
  private final static int KEYCODE_ENERGY = 409;// ENERGY
  private final static int KEYCODE_AVMODE = 410;// AV MODE
  private final static int KEYCODE_SIMPLINK = 411;// SIMPLINK
  private final static int KEYCODE_EXIT = 412;// EXIT
  private final static int KEYCODE_RESPROG = 413;// Reservation / Program List
  private final static int KEYCODE_PIPCHUP = 414;// PIP Channel +
  private final static int KEYCODE_PIPCHDOWN = 415;// PIP Channel -
  private final static int KEYCODE_SWITCHVIDEO = 416;// Switch video
  private final static int KEYCODE_APPS = 417;// Apps
}
