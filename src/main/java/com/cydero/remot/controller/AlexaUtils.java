/*
 * Keeps a server-side copy of remotes for the voice assistant in step with the device, and keeps a
 * local history of recent commands. Every network call posts the device udid to a fixed endpoint.
 * The two Sync methods block and return true only when the JSON reply has status "ok". The other
 * network methods wrap them, or similar posts, in low-priority threads and discard the outcome.
 * Pairing is stored as the string "true" under alexa_paired, and uploadAlexaRemote checks a stored
 * alexa_paired value before it uploads anything.
 */
package com.cydero.remot.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.wifi.util.Debug;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

public class AlexaUtils {

    private static final String PREF_KEY = "alexa_prefs";

    /**
     * Runs on a minimum-priority thread and ignores the boolean result.
     */
    public static void clearAlexaRemotes() {
        Thread t = new Thread() {
            public void run() {
                AlexaUtils.clearAlexaRemotesSync();
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public static void uploadAlexaRemote(final Remote remote){
        ApplicationContext.getAppContext();
        String runsMoreThenOnce = ApplicationContext.retrieveStringFromPreff("alexa_paired","");
        // Any non-empty stored value lets the upload run; only the empty default skips it.
        if(!runsMoreThenOnce.equals("")) {
            Thread t = new Thread() {
                public void run() {
                    AlexaUtils.uploadAlexaRemoteSync(remote);
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

   /**
    * Posts remote_id and udid. The reply is only logged and is not checked for status.
    */
   public static void deleteAlexaRemote(final String remoteId) {
        Thread t = new Thread() {
            public void run() {
                try {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("remote_id", remoteId);
                    params.put("udid", ApplicationContext.getUDID());
                    String status = HttpConnectionUtils.doPost(params, Globals.DELETE_ALEXA_REMOTE);
                    Debug.e("SYNC", "DELETE: " + status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Compares the status case-insensitively. A post failure, a reply that is not JSON, or any
     * other status all give false.
     */
    public static boolean clearAlexaRemotesSync(){
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("udid", ApplicationContext.getUDID());
            String status = HttpConnectionUtils.doPost(params, Globals.CLEAR_ALEXA_ACCOUNT);
            Debug.e("SYNC", "DELETE: " + status);
            JSONObject obj = new JSONObject(status);
            if (obj.has("status") && obj.getString("status").equalsIgnoreCase("ok")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean uploadAlexaRemoteSync(Remote remote){

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Serializes the remote with the shared ApiConnect mapper and sends it as UTF-8 JSON
            // in the "remote" form field.
            ApiConnect.mapper.writeValue(baos, remote);
            String data = baos.toString("UTF-8");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("remote", data);
            params.put("udid", ApplicationContext.getUDID());
            String status = HttpConnectionUtils.doPost(params, Globals.SYNC_ALEXA_REMOTE);
            Debug.e("SYNC", " "+status);
            JSONObject obj = new JSONObject(status);
            if (obj.has("status") && obj.getString("status").equalsIgnoreCase("ok")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return false;
    }

    public static ArrayList<String> getCommandHistory(Context ctx){
        ArrayList<String> list = new ArrayList<String>();
        // The history is a JSON array string in the private alexa_prefs file. A missing key gives
        // "[]", which parses to an empty list; a parse failure returns the empty list created
        // above.
        String value = ctx.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE).getString("last_10_commands", "[]");
        try {
            list = ApiConnect.mapper.readValue(value, new TypeReference<ArrayList<String>>() {
            });
        }catch(Exception e){
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Inserts the newest command first and trims from the end. With 10 stored entries, the insert
     * makes 11 and the loop drops the oldest, at index 10. commit() writes before returning.
     */
    public static void addCommandToHistory(Context ctx, String text){
        ArrayList<String> list = getCommandHistory(ctx);
        list.add(0, text);
        while(list.size() > 10){
            list.remove(list.size()-1);
        }
        try {
            String value = ApiConnect.mapper.writeValueAsString(list);
            SharedPreferences remotePreffs = ctx.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = remotePreffs.edit();
            e.putString("last_10_commands", value);
            e.commit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears the server copy first and then re-uploads every remote of kind "default" or "macros".
     * The uploads still run when the clear reports false.
     */
    public static void clearAndSync(){
        new Thread(){
            public void run(){
                AlexaUtils.clearAlexaRemotesSync();
                List<Remote> remotes = RemoteManager.getRemotesByKind("default", "macros");
                for (Remote remote:remotes
                        ) {
                    AlexaUtils.uploadAlexaRemoteSync(remote);
                }
            }
        }.start();
    }

    public static void markAlexaPaired(){
        // Writes to the FAIRY_SHARED_PREFF file, which isAlexaPaired reads; isAlexaPaired counts
        // only the exact string "true".
        SharedPreferences remotePreffs = ApplicationContext.getAppContext().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = remotePreffs.edit();
        e.putString("alexa_paired", "true");
        e.commit();
    }

    public static boolean isAlexaPaired(){
        SharedPreferences remotePreffs = ApplicationContext.getAppContext().getSharedPreferences(Globals.FAIRY_SHARED_PREFF, Context.MODE_PRIVATE);
        String a = remotePreffs.getString("alexa_paired", "false");
        return a.equals("true");
    }
}
