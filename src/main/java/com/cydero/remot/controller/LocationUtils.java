/*
 * Parses a location record with "lat", "lon" and "timezone" fields into a LocationTimezone. The
 * JSON comes from the first argument or, when none is given, from a GET to Globals.GEOIP carrying
 * the device UDID. Any failure returns null, including a failed fetch, since its "" is not valid
 * JSON, or a missing field.
 */
package com.cydero.remot.controller;

import com.cydero.remot.ApplicationContext;
import com.cydero.remot.model.Globals;

import org.json.JSONObject;

public class LocationUtils {

    /**
     * Only the first optional argument is used. Extra arguments are ignored.
     */
    public LocationTimezone getLocationForSun(String ...optLocJson){
        try {
            String respose;
            if (optLocJson.length > 0)
                respose = optLocJson[0];
            else
                respose = HttpConnectionUtils.readFromUrl(Globals.GEOIP + "?udid=" + ApplicationContext.getUDID());

            JSONObject obj = new JSONObject(respose);

            LocationTimezone timezone = new LocationTimezone();
            timezone.lat = obj.getString("lat");
            timezone.lon = obj.getString("lon");
            timezone.timezone = obj.getString("timezone");
            timezone.asString = respose;

            return timezone;
        }catch (Exception e){
            e.printStackTrace();

        }

        return null;
    }

    /**
     * An inner, non-static class, so creating one needs a LocationUtils instance.
     */
    public class LocationTimezone{
        public String lat;
        public String lon;
        public String timezone;

        /**
         * Holds the unparsed JSON text exactly as received.
         */
        public String asString;
    }
}
