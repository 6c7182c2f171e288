/*
 * Holds the shared Jackson ObjectMapper and the helpers that talk to the remote API.
 * retrieveAndParse and retrieveData post a form on an AsyncTask, adding the device udid when the
 * caller left it out, and report through an ApiCallback; retrieveAndParse also parses the JSON
 * into the caller's type. uploadRemote, shareRemote and ping run on plain threads, and
 * downloadSharedRemote is built on retrieveAndParse. mapPostValues and retrievePostparams turn a
 * parameter map into a JSON array of PostParam name/value pairs and back. Until initMapper runs,
 * mapper is a plain ObjectMapper without its settings.
 */
package com.cydero.remot.controller;

import android.os.AsyncTask;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.DownloadSharedRemote;
import com.cydero.remot.Logger;
import com.cydero.remot.helpers.RemotesOtherOptionsHandler;
import com.cydero.remot.mixins.SonosSystemMixin;
import com.cydero.remot.mixins.WifiRemoteMixin;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.pojo.Remote;
import com.cydero.remot.wifi.WifiRemote;
import com.cydero.remot.wifi.sonos.SonosWifiRemote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

public class ApiConnect {

    /**
     * Public and reassignable. AlexaUtils also serializes with it, so whatever initMapper installs
     * applies there as well.
     */
    public static ObjectMapper mapper = new ObjectMapper();

    /**
     * Unknown JSON properties are skipped instead of failing the parse. Each mixin is added to
     * both the serialization and the deserialization config so that writing and reading use the
     * same annotations.
     */
    public static void initMapper(){
        mapper = new ObjectMapper();
        mapper.configure(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.getSerializationConfig().addMixInAnnotations(WifiRemote.class, WifiRemoteMixin.class);
        mapper.getDeserializationConfig().addMixInAnnotations(WifiRemote.class, WifiRemoteMixin.class);

        mapper.getSerializationConfig().addMixInAnnotations(SonosWifiRemote.class, SonosSystemMixin.class);
        mapper.getDeserializationConfig().addMixInAnnotations(SonosWifiRemote.class, SonosSystemMixin.class);
    }

    /**
     * The caller's map is the one that gets udid added to it. onError runs on the background
     * thread, while onSuccess runs on the UI thread in onPostExecute. Exceptions that are not
     * GeneralException are dropped without any callback.
     */
    public static <T> void retrieveAndParse(final String url,final HashMap<String,String> paramss,final TypeReference<T> typeRef,final ApiCallback<T> callback) {
        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... urls) {
                String response = "";
                Object data = null;

                HashMap<String,String> params=paramss;
                try{
                    if(params==null){
                        params=new HashMap<String,String>();
                    }
                    if(!params.containsKey("udid")){
                        params.put("udid", ApplicationContext.getUDID());
                    }
                }catch(Exception e){}
                
                try {
                    // If the post throws, response stays "", the parse below is skipped and no
                    // success callback follows.
                    response = HttpConnection.doPost(params, url);
                } catch (Exception e) {
                    if(e instanceof GeneralException) {
                        callback.onError((GeneralException) e);
                    }
                }

                // A blank or whitespace-only reply returns null, so the caller gets no callback at
                // all.
                if (!response.trim().equals("")) {
                    if(mapper == null){
                        ApiConnect.initMapper();
                    }else {

                        try {
                            // Any Jackson parse or mapping error reports PARSE_EX through onError
                            // and leaves data null.
                            data = mapper.readValue(response, typeRef);
                        } catch (JsonParseException e1) {
                            callback.onError(new GeneralException(GeneralException.PARSE_EX));
                            e1.printStackTrace();
                        } catch (JsonMappingException e1) {
                            callback.onError(new GeneralException(GeneralException.PARSE_EX));
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            callback.onError(new GeneralException(GeneralException.PARSE_EX));
                            e1.printStackTrace();
                        }
                    }

                    return data;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object data) {
                // A null result, including a reply that is the JSON literal null, means onSuccess
                // is not called.
                if (data != null) {
                    callback.onSuccess((T) data);
                }
            }
        };
        task.execute();
    }

    /**
     * Passes the raw reply to onSuccess through an unchecked cast, so T has to accept a String.
     */
    public static <T> void retrieveData(final String url,final HashMap<String,String> paramss,final ApiCallback<T> callback) {
        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... urls) {
                String response = "";
                HashMap<String,String> params=paramss;
                try{
                    if(params==null){
                        params=new HashMap<String,String>();
                    }
                    if(!params.containsKey("udid")){
                        params.put("udid", ApplicationContext.getUDID());
                    }
                }catch(Exception e){}

                try {
                   response = HttpConnection.doPost(params,url);
                } catch (Exception e) {
                    if(e instanceof GeneralException) {
                        callback.onError((GeneralException) e);
                    }
                }
                // When the post threw, response is still "" here, so onSuccess runs with an empty
                // string after onError.
                return response;
            }

