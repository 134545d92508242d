// Stand-in for com.facebook.model.GraphObject (Facebook Android SDK 3.x): a graph JSON object.
package com.facebook.model;

import org.json.JSONObject;

import java.util.Map;

public interface GraphObject {

    Object getProperty(String propertyName);

    JSONObject getInnerJSONObject();

    /** The object's properties; nested objects stay JSONObjects. */
    Map<String, Object> asMap();

    final class Factory {

        private Factory() {
        }

        public static GraphObject create(JSONObject json) {
            return new JsonGraphObject(json);
        }
    }
}
