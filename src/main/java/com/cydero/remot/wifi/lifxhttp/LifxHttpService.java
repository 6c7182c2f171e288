/*
 * Retrofit interface for two endpoints: a GET that lists the lights matching a selector and
 * decodes them into bulbs, and a PUT that sends a raw state body. Callers supply the full "Bearer
 * <token>" Authorization value.
 */
package com.cydero.remot.wifi.lifxhttp;

import com.cydero.remot.wifi.lifxhttp.model.LifxLightBulb;
import com.cydero.remot.wifi.lifxhttp.model.LifxResultArray;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface LifxHttpService {

    @GET("v1/lights/{selector}")
    Call<List<LifxLightBulb>> listAllLights(
            @Path("selector") String selector,
            @Header("Authorization") String authKey
    );

    @PUT("v1/lights/{selector}/state")
    Call<LifxResultArray> setState(
            @Path("selector") String selector,
            @Body RequestBody body,
            @Header("Authorization") String authKey
    );


}
