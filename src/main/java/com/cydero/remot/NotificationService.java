/*
 * Builds and posts an ongoing custom notification whose buttons send infrared commands for a
 * remote configuration. onStartCommand either cancels the notification (on the close action) or
 * takes the remote from the intent's "remote" extra, falling back to the first remote of kind
 * "notification", then calls createSmallNotification. That method checks two preference flags,
 * builds a one-row collapsed layout from the remote's cursor group and a 3-by-5 expanded grid from
 * its "other" group, and posts them under NOTIFICATION_SMALL_ID. Each function button wraps a
 * PendingIntent aimed at InfraredService, while the edit and close buttons open
 * NotificationEditorActivity or restart this service with the close action. The notificationRemote
 * field is the state every builder reads, so it must be set first.
 */
package com.cydero.remot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.cydero.remot.controller.IconImageGetter;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.ir.InfraredService;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.ui.material.ImageUtils;
import com.cydero.remot.wifi.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class NotificationService extends BaseService {

    /**
     * Action the close button sends back to this service; onStartCommand matches it to cancel
     * instead of rebuilding.
     */
    public static String ACTION_CLOSE_NOTIFICAITON = "action.close.notification";

    /**
     * Id passed to notify; the expanded view travels inside the same notification as
     * bigContentView, and cancelNotification clears this id and NOTIFICATION_EXPANDED_ID.
     */
    public static int NOTIFICATION_SMALL_ID = 12334;
    public static int NOTIFICATION_EXPANDED_ID = 23445;
    /**
     * Remote whose layout and theme feed every builder and lookup below; onStartCommand assigns it
     * before any of them run, since they all dereference it.
     */
    private Remote notificationRemote;
    /**
     * Shared source of random suffixes for PendingIntent data URIs.
     */
    private static Random rand = new Random();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Debug.d("#NOTIF ON START COMMAND");

        // A null intent, which Android can deliver when it restarts a service, skips the close
        // branch and rebuilds from the default remote.
        if (intent != null && ACTION_CLOSE_NOTIFICAITON.equals(intent.getAction())) {
            cancelNotification();
        } else {

            if(intent!=null && intent.getSerializableExtra("remote")!=null)
                notificationRemote = (Remote)intent.getSerializableExtra("remote");
            else
              notificationRemote = (Remote)RemoteManager.getRemotesByKind("notification").get(0);

            createSmallNotification();
        }

        // The restart behaviour comes from whatever BaseService returns.
        return super.onStartCommand(intent, flags,startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the collapsed row: one button per column from 0 to getWidgetWidth()-1, each labelled
     * by the cursor element whose X equals the column, then the edit/close strip. With width 4,
     * columns 0..3 are built; a column with no element gets an empty label and no click intent.
     */
    RemoteViews constructSmallNotificationLayout(){

        RemoteViews llContainer =  new RemoteViews(getPackageName(), R.layout.notification_root);
        llContainer.removeAllViews(R.id.root);
        llContainer.setInt(R.id.root, "setBackgroundColor",
                notificationRemote.getColor_theme().getButtonBgColorInt());
        IconImageGetter iconGetter = IconImageGetter.get();

        for(int i=0;i <notificationRemote.getWidgetWidth();i++){
            RemoteViews button = new RemoteViews(getPackageName(), R.layout.notification_button);
            button.setViewVisibility(R.id.bottom_line, View.GONE);
            String fct = "";
            Element currFct = retrieveFunctionSmallNotifByX(i);
            if (currFct!=null) fct = currFct.getName();
            // This first label is always replaced in one of the two branches below.
            button.setTextViewText(R.id.btn_txt,
                    Html.fromHtml(fct, IconImageGetter.get(notificationRemote.getColor_theme().getButtonTextColorInt()), null));

            button.setTextColor(R.id.btn_txt, notificationRemote.getColor_theme().getButtonTextColorInt());

            // A name containing an image tag is shown as an icon; the source is taken by stripping
            // the prefix and suffix, so <img src="power"> yields "power".
            if(fct.contains("<img")){
                String source = fct.replace("<img src=\"", "").replace("\">", "").trim();
                button.setViewVisibility(R.id.btn_icon, View.VISIBLE);
                button.setViewVisibility(R.id.btn_txt, View.GONE);
                setButtonIcon(getBaseContext(), button, iconGetter, R.id.btn_icon, source);
            }
            else {
                button.setTextViewText(R.id.btn_txt, Html.fromHtml(fct, iconGetter, null));
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                button.setViewVisibility(R.id.btn_icon, View.INVISIBLE);
            }
            if(i==notificationRemote.getGroupByType(Group.Type.cursor).getElements().size()-1){
            }

            // Only columns backed by an element become clickable.
            if(currFct!=null) {

                Intent commandIntent = new Intent(getBaseContext(), InfraredService.class);
                commandIntent.setAction("com.welvivio.remote.ACTION_SEND_COMMAND");
                // The extra is the remote's item found by the element's item id, not the element
                // itself as in the expanded grid.
                commandIntent.putExtra("function", notificationRemote.getItem(currFct.getItem_id()));
                // A unique data URI makes each Intent differ under filterEquals, so getService
                // with request code 0 yields a separate PendingIntent per button instead of
                // reusing the first one and its extras.
                commandIntent.setData(Uri.parse("file://" + System.currentTimeMillis() +
                        rand.nextInt()));
                PendingIntent intent3 = PendingIntent.getService(getBaseContext(),
                        0, commandIntent, 0);
                button.setOnClickPendingIntent(R.id.root, intent3);
            }
            llContainer.addView(R.id.root, button);
        }

        // The edit/close strip is always appended after the function buttons.
        RemoteViews button = new RemoteViews(getPackageName(), R.layout.notification_edit);
        llContainer.addView(R.id.root, button);
        Intent editIntent = new Intent(getBaseContext(), NotificationEditorActivity.class);
        editIntent.setData(Uri.parse("file://" + System.currentTimeMillis() +
                        rand.nextInt()));
        PendingIntent intent1 = PendingIntent.getActivity(getBaseContext(),
                0, editIntent, 0);
        button.setOnClickPendingIntent(R.id.btn_edit, intent1);

        Intent buttonIntent = new Intent(this, NotificationService.class);
        buttonIntent.setAction(ACTION_CLOSE_NOTIFICAITON);
        buttonIntent.setData(Uri.parse("closer://" + Math.random()));
        PendingIntent btPendingIntent = PendingIntent.getService(this ,
                0, buttonIntent, 0);
        button.setOnClickPendingIntent(R.id.btn_close, btPendingIntent);
        return llContainer;
    }

    /**
     * Builds the expanded grid: 3 rows (j 0..2) of 5 buttons (i 0..4), each labelled by the
     * "other" element at x=i, y=j. The last column hides its right divider and the last row hides
     * its bottom lines, so only interior separators remain.
     */
    RemoteViews constructLargeNotification(){

        RemoteViews llContainer =  new RemoteViews(getPackageName(), R.layout.notification_large);
        llContainer.removeAllViews(R.id.root);
        llContainer.setInt(R.id.root, "setBackgroundColor",
                notificationRemote.getColor_theme().getActionBarBgColorInt());
        IconImageGetter iconGetter = IconImageGetter.get();
        for(int j=0;j<=2;j++) {
            RemoteViews lineLayout = new RemoteViews(getPackageName(), R.layout.notification_root);
            for (int i = 0; i <= 4; i++) {
                RemoteViews button = new RemoteViews(getPackageName(), R.layout.notification_button);
                Element currFct = null;
                String fct ="";
                currFct = retrieveFunctionExpandedNotifByXY(i, j);
                if(currFct!=null) fct = currFct.getName();
                button.setTextViewText(R.id.btn_txt,
                        Html.fromHtml(fct, IconImageGetter.get(notificationRemote.getColor_theme().getActionBarTextColorInt()), null));
                button.setTextColor(R.id.btn_txt, notificationRemote.getColor_theme().getActionBarTextColorInt());
                if(fct.contains("<img")){
                    String source = fct.replace("<img src=\"", "").replace("\">", "").trim();
                    button.setViewVisibility(R.id.btn_icon, View.VISIBLE);
                    button.setViewVisibility(R.id.btn_txt, View.GONE);
                    setButtonIcon(getBaseContext(), button, iconGetter, R.id.btn_icon, source);
                }
                else {
                    button.setTextViewText(R.id.btn_txt, Html.fromHtml(fct, iconGetter, null));
                    button.setViewVisibility(R.id.btn_icon, View.INVISIBLE);
                }
                if(i==4){
                    button.setViewVisibility(R.id.right_line, View.GONE);
                }
                if(j==2){
                    button.setViewVisibility(R.id.bottom_line, View.GONE);
                    button.setViewVisibility(R.id.bottom_line1, View.GONE);
                }
                // Every cell gets a click intent here, even empty ones, whose "function" extra is
                // then null; FLAG_CANCEL_CURRENT replaces any matching PendingIntent already held
                // by the system.
                Intent commandIntent = new Intent(getBaseContext(), InfraredService.class);
                commandIntent.setAction("com.welvivio.remote.ACTION_SEND_COMMAND");
                commandIntent.putExtra("function", currFct);
                commandIntent.setData(Uri.parse("file://" + System.currentTimeMillis() +
                        rand.nextInt()));
                PendingIntent intent3 = PendingIntent.getService(getBaseContext(),
                        0, commandIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                button.setOnClickPendingIntent(R.id.root, intent3);
                lineLayout.addView(R.id.root, button);
            }
            llContainer.addView(R.id.root, lineLayout);
        }
	return llContainer;
    }

    /**
     * Linear scan of the cursor group returning the first element whose X matches, so with
     * duplicates the earliest wins; null if none.
     */
    Element retrieveFunctionSmallNotifByX(int absX){

        for(Element e: notificationRemote.getGroupByType(Group.Type.cursor).getElements()){
            if(e.getX() == absX) return e;
        }
        return null;
    }

    /**
     * If the remote has no "other" group, an empty one with a random id and grid size 5 is created
     * and added to the main layout's groups, changing notificationRemote; then the first element
     * matching both coordinates is returned, or null.
     */
    Element retrieveFunctionExpandedNotifByXY(int absX, int absY){

        Group other = notificationRemote.getGroupByType(Group.Type.other);
        if(other==null){
            other = new Group();
            other.setId(Utils.randomId());
            other.setType(Group.Type.other);
            other.setElements(new ArrayList<Element>());
            other.setGrid_size(5);
            notificationRemote.getMainLayout().getGroups().add(other);
        }

        for(Element e: other.getElements()){
            if(e.getX() == absX && e.getY() == absY) return e;
        }
        return null;
    }

    void createSmallNotification(){

        // Nothing is posted unless the small-state preference equals NOTIF_ON.
        if(!retrieveStringFromPreff(NotificationEditorActivity.NOTIFICATION_SMALL_STATE)
                .equals(NotificationEditorActivity.NOTIF_ON)) return;

        // The expanded view is always built, but attached below only when the expanded-state
        // preference is on.
        RemoteViews expandedView = constructLargeNotification();
        RemoteViews smallContent = constructSmallNotificationLayout();

        // setOngoing keeps the notification from being swiped away; its collapsed content is the
        // custom row.
        Notification notification = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContent(smallContent)
                .setSmallIcon(R.drawable.app_icon_free)
                .build();

        if(retrieveStringFromPreff(NotificationEditorActivity.NOTIFICATION_EXPANDED_STATE)
                .equals(NotificationEditorActivity.NOTIF_ON))
            notification.bigContentView= expandedView;

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_SMALL_ID, notification);
    }


    private static void setButtonIcon(Context ctx, RemoteViews buttonViews, IconImageGetter iconGetter, int btnId, String source){
        // RemoteViews cannot carry a Drawable, so the icon is converted to a bitmap; if conversion
        // gives null the image view keeps its layout default.
        Drawable iconDrawable = iconGetter.getDrawable(source);
        Bitmap bmp = ImageUtils.drawableToBitmap(iconDrawable);
        if(bmp!=null)
            buttonViews.setImageViewBitmap(btnId, bmp);
    }

    @Override
    public boolean isTablet() {
        return false;
    }

    @Override
    public BaseContext getIBaseContext() {
        return null;
    }


    private void cancelNotification() {

        // Both ids are cleared, so the close action removes whichever is showing.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_EXPANDED_ID);
        manager.cancel(NOTIFICATION_SMALL_ID);
    }
}
