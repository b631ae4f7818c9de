// Stand-in for the Facebook SDK 3 Request (a sign-in service): not Facebook's code. A "/me" request is
// answered on the main thread from StandInSettings.ME, giving only the fields that the session's
// permissions allow; a session that is not open gets an error.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Returns nothing in this stub, unlike the SDK, whose executeAsync returns the
     * RequestAsyncTask that runs the request.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                FacebookRequestError error = null;
                if (mSession == null || !mSession.isOpened()) {
                    error = new FacebookRequestError(
                            "An active access token must be used to query information about the current user.");
                } else {
                    user = me(mSession.getPermissions());
                }
                if (mCallback != null) {
                    mCallback.onCompleted(user, new Response(error));
                }
            }
        });
    }

    private static GraphUser me(List<String> permissions) {
        Map<String, Object> properties = new HashMap<String, Object>();
        synchronized (StandInSettings.ME) {
            for (Map.Entry<String, Object> entry : StandInSettings.ME.entrySet()) {
                String name = entry.getKey();
                if (("email".equals(name) && !permissions.contains("email"))
                        || ("birthday".equals(name) && !permissions.contains("user_birthday"))
                        || ("location".equals(name) && !permissions.contains("user_location"))) {
                    continue;
                }
                Object value = entry.getValue();
                if ("location".equals(name) && value instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> place = (Map<String, Object>) value;
                    value = new GraphPlace(place);
                }
                properties.put(name, value);
            }
        }
        return new GraphUser(properties);
    }
}