            @Override
            protected void onPostExecute(Object data) {
                if (data != null) {
                    callback.onSuccess((T) data);
                }
            }
        };
        task.execute();
        Thread t = new Thread(){
          public void run(){
          }
        };

        t.start();

    }

    
    /**
     * Sends the remote as JSON in the "data" field, with user=true and the udid. The reply is
     * ignored and failures are only printed.
     */
    public static void uploadRemote(final Remote remote){
      
        Thread t = new Thread(){
            public void run(){
                try{
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ApiConnect.mapper.writeValue(baos, remote);
                    String data = baos.toString("UTF-8");

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("data", data);
                    params.put("user", "true");
                    params.put("udid", ApplicationContext.getUDID());
                    HttpConnectionUtils.doPost(params, Globals.UPLOADREMOTE);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        
    }

     /**
      * Returns "" at once; the share id arrives later through the listener, called on the worker
      * thread. If the post fails, the reply is not JSON, or shareId is missing or is not a string,
      * the exception is printed and the listener is never called.
      */
     public static String shareRemote(final Remote remote,final String udid, final RemotesOtherOptionsHandler.NetworkRequestListener response){
          new Thread(){
              public void run(){
                try{
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ApiConnect.mapper.writeValue(baos, remote);
                    String data = baos.toString("UTF-8");

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("rawdata", data);
                    params.put("udid", udid);
                    // Sends the udid passed in by the caller, not the device's own udid.
                    String status = HttpConnectionUtils.doPost(params, Globals.SHARE_REMOTE);
                    JSONObject json = new JSONObject(status);
                    String sharedId=(String) json.get("shareId");
                    response.onCompleteRequest(sharedId);
                    Logger.d("$% SHARE "+ status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
          }
          }.start();

         return "";
    }

    /**
     * Always returns null; the remote is delivered through the listener. Parse and post errors
     * deliver null, while a blank reply triggers neither callback.
     */
    public static Remote downloadSharedRemote(String sharedRemID,final DownloadSharedRemote.DownloadRemoteFinishedListener downFinished){

        TypeReference<Remote> typeRefModels = new TypeReference<Remote>() {
        };
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id",sharedRemID);
        ApiConnect.retrieveAndParse(Globals.SHARE_REMOTE_DOWNURL_V2, params, typeRefModels, new ApiCallback<Remote>() {
            @Override
            public void onError(GeneralException ex) {
                Logger.d("Down Shared ERROR");
                downFinished.onCompleteRequest(null);
            }

            @Override
            public void onSuccess(Remote entity) {
                Logger.d("Down Shared success");
                downFinished.onCompleteRequest(entity);
            }

        });

        return null;

    }
    

    /**
     * Util method for background ping
     * @param url
     */
    public static void ping(final String url) {
        // The response and any exception are both discarded.
        Thread t = new Thread() {
            public void run() {
                try {
                    HttpConnectionUtils.readFromUrl(url);
                } catch (Exception e) {

                }

            }
        };
        t.start();
    }

    /**
     * Creates one PostParam per map entry. Their order follows HashMap iteration, so it is
     * unspecified. A serialization failure returns "".
     */
    public static String mapPostValues(HashMap<String, String> params) {
        ArrayList<PostParam> paramsArray = new ArrayList<PostParam>();
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            PostParam param = new PostParam();
            param.setName((String) pair.getKey());
            param.setValue((String) pair.getValue());
            paramsArray.add(param);
        }

        String result = "";
        try {
            result = mapper.writeValueAsString(paramsArray);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * When a name appears more than once, the later value wins. Jackson's parse errors are
     * IOExceptions, so malformed input returns null rather than an empty map.
     */
    public static HashMap<String, String> retrievePostparams(String params) {
        HashMap<String, String> hash = new HashMap<String, String>();

        try {

            ArrayList<PostParam> list = mapper.readValue(params, new TypeReference<List<PostParam>>() {
            });
            for (PostParam param : list) {
                hash.put(param.getName(), param.getValue());

            }
        } catch (IOException e) {
            hash = null;
            e.printStackTrace();
        }

        return hash;
    }

}
