/*
 * Turns a newly added remote into automation. It saves tasks for incoming calls and for hardware
 * volume keys, and a sunset light task for some wifi light types. It also places the new remote's
 * buttons on the shared notification remote. Tasks are stored through TaskerService preferences,
 * keyed by a random int id. handleNewRemote assigns notificationRemote, and the notification and
 * removal helpers read that field, so they must run after it. The notification helpers fill fixed
 * x slots in the cursor group: 0 holds power or skip, 1 and 2 hold volume down and up, and 3 and 4
 * hold channel down and up or pause and play. createOrAppendPowerOff separately builds or extends
 * a "power off all" macro.
 */
package com.cydero.remot.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.NotificationEditorActivity;
import com.cydero.remot.NotificationService;
import com.cydero.remot.R;
import com.cydero.remot.WifiListActivity;
import com.cydero.remot.chatheads.TaskerService;
import com.cydero.remot.controller.AlarmUtils;
import com.cydero.remot.controller.LocationUtils;
import com.cydero.remot.controller.RemoteManager;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.fragments.FragmentCategoryGrid;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.Macro;
import com.cydero.remot.model.Task;
import com.cydero.remot.pojo.Element;
import com.cydero.remot.pojo.Group;
import com.cydero.remot.pojo.Item;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.wifi.RemoteType;
import com.cydero.remot.wifi.util.Debug;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class AutoTaskCreator {

    /**
     * Assigned in handleNewRemote to the first remote of kind "notification". handleNotification
     * and removeAllItemsForX dereference it without a null check.
     */
    Remote notificationRemote;

    /**
     * Serves both as the preference default and as the value compared against, so an unset
     * "automated_creation_tasks" counts as enabled.
     */
    public static final String DEFAULT_STATE = "true";

    /**
     * Reloaded from preferences by createTaskHardVolume and existsTask before each use, so it
     * holds whatever list the last of those calls read.
     */
    ArrayList<Task> tasks = new ArrayList<>();

    /**
     * Written from the background thread started in createSunTask, not from the caller's thread.
     */
    LocationUtils.LocationTimezone locationTimezone;

    /**
     * Filled on the same background thread as locationTimezone, from the calculator for the
     * current date.
     */
    Calendar officialCalSunrise;

    Calendar officialCalSunset;


    /**
     * Keys are lowercase function names. Values are element labels, either an img tag naming an
     * icon or plain text. A lookup with a missing key returns null, which then becomes the
     * element's name.
     */
    private static HashMap<String, String> nameIconPair = new HashMap<>();

    static {
		nameIconPair.put("power toggle", "<img src=\"button_icon_power_togle\">");
        nameIconPair.put("ffwd", "<img src=\"button_icon_ffwd\">");
        nameIconPair.put("next", "<img src=\"button_icon_next\">");
		nameIconPair.put("next track", "<img src=\"button_icon_next\">");
        nameIconPair.put("line in", "Line IN");
        nameIconPair.put("skip", "<img src=\"button_icon_skip_next\">");
        nameIconPair.put("play", "<img src=\"button_icon_play\">");
        nameIconPair.put("pause", "<img src=\"button_icon_pause\">");
        nameIconPair.put("mute", "<img src=\"button_icon_mute\">");
        nameIconPair.put("channel up", "<img src=\"button_icon_channel_up\">");
        nameIconPair.put("channel down", "<img src=\"button_icon_channel_down\">");
        nameIconPair.put("ch +", "<img src=\"button_icon_channel_up\">");
        nameIconPair.put("ch -", "<img src=\"button_icon_channel_down\">");
    }

    /**
     * Wifi types treated like audio devices. They allow a mute-on-call task and let a new remote
     * replace the notification's volume buttons.
     */
    private RemoteType[] audioForMuteOnCallArr = {RemoteType.SONOS, RemoteType.SONY_ANDROID_TV, RemoteType.DENON, RemoteType.DENON2014, RemoteType.YAMAHA, RemoteType.ONKYO};

    /**
     * Wifi types that get a pause-on-call task even when their category is not game.
     */
    private RemoteType[] mediaManagerWifiArr = {RemoteType.XBMC, RemoteType.VLC, RemoteType.ROKU, RemoteType.ITUNES, RemoteType.PLEX, RemoteType.FIRE_TV, RemoteType.ANDROID_TV};

    /**
     * Wifi types treated like TVs for the channel slots 3 and 4 of the notification.
     */
    private RemoteType[] channelWifiArr = {RemoteType.ANDROID_TV, RemoteType.DIRECTTV, RemoteType.FREEBOX, RemoteType.LG_TV,
                                            RemoteType.LGTV_OLD ,RemoteType.PANASONIC_TV, RemoteType.SAMSUNG_TV, RemoteType.SHARP_TV, RemoteType.SONY_TV};

    /**
     * Wifi types whose volume tasks outrank category-based remotes in createTaskHardVolume.
     */
    private RemoteType[] hardwareTaskVolumeArr = {RemoteType.SONOS, RemoteType.SONY_ANDROID_TV, RemoteType.DENON, RemoteType.DENON2014, RemoteType.YAMAHA, RemoteType.ONKYO};

    /**
     * Fixed-size list views over the arrays above. They are only queried with contains.
     */
    private List<RemoteType> audioForMuteOnCall = Arrays.asList(audioForMuteOnCallArr);

    private List<RemoteType> mediaManagerWifi = Arrays.asList(mediaManagerWifiArr);

    private List<RemoteType> channelManagerWifi = Arrays.asList(channelWifiArr);

    private List<RemoteType> volumesHardwareWifi= Arrays.asList(hardwareTaskVolumeArr);


    /**
     * Wifi light types that trigger createSunTask. Only PHILIPS_HUE yields an item in
     * retrieveSunItem, so the other types never get a task saved.
     */
    private RemoteType[] sunWiFiRemoteArr = {RemoteType.LIFX, RemoteType.PHILIPS_HUE, RemoteType.TCP_LIGHTS, RemoteType.INSTEON, RemoteType.WEMO_LINK, RemoteType.LIMITLESS_LED};

    private List<RemoteType> sunWifiRemote = Arrays.asList(sunWiFiRemoteArr);

    public AutoTaskCreator() {

    }

    /**
     * Runs only while the "automated_creation_tasks" preference equals "true", which is also its
     * value when unset. Steps run in this order: on-call, hardware volume, wifi tasks for wifi
     * remotes, then notification. An exception in any step ends the remaining steps and is
     * discarded.
     */
    public void handleNewRemote(Remote rmt, Context ctx) {
        try {
            // The whole chain is gated by one string preference. Any value other than "true" skips
            // every step.
            if (ApplicationContext.retrieveStringFromPreff("automated_creation_tasks", DEFAULT_STATE).equals(DEFAULT_STATE)) {
                createTaskOnCall(rmt, ctx);
                createTaskHardVolume(rmt, ctx);
                // Only wifi remotes can get the sunset task, and createWifiTasks additionally
                // requires a non-null wifi remote.
                if (rmt.getType() == Remote.Type.wifi) {
                    createWifiTasks(rmt, ctx);
                }
                // get(0) throws when no notification remote exists. The catch below swallows it,
                // so the notification step is silently skipped.
                notificationRemote = RemoteManager.getRemotesByKind("notification").get(0);
                if (!notificationRemote.isHidden()) {
                    handleNotification(rmt, ctx);
                }
            }

        } catch (Exception e) {

        }
    }

    private void handleNotification(Remote addedRemote, Context ctx) {
        // The slot helpers call getGroupByType(cursor).getElements() without null checks, so the
        // group must exist before any of them runs.
        if (notificationRemote.getGroupByType(Group.Type.cursor) == null) {
            notificationRemote.addEmptyGroup(Group.Type.cursor);
        }
        // Order matters only per slot: each helper clears and refills its own x positions, leaving
        // the other slots as they are.
        handleButton0(addedRemote, notificationRemote);
        handleButtons12(addedRemote, notificationRemote);
        handleButtons34(addedRemote, notificationRemote);
        // The service is started only when the notification holds more than two items, for example
        // power plus the two volume buttons.
        if (notificationRemote.getItems().size() > 2) {
            for (Item itm : notificationRemote.getItems()) {
                Debug.e("#notif_item", itm.getOriginal_function_name() + " / " + itm.getParent_remote_name() + " / " + itm.getId());
            }
            for (Element el : notificationRemote.getGroupByType(Group.Type.cursor).getElements()) {
                Debug.e("#notif_el", el.getName() + " / " + el.getItem_id());
            }
            // Widget width is the highest occupied x plus one. For example, elements at x 0 to 4
            // give width 5, and a lone element at x 0 gives width 1.
            int x = 0;
            for (Element el : notificationRemote.getGroupByType(Group.Type.cursor).getElements()) {
                x = Math.max(el.getX(), x);
            }
            notificationRemote.setWidgetWidth(x + 1);
            RemoteManager.saveRemote(notificationRemote);
            // Switches the small notification preference on before starting the service with the
            // updated remote.
            putStringToPreff(ctx, NotificationEditorActivity.NOTIFICATION_SMALL_STATE, NotificationEditorActivity.NOTIF_ON);
            Intent intent = new Intent(ctx, NotificationService.class);
            intent.putExtra("remote", notificationRemote);
            ctx.startService(intent);
        }
        // Runs whether or not the service was started, so the show and hide wifi tasks can exist
        // before the notification has enough buttons.
        createNotifOnWiFiTasks(ctx);
    }

    /**
     * Fills slot x=0. A TV remote with a power toggle replaces whatever sits there. Any other
     * remote adds its first skip-like button without clearing the slot first.
     */
    private void handleButton0(Remote remote, Remote notificationRemote) {
        Debug.d("#NOTIF HANDLE BUTTON 0");
        Item itm = retrieveButton(remote, "power toggle");
        if (remote.getCategory().equals(FragmentCategoryGrid.CAT_TV) && itm != null) {
            // Deletes every element at x=0 together with its item, so the power toggle becomes the
            // only button in that slot.
            removeItemFromNotification(0);
            if (itm != null) {
                Item it = itm.clone();
                Element el = Element.createForItem(notificationRemote, it);
                // The clone keeps the function but records the added remote as its parent, so the
                // notification button drives that remote.
                it.setParent_remote_id(remote.getId());
                el.setItem_id(it.getId());
                el.setX(0);
                el.setY(0);
                // Looks up the "power toggle" key, which maps to the power icon regardless of how
                // the original button was spelled.
                el.setName(nameIconPair.get(("Power Toggle").toLowerCase()));
                notificationRemote.getGroupByType(Group.Type.cursor).getElements().add(el);
                notificationRemote.getItems().add(it);
            }
        }
        else{
			// Names are tried in this order, so for example "ffwd" wins over "next" even if a next
			// button comes earlier in the item list.
			itm = retrieveButton(remote, "ffwd", "next", "line in", "skip");
			if (itm != null) {
				Item it = itm.clone();
				Element el = Element.createForItem(notificationRemote, it);
				it.setParent_remote_id(remote.getId());
				el.setItem_id(it.getId());
				el.setX(0);
				el.setY(0);
				// Only exact keys get an icon. For example, "FFWD" becomes "ffwd", which maps to
				// the ffwd icon, while a name like "skip >>" has no key and leaves the name null.
				el.setName(nameIconPair.get(itm.getOriginal_function_name().toLowerCase().trim()));
				notificationRemote.getGroupByType(Group.Type.cursor).getElements().add(el);
				notificationRemote.getItems().add(it);
			}
		}
    }


    /**
     * Fills slots x=1 (volume down) and x=2 (volume up). It acts only when the added remote has
     * both buttons, matched by substring as in retrieveButton.
     */
    private void handleButtons12(Remote addedRemote, Remote notificationRemote) {
        Debug.d("#NOTIF HANDLE BUTTON 1 2");
        Item itm = retrieveButton(addedRemote, "volume up", "vol +");
        Item itm2 = retrieveButton(addedRemote, "volume down", "vol -");
        if (itm != null && itm2 != null) {
            Item volUp = retrieveButton(notificationRemote, "volume up", "vol +");
            Item volDown = retrieveButton(notificationRemote, "volume down", "vol -");
            // Audio category remotes, and wifi types from the audio list, take over the volume
            // slots from any remote already placed there.
            if (addedRemote.getCategory().equals(FragmentCategoryGrid.CAT_AUDIO)
                    || (addedRemote.getWifi_remote() != null && audioForMuteOnCall.contains(RemoteType.findByWifiRemote(addedRemote.getWifi_remote())))) {
                if (volUp != null && volDown != null) {
                    // Each call removes all elements at that x and their items. The local
                    // references are then nulled so that the add block below runs.
                    removeItemFromNotification(1);
                    removeItemFromNotification(2);
                    volUp = null;
                    volDown = null;
                }
            } else {
                if (volUp != null && volDown != null) {
                    // A non-audio remote never displaces volume buttons that are already present
                    // in both slots.
                    return;
                }
            }
            // Adds only when neither volume button is present. If just one of the two is on the
            // notification, nothing is added for a non-audio remote.
            if (volUp == null && volDown == null) {
                Item it2 = itm2.clone();
                // Here the item is added to the notification before createForItem, which is the
                // reverse of the order used in the other slot helpers.
                notificationRemote.getItems().add(it2);
                Element el2 = Element.createForItem(notificationRemote, it2);
                it2.setParent_remote_id(addedRemote.getId());
                el2.setItem_id(it2.getId());
                el2.setX(1);
                el2.setY(0);
                el2.setName("<img src=\"button_icon_volume_down\">");
                notificationRemote.getGroupByType(Group.Type.cursor).getElements().add(el2);

                Item it = itm.clone();
                notificationRemote.getItems().add(it);
                Element el = Element.createForItem(notificationRemote, it);
                it.setParent_remote_id(addedRemote.getId());
                el.setItem_id(it.getId());
                el.setX(2);
                el.setY(0);
                el.setName("<img src=\"button_icon_volume_up\">");
                notificationRemote.getGroupByType(Group.Type.cursor).getElements().add(el);
            }
        }
    }

    /**
     * Fills slot x=3 (channel down, or pause or mute) and slot x=4 (channel up, or play).
     */
    private void handleButtons34(Remote addedRemote, Remote notificationRemote) {
        Item chUp = retrieveButton(addedRemote, "channel up", "ch +");
        Item chDown = retrieveButton(addedRemote,"channel down" , "ch -");
        String name1 = "", name2 = "";
        if (addedRemote.getCategory().equals(FragmentCategoryGrid.CAT_TV)
                || addedRemote.getCategory().equals(FragmentCategoryGrid.CAT_TOPBOX)
                || (addedRemote.getWifi_remote() != null && channelManagerWifi.contains(RemoteType.findByWifiRemote(addedRemote.getWifi_remote())))) {
            if (chUp != null && chDown != null) {
                removeItemFromNotification(3);
                removeItemFromNotification(4);
                name1 = chUp.getOriginal_function_name();
                name2 = chDown.getOriginal_function_name();
            }
        } else {
            // Other remotes fall back to play and pause-or-mute only if they have no channel
            // buttons at all. A remote with exactly one channel button leaves both slots
            // untouched.
            if (chUp == null && chDown == null) {
                chUp = retrieveButton(addedRemote, "play");
                chDown = retrieveButton(addedRemote, "pause", "mute");
                if (chUp != null && chDown != null) {
                    name1 = chUp.getOriginal_function_name();
                    name2 = chDown.getOriginal_function_name();
                }
            }
        }
        // Both buttons must be found. The labels depend on name1 and name2, which stay empty
        // unless one of the branches above set them.
        if (chUp != null && chDown != null) {
            Item it = chUp.clone();
            Element el = Element.createForItem(notificationRemote, it);
            it.setParent_remote_id(addedRemote.getId());
            el.setItem_id(it.getId());
            el.setX(4);
            el.setY(0);
            notificationRemote.getItems().add(it);
            // The check is a substring test. For example, "CH +" lowercases to "ch +", which
            // contains "ch" and gets the channel up icon.
            if (name1.toLowerCase().contains("ch")) {
                el.setName(nameIconPair.get("channel up"));
            }
            else if (name1.toLowerCase().contains("play")) {
                el.setName(nameIconPair.get("play"));
            }
            notificationRemote.getGroupByType(Group.Type.cursor).getElements().add(el);
            Item it2 = chDown.clone();
            Element el2 = Element.createForItem(notificationRemote, it2);
            it2.setParent_remote_id(addedRemote.getId());
            el2.setItem_id(it2.getId());
            el2.setX(3);
            el2.setY(0);
            notificationRemote.getItems().add(it2);
            if (name2.toLowerCase().contains("ch")) {
                el2.setName(nameIconPair.get("channel down"));
            }
            else {
                // These are two independent checks, so a name containing both "pause" and "mute"
                // ends up with the mute icon.
                if (name2.toLowerCase().contains("pause")) {
                    el2.setName(nameIconPair.get("pause"));
                }
                if (name2.toLowerCase().contains("mute")) {
                    el2.setName(nameIconPair.get("mute"));
                }
            }
            notificationRemote.getGroupByType(Group.Type.cursor).getElements().add(el2);

        }
    }

    /**
     * Creates a pair of tasks that show the notification on connecting to the current SSID and
     * hide it on disconnecting from it. Nothing is created if either action already exists as any
     * task, auto-created or not.
     */
    void createNotifOnWiFiTasks(Context ctx) {
        if (WifiListActivity.isConnectedToWiFi(ctx)) {
            if (!existsTask(ctx, "com.cydero.remot.tasks.wifi") && !existsTask(ctx, "com.cydero.remot.tasks.wifi_disconnect")) {
                WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // Both tasks store the SSID reported at this moment as their extra string, so they
                // are bound to the network the phone is on now.
                if (wifiInfo != null) {
                    Item wifiFunction = new Item();
                    wifiFunction.setAction_type(Item.ActionType.special);
                    // The special action code tells the task to show the notification. The second
                    // task below uses the hide code.
                    wifiFunction.setCode1("action_show_notif");
                    wifiFunction.setFunction(ctx.getString(R.string.notification_show));
                    Task tsk = new Task();
                    // Ids come from randomInt and are not checked against existing task ids.
                    tsk.setId(randomInt());
                    tsk.setAction("com.cydero.remot.tasks.wifi");
                    tsk.setConditionTitle(ctx.getString(R.string.task_connect_wifi));
                    tsk.setConditionSubtitle(ctx.getString(R.string.task_connect_wifi));
                    tsk.setExtraString(wifiInfo.getSSID());
                    tsk.setFunction(wifiFunction);
                    tsk.setName(ctx.getString(R.string.task_conn_wifi_notif_title));
                    tsk.setDisabled(false);
                    tsk.setAutoCreated(true);
                    TaskerService.putTaskToPreff(ctx, tsk, tsk.getId() + "");

                    Item wifiFunction1 = new Item();
                    wifiFunction1.setAction_type(Item.ActionType.special);
                    wifiFunction1.setCode1("action_hide_notif");
                    wifiFunction1.setFunction(ctx.getString(R.string.notification_hide));
                    Task tsk1 = new Task();
                    tsk1.setId(randomInt());
                    tsk1.setAction("com.cydero.remot.tasks.wifi_disconnect");
                    tsk1.setConditionTitle(ctx.getString(R.string.task_disconnect_wifi));
                    tsk1.setConditionSubtitle(ctx.getString(R.string.task_disconnect_wifi));
                    tsk1.setExtraString(wifiInfo.getSSID());
                    tsk1.setFunction(wifiFunction1);
                    tsk1.setName(ctx.getString(R.string.task_conn_wifi_hide_notif_title));
                    tsk1.setDisabled(false);
                    tsk1.setAutoCreated(true);
                    TaskerService.putTaskToPreff(ctx, tsk1, tsk1.getId() + "");
                }
            }
        }
    }


    /**
     * Calls removeAllItemsForX until it reports that nothing was removed, so every element at that
     * x is cleared, not only the first one.
     */
    private void removeItemFromNotification(int position) {
        while (removeAllItemsForX(position)) {

        }
    }

    /**
     * Returns true only when an element at the given x was removed. The item whose id equals that
     * element's item id is removed with it.
     */
    private boolean removeAllItemsForX(int position) {
        // Each call removes at most one element and the item whose id equals that element's item
        // id.
        String id = "";
        boolean removed = false;
        for (Element el : notificationRemote.getGroupByType(Group.Type.cursor).getElements()) {
            if (el.getX() == position) {
                id = el.getItem_id();
                notificationRemote.getGroupByType(Group.Type.cursor).getElements().remove(el);
                removed = true;
                // Breaking right after remove ends the for-each loop, which avoids the
                // ConcurrentModificationException that continuing the iteration over the modified
                // list would raise.
                break;
            }
        }
        for (Item itm : notificationRemote.getItems()) {
            if (itm.getId().equals(id)) {
                notificationRemote.getItems().remove(itm);
                break;
            }
        }
		return removed;
    }

    /**
     * Removes the first item whose lowercased original name contains name, then the first cursor
     * element pointing at that item. name must already be lowercase to match.
     */
    private void removeItem(Remote rmt, String name) {
        String id = "";
        for (Item fct : rmt.getItems()) {
            if (fct.getOriginal_function_name().toLowerCase().contains(name)) {
                id = fct.getId();
                rmt.getItems().remove(fct);
                break;
            }
        }
        for (Element el : rmt.getGroupByType(Group.Type.cursor).getElements()) {
            if (el.getItem_id().equals(id)) {
                rmt.getGroupByType(Group.Type.cursor).getElements().remove(el);
                break;
            }
        }
    }

    /**
     * Hardware volume ONLY !!!
     */
    private void createTaskHardVolume(Remote addedRemote, Context ctx) {
        // Both volume buttons are looked up independently, so a remote with only volume up still
        // affects the up task.
        Item fctVolUp = retrieveButton(addedRemote, "volume up", "vol +");
        Item fctVolDown = retrieveButton(addedRemote, "volume down", "vol -");
        tasks = TaskerService.getAllTasksFromPreff(ctx);
        ArrayList<String> categories = new ArrayList<>();
        categories.add(FragmentCategoryGrid.CAT_PROJECTOR);
        categories.add(FragmentCategoryGrid.CAT_GAME);
        categories.add(FragmentCategoryGrid.CAT_TOPBOX);
        categories.add(FragmentCategoryGrid.CAT_TV);
        categories.add(FragmentCategoryGrid.CAT_AUDIO);
        // Priority is the category's index in the list below: projector 0, game 1, top box 2, TV
        // 3, audio 4. An unknown category gives -1, wifi types in the hardware volume list give
        // 100, and other wifi remotes give 0.
        int addedRemotePriority = 0;
        if (addedRemote.getType() == Remote.Type.wifi && addedRemote.getWifi_remote() != null) {
            RemoteType rt = RemoteType.findByWifiRemote(addedRemote.getWifi_remote());
            if (volumesHardwareWifi.contains(rt)) {
                addedRemotePriority = 100;
            }
        } else {
            addedRemotePriority = categories.indexOf(addedRemote.getCategory());
        }
        boolean alreadyExistent = false;
        for (Task tsk : tasks) {
            if (tsk.isAutoCreated()) {
                if (tsk.getAction().equals("com.cydero.remot.tasks.volume_up") && fctVolUp != null) {
                    // The existing task's priority comes from the category of its function's
                    // parent remote. The same index table applies.
                    int currentPriority = categories.indexOf(tsk.getFunction().getParentRemote().getCategory());
                    if (tsk.getFunction().getParentRemote().getType() == Remote.Type.wifi) {
                        RemoteType rtt = RemoteType.findByWifiRemote(tsk.getFunction().getParentRemote().getWifi_remote());
                        if (volumesHardwareWifi.contains(rtt)) {
                            // If the existing task belongs to a hardware volume wifi type, the new
                            // priority drops to -2. That is below any index, so the task is kept.
                            // The lowered value also carries into the volume down check that
                            // follows.
                            addedRemotePriority = -2;
                        }
                    }
                    // Equal priority replaces. For example, an audio remote (4) replaces a TV task
                    // (3), and a second TV remote (3) replaces a TV task (3), but a projector (0)
                    // does not.
                    if (addedRemotePriority >= currentPriority) {
                        // The task is removed and saved again under the same id, so its identity
                        // is kept while its function and name change.
                        TaskerService.removeTaskFromPref(ctx, tsk.getId() + "");
                        tsk.setName(ctx.getString(R.string.task_vol_up_title) + " - " + addedRemote.getName());
                        tsk.setFunction(fctVolUp);
                        TaskerService.putTaskToPreff(ctx, tsk, tsk.getId() + "");
                    }
                    // Any matching auto-created volume task, replaced or not, blocks the creation
                    // of new volume tasks below.
                    alreadyExistent = true;
                }
                if (tsk.getAction().equals("com.cydero.remot.tasks.volume_down") && fctVolDown != null) {
                    int currentPriority = categories.indexOf(tsk.getFunction().getParentRemote().getCategory());
                    if (tsk.getFunction().getParentRemote().getType() == Remote.Type.wifi) {
                        RemoteType rtt = RemoteType.findByWifiRemote(tsk.getFunction().getParentRemote().getWifi_remote());
                        if (volumesHardwareWifi.contains(rtt)) {
                            addedRemotePriority = -2;
                        }
                    }
                    if (addedRemotePriority >= currentPriority) {
                        TaskerService.removeTaskFromPref(ctx, tsk.getId() + "");
                        tsk.setFunction(fctVolDown);
                        tsk.setName(ctx.getString(R.string.task_vol_down_title) + " - " + addedRemote.getName());
                        TaskerService.putTaskToPreff(ctx, tsk, tsk.getId() + "");
                    }
                    alreadyExistent = true;
                }
            }
        }
        // New tasks use " on " in the name, while replaced tasks use " - ".
        if (!alreadyExistent && fctVolUp != null) {
            Task tsk = new Task();
            tsk.setName(ctx.getString(R.string.task_vol_up_title) + " on " + addedRemote.getName());
            tsk.setAction("com.cydero.remot.tasks.volume_up");
            tsk.setConditionTitle(ctx.getString(R.string.task_if_volume_up_sub));
            tsk.setConditionSubtitle(ctx.getString(R.string.task_if_volume_up_sub));
            tsk.setDisabled(false);
            tsk.setAutoCreated(true);
            tsk.setId(randomInt());
            tsk.setFunction(fctVolUp);
            TaskerService.putTaskToPreff(ctx, tsk, tsk.getId() + "");
        }
        if (!alreadyExistent && fctVolDown != null) {
            Task tsk = new Task();
            tsk.setName(ctx.getString(R.string.task_vol_down_title) + " on " + addedRemote.getName());
            tsk.setAction("com.cydero.remot.tasks.volume_down");
            tsk.setConditionTitle(ctx.getString(R.string.task_if_volume_down_sub));
            tsk.setConditionSubtitle(ctx.getString(R.string.task_if_volume_down_sub));
            tsk.setDisabled(false);
            tsk.setAutoCreated(true);
            tsk.setId(randomInt());
            tsk.setFunction(fctVolDown);
            TaskerService.putTaskToPreff(ctx, tsk, tsk.getId() + "");
        }
    }

    /**
     * Creates at most one auto-created incoming-call task across all remotes. It pauses media
     * remotes and otherwise mutes audio-capable ones.
     */
    private void createTaskOnCall(Remote addedRemote, Context ctx) {
        // Pause takes precedence. If the remote qualifies for pause but has no pause button, mute
        // is not tried and no task is made.
        Item fct = remoteHasPauseForTaskOnCall(addedRemote) ? retrieveButton(addedRemote, "pause")
                : remoteHasAudioforMuteOnCall(addedRemote) ? retrieveButton(addedRemote, "mute") : null;
        if (fct == null) {
            return;
        }
        for (Task tsk : TaskerService.getAllTasksFromPreff(ctx)) {
            // An existing auto-created call task, for any remote, stops the creation of another.
            // Manually created call tasks do not block it.
            if (tsk.isAutoCreated() && tsk.getAction().equals(TaskerService.ACTION_CALL)) {
                return;
            }
        }
        Task tsk = new Task();
        // The task name uses the button's original spelling, for example "Pause on Living Room".
        tsk.setName(fct.getOriginal_function_name() + " on " + addedRemote.getName());
        tsk.setAction(TaskerService.ACTION_CALL);
        tsk.setConditionTitle(ctx.getString(R.string.task_if_phonecall_in));
        tsk.setConditionSubtitle(ctx.getString(R.string.task_if_phonecall_in));
        tsk.setDisabled(false);
        tsk.setAutoCreated(true);
        tsk.setId(randomInt());
        tsk.setFunction(fct);
        TaskerService.putTaskToPreff(ctx, tsk, tsk.getId() + "");
    }

    /**
     * Returns true for any game category remote, even a wifi one. Otherwise it is true only for
     * wifi remotes of a media-manager type.
     */
    boolean remoteHasPauseForTaskOnCall(Remote addedRemote) {
        if (!addedRemote.getCategory().equals(FragmentCategoryGrid.CAT_GAME)) {
            if (addedRemote.getType() == Remote.Type.wifi && addedRemote.getWifi_remote() != null) {
                RemoteType rt = RemoteType.findByWifiRemote(addedRemote.getWifi_remote());
                if (mediaManagerWifi.contains(rt)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true for TV and audio categories. Otherwise it is true only for wifi remotes of an
     * audio type.
     */
    boolean remoteHasAudioforMuteOnCall(Remote addedRemote) {
        if (!addedRemote.getCategory().equals(FragmentCategoryGrid.CAT_TV)
                && !addedRemote.getCategory().equals(FragmentCategoryGrid.CAT_AUDIO)) {
            if (addedRemote.getType() == Remote.Type.wifi && addedRemote.getWifi_remote() != null) {
                RemoteType rt = RemoteType.findByWifiRemote(addedRemote.getWifi_remote());
                if (audioForMuteOnCall.contains(rt)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Tries each name against all items before moving to the next name, so argument order sets the
     * priority. Matching is a substring test on the lowercased original name, so the names passed
     * must be lowercase. Returns a clone, so callers can change it without touching the source
     * remote.
     */
    private Item retrieveButton(Remote remote, String... fctName) {
        Item itm;
        for (String name : fctName) {
            for (Item fct : remote.getItems()) {
                if (fct.getOriginal_function_name().toLowerCase().contains(name)) {
                    itm = fct.clone();
                    return itm;
                }
            }
        }
        return null;
    }

    private void createWifiTasks(Remote addedRemote, Context ctx) {
        if (addedRemote.getWifi_remote() != null) {
            RemoteType rt = RemoteType.findByWifiRemote(addedRemote.getWifi_remote());
            // Only the light types listed in sunWifiRemote reach createSunTask.
            if (sunWifiRemote.contains(rt)) {
                createSunTask(addedRemote, ctx);
            }

        }
    }

    private void createSunTask(final Remote addedRemote, final Context ctx) {
        if (addedRemote.getWifi_remote() != null) {
            final RemoteType rt = RemoteType.findByWifiRemote(addedRemote.getWifi_remote());
            // Skips if either a sunrise or a sunset task already exists, even though only a sunset
            // task is created here.
            if (!existsTask(ctx, "com.cydero.remot.tasks.sunrise") && !existsTask(ctx, "com.cydero.remot.tasks.sunset")) {
                //get location and sun times
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // The location lookup and the sun calculation run on a new thread, so this
                        // method returns before any task is saved.
                        locationTimezone = new LocationUtils().getLocationForSun();
                        if (locationTimezone != null) {
                            Location location = new Location(locationTimezone.lat, locationTimezone.lon);
                            SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, locationTimezone.timezone);
                            // Computes today's official sunset in the location's timezone. The
                            // alarm below is scheduled for this time.
                            officialCalSunset = calculator.getOfficialSunsetCalendarForDate(Calendar.getInstance());
                            officialCalSunrise = calculator.getOfficialSunriseCalendarForDate(Calendar.getInstance());
                            calculator.getOfficialSunsetForDate(Calendar.getInstance());

                            Task tsk = new Task();
                            tsk.setId(randomInt());
                            tsk.setAction("com.cydero.remot.tasks.sunset");
                            tsk.setConditionTitle(ctx.getString(R.string.task_sunset));
                            tsk.setConditionSubtitle(ctx.getString(R.string.task_sunset));
                            // Stores the location string with the task, so the sunset time can be
                            // computed for it later.
                            tsk.setExtraString(locationTimezone.asString);
                            tsk.setName(ctx.getString(R.string.task_vol_lightson_title) + " on " + addedRemote.getName());
                            tsk.setDisabled(false);
                            tsk.setAutoCreated(true);
                            Item sunItem = retrieveSunItem(rt, addedRemote);
                            // The task is saved and scheduled only when the remote provides a
                            // suitable item, which only a Hue remote can.
                            if (sunItem != null) {
                                tsk.setFunction(sunItem);
                                TaskerService.putTaskToPreff(ctx, tsk, tsk.getId() + "");
                                try {
                                    // A failure to schedule is printed, but the task stays saved
                                    // in preferences.
                                    AlarmUtils.setAlarmForTask(officialCalSunset, tsk);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                thread.start();
            }
        }
    }

    /**
     * For Hue, picks the first item whose trimmed, lowercased function contains "all on / off". It
     * clones the item and forces its toggle value to true, so the task switches the lights on
     * rather than toggling them.
     */
    Item retrieveSunItem(RemoteType rt, Remote addedRemote) {
        if (rt == RemoteType.PHILIPS_HUE) {
            for (Item itm : addedRemote.getItems()) {
                if (itm.getFunction().toLowerCase().trim().contains("All On / Off".toLowerCase())) {
                    Debug.d("#TSK HUE 1");
                    Item item = itm.clone();
                    try {
                        // set on
                        item.getWifiExtraKey().setToggleValue(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Matches by action only, across all stored tasks, whether auto-created or manual.
     */
    private boolean existsTask(Context ctx, String task) {
        boolean exists = false;
        tasks = TaskerService.getAllTasksFromPreff(ctx);
        for (Task tsk : tasks) {
            if (tsk.getAction().equals(task)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    void createMacros(Remote addedRemote, Context ctx) {
        // Requires at least two remotes of kind "default" and a discrete power off button on the
        // added remote.
        if (RemoteManager.getRemotesByKind("default").size() >= 2) {
            Item powerOff = retrieveDiscretePowerOff(addedRemote);
            if (powerOff != null) {
                createOrAppendPowerOff(addedRemote);
            }
        }
    }

    /**
     * Make a new macro with "Power Off" for append a few.
     */
    public void createOrAppendPowerOff(Remote addedRemote) {
        boolean powerOffMacroExists = false;
        Item macroPowerOff = null;
        // get(0) throws when no macros remote exists.
        Remote macroRemote = RemoteManager.getRemotesByKind("macros").get(0);
        for (Item item : macroRemote.getItems()) {
            // Only the first item with the power-off-all function is used as the macro to extend.
            if (item.getFunction().equals(Macro.MACRO_POWER_OFF_ALL)) {
                powerOffMacroExists = true;
                macroPowerOff = item;
                break;
            }
        }
        Item powerOff = retrieveDiscretePowerOff(addedRemote);
        if (powerOffMacroExists) {
            if (powerOff != null) {
                // Appends the added remote's own power off item, which retrieveDiscretePowerOff
                // returns without cloning, followed by a 300 ms delay.
                macroPowerOff.getMacro_items().add(powerOff);
                macroPowerOff.getMacro_items().add(generateDelayItem(300));
                RemoteManager.saveRemote(macroRemote);
            }
        } else {
            // Gathers power off items from every remote, so the new macro includes the added
            // remote too.
            ArrayList<Item> itms = retriveDiscretePowerOff();
            // A macro is built only when more than one power off item exists. For example, three
            // remotes give six entries, each power off followed by a 300 ms delay.
            if (itms.size() > 1) {
                Item newMacro = new Item();
                newMacro.setId(Utils.randomId());
                newMacro.setAction_type(Item.ActionType.macro);
                newMacro.setFunction(Macro.MACRO_POWER_OFF_ALL);
                newMacro.setMacro_items(new ArrayList<Item>());
                for (Item item : itms) {
                    newMacro.getMacro_items().add(item);
                    newMacro.getMacro_items().add(generateDelayItem(300));
                }
                macroRemote.getItems().add(newMacro);
                RemoteManager.saveRemote(macroRemote);
            }

        }


    }

    /**
     * Collects every item on every remote whose trimmed, lowercased original name contains "power
     * off". A "power toggle" button does not match.
     */
    private ArrayList<Item> retriveDiscretePowerOff() {
        ArrayList<Item> powerOffItms = new ArrayList<>();
        for (Remote rmt : RemoteManager.getAllRemotes()) {
            for (Item itm : rmt.getItems()) {
                if (itm.getOriginal_function_name().trim().toLowerCase().contains("power off")) {
                    powerOffItms.add(itm);
                }
            }
        }
        return powerOffItms;
    }

    /**
     * Returns the first power off item of the given remote as it is, not a clone.
     */
    private Item retrieveDiscretePowerOff(Remote rmt) {
        Item itm;
        for (Item fct : rmt.getItems()) {
            if (fct.getOriginal_function_name().trim().toLowerCase().contains("power off")) {
                itm = fct;
                return itm;
            }
        }
        return null;
    }

    private Item generateDelayItem(int delayMillis) {
        Item fct = new Item();
        fct.setId(Utils.randomId());
        fct.setAction_type(Item.ActionType.delay);
        fct.setDelay_length(delayMillis);
        fct.setFunction(ApplicationContext.getAppContext().getString(R.string.time_delay));
        fct.setParent_remote_name("Macro Delays");
        // nextInt(39999) gives 0 to 39998, so code1 begins with a number from 20000 to 59998 and
        // ends with ",1,1".
        int code = new Random().nextInt(39999) + 20000;
        fct.setCode1(code + "," + 1 + "," + 1);
        return fct;
    }

    public void putStringToPreff(Context ctx, String key, String value) {
        SharedPreferences remotePreffs = ctx.getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = remotePreffs.edit();
        e.putString(key, value);
        // commit writes to disk synchronously before returning, and the handleNotification caller
        // starts the service only afterward.
        e.commit();
    }

    /**
     * A single Random is shared by every instance for task ids.
     */
    final static Random rand = new Random();

    public static int randomInt() {
        // This can return any int, including negative ones, which then become ids such as "-12345"
        // when converted with + "".
        return rand.nextInt();
    }

}
