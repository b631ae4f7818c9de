// Stand-in settings for the Facebook SDK 3 stand-ins (a sign-in service): not Facebook's code. ME holds the
// signed-in user's Graph properties that a "/me" request answers with; a test may change them. "location"
// is a map of the place's properties ("name").
package com.facebook;

import java.util.HashMap;
import java.util.Map;

public final class StandInSettings {
    public static final Map<String, Object> ME = new HashMap<String, Object>();

    static {
        Map<String, Object> location = new HashMap<String, Object>();
        location.put("name", "Springfield, Illinois");
        ME.put("id", "100000000000001");
        ME.put("name", "Pat Listener");
        ME.put("first_name", "Pat");
        ME.put("last_name", "Listener");
        ME.put("email", "pat.listener@example.com");
        ME.put("gender", "female");
        ME.put("birthday", "04/12/1985");
        ME.put("location", location);
    }

    private StandInSettings() {
    }
}
