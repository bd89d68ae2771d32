/*
 * Jackson deserializer that reads the current JSON token as an int and hands it to
 * LocationStatus.fromTypeCode.
 */
package com.ll.model.deserializer;

import com.ll.model.LocationStatus;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class LocationStatusDeserializer extends JsonDeserializer<LocationStatus> {
    @Override
    public LocationStatus deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Jackson's getValueAsInt gives 0 for a token it cannot read as an int.
        return LocationStatus.fromTypeCode(jp.getValueAsInt());
    }
}
