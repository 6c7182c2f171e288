/*
 * Writes a WifiRemote as one flat JSON object holding its connection settings, sort position,
 * status and extra data. The fields are written one by one in a fixed order, and "@class" records
 * the canonical name of the concrete subclass. Neither the Context nor the action queue is
 * written.
 */
package com.cydero.remot.wifi;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class WifiRemoteSerializer extends JsonSerializer<WifiRemote> {

    @Override
    public void serialize(WifiRemote rem, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("id", rem.getId());
        jsonGenerator.writeStringField("ipAddress", rem.getIpAddress());
        jsonGenerator.writeStringField("macAddress", rem.getMacAddress());
        jsonGenerator.writeStringField("name", rem.getName());
        jsonGenerator.writeStringField("password", rem.getPassword());
        jsonGenerator.writeStringField("pathName", rem.getPathName());
        jsonGenerator.writeNumberField("port", rem.getPort());
        jsonGenerator.writeNumberField("sortPosition", rem.getSortPosition());
        jsonGenerator.writeNumberField("status", rem.getStatus());
        jsonGenerator.writeStringField("username", rem.getUsername());
        // Holds the runtime subclass, not WifiRemote. getCanonicalName returns null for anonymous
        // or local classes, so those would store no class name.
        jsonGenerator.writeStringField("@class", rem.getClass().getCanonicalName());
        jsonGenerator.writeStringField("extraData", rem.getExtraData());
        jsonGenerator.writeEndObject();
    }

}
