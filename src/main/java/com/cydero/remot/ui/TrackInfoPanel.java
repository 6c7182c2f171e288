/*
 * A media track panel that shows a title line, an album subtitle, a seek bar and album art for a
 * track taken from a WifiRemote. setTrackInfo posts each update to the UI thread, where
 * uiSetTrackInfo fills the texts, the seek bar and the image, loading art asynchronously and
 * caching the last loaded bitmap by track id. After every size change or layout pass,
 * rearrangeLayout decides one second later which parts fit the current size. The subtitle carries
 * two flags that both paths read and write: its default tag records whether the size allows it,
 * and its R.string.tag tag records whether the current track has an album.
 */
package com.cydero.remot.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.BaseActivity;
import com.cydero.remot.R;
import com.cydero.remot.RemoteActivity;
import com.cydero.remot.ui.material.ColorTheme;
import com.cydero.remot.ui.material.IThemableView;
import com.cydero.remot.ui.material.MaterialDrawable;
import com.cydero.remot.ui.smartimage.SmartImageView;
import com.cydero.remot.wifi.ImageHoldingObject;
import com.cydero.remot.wifi.TrackInfo;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.callbacks.OnWifiImageLoadListener;

public class TrackInfoPanel extends RelativeLayout implements IThemableView {

  private TextView title;
  private TextView subtitle;
  private SeekBarPlus seeker;
  private SmartImageView icon;
  private Runnable detachListener;
  private View root;
  /**
   * Display density scale factor read in init and used to turn dp limits into pixels; for example,
   * 2.0 on a screen where 1dp is 2px.
   */
  public float dpi = 1;
  /**
   * Last loaded album bitmap and the id of the track it belongs to; when the same id comes again,
   * the bitmap is reused so the image is not fetched twice.
   */
  private Bitmap bmpCache;
  private String idCache;
  /**
   * Id of the track last passed to uiSetTrackInfo; image callbacks compare against it to drop art
   * that arrives after a newer track was shown.
   */
  private String currentId;

  public TrackInfoPanel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public TrackInfoPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public TrackInfoPanel(Context context) {
    super(context);
    init();
  }

  /**
   * Has an effect only when the panel lives in a RemoteActivity; the activity's setTextPerButton
   * is applied to both title and subtitle, with an empty string as the text argument.
   */
  public void setTextColor(int size, int color) {
    if (getContext() != null && getContext() instanceof RemoteActivity) {
      RemoteActivity act = (RemoteActivity) getContext();
      act.setTextPerButton(title, "", size, color);
      act.setTextPerButton(subtitle, "", size, color);
    }
  }

