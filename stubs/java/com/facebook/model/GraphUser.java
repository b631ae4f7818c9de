// Stand-in for the Facebook SDK 3 GraphUser (a sign-in service): not Facebook's code; a user's Graph
// properties, "location" held as a GraphPlace.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
    private final Map<String, Object> mProperties;

    public GraphUser(Map<String, Object> properties) {
        mProperties = new HashMap<String, Object>(properties);
    }

    public Object getProperty(String name) {
        return mProperties.get(name);
    }

    public String getId() {
        return (String) mProperties.get("id");
    }

    public String getBirthday() {
        return (String) mProperties.get("birthday");
    }

    /**
     * The stored value must already be a GraphPlace, or the cast throws; the SDK wraps a nested
     * Graph object itself.
     */
    public GraphPlace getLocation() {
        return (GraphPlace) mProperties.get("location");
    }
}
