package com.cydero.remot.wifi.lifxhttp;

import static org.junit.Assert.assertEquals;

import com.cydero.remot.wifi.lifxhttp.model.LifxLightBulb;
import com.cydero.remot.wifi.lifxhttp.model.LifxResultArray;

import devices.lifxcloud.LifxCloudStandIn;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import org.junit.Test;

public class LifxHttpServiceTest {

    @Test
    public void bulbsAreListedAndPowerReachesTheBulb() throws Exception {
        LifxCloudStandIn cloud = new LifxCloudStandIn("tok").addBulb("d073d5000001", "Desk", "off", 0.5);
        try {
            LifxHttpService service = new Retrofit.Builder().baseUrl(cloud.baseUrl())
                    .addConverterFactory(JacksonConverterFactory.create()).build().create(LifxHttpService.class);

            List<LifxLightBulb> bulbs = service.listAllLights("all", "Bearer tok").execute().body();
            assertEquals(1, bulbs.size());
            assertEquals("Desk", bulbs.get(0).getLabel());
            assertEquals(0.5f, bulbs.get(0).getBrightness(), 0.001f);
            assertEquals(120f, bulbs.get(0).getColor().getHue(), 0.001f);

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"power\": \"on\"}");
            LifxResultArray result = service.setState("id:d073d5000001", body, "Bearer tok").execute().body();
            assertEquals("ok", result.getResults().get(0).getStatus());
            assertEquals("on", cloud.bulb("d073d5000001").getString("power"));

            Response<List<LifxLightBulb>> refused = service.listAllLights("all", "Bearer wrong").execute();
            assertEquals(401, refused.code());
        } finally {
            cloud.stop();
        }
    }
}
