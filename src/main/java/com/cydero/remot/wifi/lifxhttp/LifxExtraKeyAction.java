/*
 * Turns one extra-key event into a single HTTP PUT that changes the state of one bulb. execute
 * reads the HTTP service, the token and the target bulb from the owning remote (cast to
 * LifxHttpWiFiRemote) and keeps them in fields. It then picks one sender from the key's type and
 * id. Each sender builds a JSON body and an "id:<bulb id>" selector, sends it with a bearer
 * Authorization header, and blocks until the call ends. If the remote has no service yet,
 * initRetrofit builds one first.
 */
package com.cydero.remot.wifi.lifxhttp;

import android.graphics.Color;

import com.cydero.remot.wifi.WifiExtraKey;
import com.cydero.remot.wifi.control.RemoteAction;
import com.cydero.remot.wifi.lifxhttp.model.LifxLightBulb;
import com.cydero.remot.wifi.lifxhttp.model.LifxResultArray;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class LifxExtraKeyAction extends RemoteAction<WifiExtraKey,Void,Void,Void> {

    LifxHttpService lifxService = null;
    String password;
    WifiExtraKey currentKey;
    LifxLightBulb bulb;

    public LifxExtraKeyAction(WifiExtraKey... extraKeys) {
        super(null, null, extraKeys);
    }

    @Override
    public void execute(WifiExtraKey... args) throws Exception {

        // A null or empty argument list sends nothing, and only the first key is ever used.
        if(args == null || args.length <= 0) {
            return;
        }
        WifiExtraKey key = args[0];

        lifxService = ((LifxHttpWiFiRemote) wifiRemote).getLifxService();
        password = wifiRemote.getPassword();
        currentKey = key;

        // extraValue1 holds the hashCode of the bulb id that createRemote stored. The lookup
        // returns null when no listed bulb has that hash.
        bulb = ((LifxHttpWiFiRemote) wifiRemote).getBulbByHashId(currentKey.getExtraValue1());

        // Fallback for when connect has not built the service yet. This client has no logging
        // interceptor.
        if(lifxService==null) {
            initRetrofit();

        }

        // Toggle keys are matched by type alone, whatever their id. The types differ between
        // branches and the ON/OFF ids differ, so at most one sender runs per call.
        if(key.getType() == WifiExtraKey.Type.TOGGLE) {
            sendPowerState( key.isToggleValue()?"on":"off");
        }
        if(key.getType() == WifiExtraKey.Type.BUTTON && key.getId()== LifxHttpWiFiRemote.LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_ON) {
            sendPowerState("on");

        }
        if(key.getType() == WifiExtraKey.Type.BUTTON && key.getId()== LifxHttpWiFiRemote.LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_OFF) {
            sendPowerState("off");

        }

        if(key.getType() == WifiExtraKey.Type.SLIDER && key.getId()== LifxHttpWiFiRemote.LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_INTENSITY) {
            sendBrightness();

        }

        if(key.getType() == WifiExtraKey.Type.COLOR_PICKER && key.getId()== LifxHttpWiFiRemote.LifxHttpFeatureIndex.EXTRA_KEY_FEATURE_COLOR) {
            sendColor();

        }

    }

    /**
     * Takes the 8-bit channels from the key value, so 0xFF8000 gives "rgb:255,128,0". It also
     * sends the bulb's cached brightness so that a colour change keeps the current level.
     */
    void sendColor() {
        String lightSelector = "id:"+bulb.getId();
        int r = Color.red(currentKey.getValue());
        int g = Color.green(currentKey.getValue());
        int b = Color.blue(currentKey.getValue());


        String json = "{\"color\": \"rgb:"+r+","+g+","+b+"\",\"brightness\":"+bulb.getBrightness()+"}";

        RequestBody color =
                RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        json);
        Call<LifxResultArray> call = lifxService.setState( lightSelector,color,"Bearer " + password);
        // The call runs on the calling thread and its response is not inspected. Exceptions are
        // printed rather than thrown, so network errors never leave execute.
        try {
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void sendBrightness() {
        String lightSelector = "id:"+bulb.getId();

        // The slider's 0..100 value is scaled to 0..1, so 75 becomes 0.75. It is sent as a JSON
        // string, and power is forced on.
        String json = "{\"power\": \"on\",\"brightness\":\""+(currentKey.getValue()/100.0f)+"\"}";

        // The cache is updated before the request, whether or not it succeeds, so the next colour
        // change reuses this level.
        bulb.setBrightness(currentKey.getValue()/100.0f);

        RequestBody body =
                RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        json);
        Call<LifxResultArray> call = lifxService.setState( lightSelector,body,"Bearer " + password);
        try {
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    void sendPowerState(String state) {
        String lightSelector = "id:"+bulb.getId();

        String json = "{\"power\":\""+state+"\"}";

        RequestBody body =
                RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        json);
        Call<LifxResultArray> call = lifxService.setState( lightSelector,body,"Bearer " + password);
        try {
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the service against apiBaseUrl with Jackson conversion, using Retrofit's default
     * client.
     */
    void initRetrofit() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(LifxHttpWiFiRemote.apiBaseUrl)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        lifxService = retrofit.create(LifxHttpService.class);
    }
}