  public void init() {
    dpi = getContext().getResources().getDisplayMetrics().density;
    // Inflated with a null parent, so the root keeps no layout params of its own; addView below
    // supplies MATCH_PARENT params.
    root = LayoutInflater.from(getContext())
        .inflate(R.layout.track_info_panel, null);
    title = (TextView) root.findViewById(R.id.title);
    subtitle = (TextView) root.findViewById(R.id.subtitle);

    seeker = (SeekBarPlus) root.findViewById(R.id.seeker);
    icon = (SmartImageView) root.findViewById(R.id.icon);

    // A positive starting max lets rearrangeLayout show the seek bar before any track arrives;
    // uiSetTrackInfo later replaces it with the duration.
    seeker.setMax(100);
    seeker.setTrackTimer(true);
    seeker.setThumbFontSize(8);

    // mark all parts as initially allowed to be shown
    title.setTag(true);
    subtitle.setTag(true);
    seeker.setTag(true);
    icon.setTag(true);

    title.setTypeface(BaseActivity.tf_bold);
    subtitle.setTypeface(BaseActivity.tf);
 
    addView(root, new RelativeLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    rearrangeLayout();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    rearrangeLayout();
  }

  public void setOnDetachListener(Runnable listener) {
    detachListener = listener;
  }

  @Override
  protected void onDetachedFromWindow() {
    if (detachListener != null) {
      detachListener.run();
    }
    super.onDetachedFromWindow();
  }

  /**
   * The decision runs one second after the call and reads getWidth and getHeight at that moment,
   * not at call time; every size change and every layout pass queues its own run.
   */
  public void rearrangeLayout() {
    this.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Below this height the seek bar is hidden; at or above it, the bar is shown only while
        // its max is positive, so a track with no duration keeps it hidden.
        int thresholdFullHeight = ApplicationContext.CELL_SIZE * 5 + 1;
        if (getHeight() < thresholdFullHeight) {
          seeker.setVisibility(View.GONE);
        } else if (seeker.getMax() > 0) {
          seeker.setVisibility(View.VISIBLE);
        }

        // The limits are in dp: at density 2, 200dp is 400px and 100dp is 200px. Narrow and short
        // shows the icon and hides the subtitle; narrow and tall hides the icon to give the
        // subtitle room; wide always shows the icon and hides the subtitle only when short.
        int thresholdFullWidth = (int) (200 * dpi);
        if (getWidth() < thresholdFullWidth) {
          if (getHeight() < (int) (100 * dpi)) {
            icon.setVisibility(View.VISIBLE);
            icon.setTag(true);
            // Hiding clears the default tag, so uiSetTrackInfo will not reshow the subtitle;
            // nothing changes when the keyed tag says the track has no album.
            if (subtitle.getTag(R.string.tag) != null) {
              if ((Boolean) subtitle.getTag(R.string.tag)) {
                subtitle.setTag(false);
                subtitle.setVisibility(View.GONE);
              }
            } else {
              subtitle.setTag(false);
              subtitle.setVisibility(View.GONE);
            }
          } else {
            icon.setVisibility(View.GONE);
            icon.setTag(false);
            // The subtitle is shown only when the track has an album or no track has set the keyed
            // tag yet; with no album it stays hidden and its default tag is left unchanged.
            if (subtitle.getTag(R.string.tag) != null) {
              if ((Boolean) subtitle.getTag(R.string.tag)) {
                subtitle.setTag(true);
                subtitle.setVisibility(View.VISIBLE);
              }
            } else {
              subtitle.setTag(true);
              subtitle.setVisibility(View.VISIBLE);
            }
          }
        } else {
          icon.setVisibility(View.VISIBLE);
          icon.setTag(true);
          if (getHeight() < (int) (100 * dpi)) {
            if (subtitle.getTag(R.string.tag) != null) {
              if ((Boolean) subtitle.getTag(R.string.tag)) {
                subtitle.setTag(false);
                subtitle.setVisibility(View.GONE);
              }
            } else {
              subtitle.setTag(false);
              subtitle.setVisibility(View.GONE);
            }
          } else {
            if (subtitle.getTag(R.string.tag) != null) {
              if ((Boolean) subtitle.getTag(R.string.tag)) {
                subtitle.setTag(true);
                subtitle.setVisibility(View.VISIBLE);
              }
            } else {
              subtitle.setTag(true);
              subtitle.setVisibility(View.VISIBLE);
            }
          }
        }
      }
    }, 1000L);
  }

  
  /**
   * Posts to the view's message queue, so the update runs on the UI thread whatever thread calls
   * this.
   */
  public void setTrackInfo(final WifiRemote wrem, final TrackInfo ti) {
    this.post(new Runnable() {
      @Override
      public void run() {
        uiSetTrackInfo(wrem, ti);
      }
    });
  }

  /**
   * Runs on the UI thread. A null track, or one with neither artist nor track name, leaves the
   * panel unchanged.
   */
  public void uiSetTrackInfo(final WifiRemote wrem, final TrackInfo ti) {
    if (ti == null) {
      return;
    }
    if (ti.getArtist() == null && ti.getTrack() == null) {
      return;
    }
    currentId = ti.getId();
    // Title examples: artist "A" and track "T" give "A - T"; artist "A" with no track gives "A"; a
    // blank artist gives the track name alone.
    if (ti.getArtist() != null && ti.getArtist().trim().length() > 0) {
      title.setText(ti.getTrack() != null ? ti.getArtist() + " - " + ti.getTrack() : ti.getArtist());
    } else {
      title.setText(ti.getTrack());
    }

    // The keyed tag becomes true only when the size also allows the subtitle; a missing or blank
    // album hides the subtitle and marks the keyed tag false, which rearrangeLayout then respects.
    if (ti.getAlbum() != null && ti.getAlbum().trim().length() > 0) {
      // check if initially allowed
      if ((Boolean) subtitle.getTag()) {
        subtitle.setVisibility(View.VISIBLE);
        subtitle.setTag(R.string.tag, true);
      }
      subtitle.setText(ti.getAlbum());
    } else {
      subtitle.setVisibility(View.GONE);
      subtitle.setTag(R.string.tag, false);
    }

    if (ti.getDuration() <= 0) {
      seeker.setVisibility(View.GONE);
    } else {
      // check if initially allowed
      if ((Boolean) seeker.getTag()) {
        seeker.setVisibility(View.VISIBLE);
      }
    }

    // Max is set even for a zero or negative duration, and rearrangeLayout reads it to keep the
    // seek bar hidden.
    seeker.setMax(ti.getDuration());
    seeker.setProgress(ti.getCurrentPosition());

    // With no cached id, any cached bitmap is dropped; a bitmap cached for the same id is handed
    // to the track, so the branch below shows it without loading.
    if (idCache == null) {
      bmpCache = null;
    }

    if (idCache != null && idCache.equals(ti.getId()) && bmpCache != null) {
      ti.setImageBitmap(bmpCache);
    }

    if (ti.getImageBitmap() == null && ti.getImageSource() != null) {
      wrem.loadImage(ti, new OnWifiImageLoadListener() {

        @Override
        public void onImageLoaded(final ImageHoldingObject obj) {
          post(new Runnable() {
            @Override
            public void run() {
              // Null-aware id comparison: if another track was shown since loading began, the late
              // image is discarded and the cache is left alone.
              if (currentId == null ? ti.getId() != null : !currentId.equals(ti.getId())) {
                return;
              }
              // save for later
              obj.ensureMaxBitmapSize(getContext());
              // Shrunk by ensureMaxBitmapSize before caching, then also stored on the track, so a
              // later update with this same object needs no load.
              bmpCache = obj.getImageBitmap();
              idCache = ti.getId();
              icon.setImageBitmap(bmpCache);
              ti.setImageBitmap(bmpCache);
              ensureIconSize();
            }
          });
        }
        
        @Override
        public void onImageLoadFailed(final ImageHoldingObject obj) {
          icon.setImageResource(R.drawable.album_art_placeholder);
        }
      });
    } else {
      // Reached when the track already has a bitmap or has no image source; with no bitmap the
      // placeholder art is shown.
      ti.ensureMaxBitmapSize(getContext());
      icon.setImageBitmap(ti.getImageBitmap());
      if (ti.getImageBitmap() == null) {
        icon.setImageResource(R.drawable.album_art_placeholder);
      }
    }
  }
  
  /**
   * Only acts once the icon has been laid out. Example at density 2: a 240px-tall icon is 120dp,
   * above 90dp, so both sides become 180px; a 100px-tall icon stays 100 by 100.
   */
  private void ensureIconSize() {
    // make the icon square, using its height capped at 90dp
    if (icon.getWidth() > 0) {
      float max = 90;
      int h = icon.getHeight();
      if (h / dpi > max) {
        h = (int)(max * dpi);
      }
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
      lp.width = h;
      lp.height = h;
      icon.setLayoutParams(lp);
    }
  }
  
  /**
   * A disabled panel is dimmed to 80% opacity rather than hidden.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (enabled) {
      setAlpha(1);
    } else {
      setAlpha(0.8f);
    }
  }

  @Override
  public void setTheme(ColorTheme theme) {
    MaterialDrawable drw = new MaterialDrawable(getContext(), "r");
    drw.setTheme(theme);
    // setBackground exists only from API 16 (Jelly Bean), so older releases use
    // setBackgroundDrawable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      setBackgroundDrawable(drw);
    } else {
      setBackground(drw);
    }
    title.setTextColor(theme.getButtonTextColor());
    subtitle.setTextColor(theme.getButtonTextColor());

  }
}
