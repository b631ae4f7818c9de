// Stand-in for the Facebook SDK 3 GraphPlace (a sign-in service): not Facebook's code; a place's Graph
// properties.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the SDK, where GraphPlace is an interface over a Graph object, this is a class built from
 * a map.
 */
public class GraphPlace {
    private final Map<String, Object> mProperties;

    public GraphPlace(Map<String, Object> properties) {
        mProperties = new HashMap<String, Object>(properties);
    }

    public Object getProperty(String name) {
        return mProperties.get(name);
    }
}
