// Part of the Facebook Android SDK 3.x stand-in (com.facebook.model): the one implementation of
// GraphObject and GraphUser, over an org.json object.
package com.facebook.model;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class JsonGraphObject implements GraphUser {

    private final JSONObject json;

    JsonGraphObject(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    @Override
    public Object getProperty(String propertyName) {
        Object value = json.opt(propertyName);
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public JSONObject getInnerJSONObject() {
        return json;
    }

    @Override
    public Map<String, Object> asMap() {
        // Changes to this map do not reach the wrapped JSON in this stub, unlike the SDK, whose
        // asMap writes through to the inner object.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, getProperty(key));
        }
        return map;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
