/*
 * Routes analytics calls to the Flurry agent and posts each call to the UI thread of the Unity
 * player's current activity, which it finds by reflection. One shared instance, made lazily by
 * instance(), looks up the UnityPlayer class and its members once in its constructor.
 * getActivity() reads the reflected field and falls back to the static _activity. onStartSession
 * builds the agent with this object as its listener, so the agent's onSessionStarted callback then
 * starts a session on the UI thread. The logging methods take event parameters as a JSON object
 * string, which fromJSON flattens to a string map for the agent.
 */
package com.melbero;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryWrapper implements FlurryAgentListener {
    /**
     * Fallback activity for getActivity when the reflected field is absent or unreadable; it is
     * public so it can be assigned from outside, and it is only read here.
     */
    public static Activity _activity = null;

    /**
     * Created on the first call to instance() and reused afterwards.
     */
    private static FlurryWrapper _instance;

    // Unity player members, looked up by reflection
    private Class<?> _unityPlayerClass;
    /**
     * Stays null if the constructor's lookup fails, which makes getActivity return _activity.
     */
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;

    /**
     * A failed lookup is only logged, so the object is still built. The lookups after a failing
     * one are skipped and remain null.
     */
    public FlurryWrapper() {
        // set up our reflection here
        try {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException e) {
            Log.i("Prime31", "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i("Prime31", "could not find currentActivity field: " + e.getMessage());
        } catch (Exception e) {
            Log.i("Prime31", "unkown exception occurred locating getActivity(): " + e.getMessage());
        }

    }

    public static FlurryWrapper instance() {
        if (_instance == null) {
            _instance = new FlurryWrapper();
        }
        return _instance;
    }


    /**
     * Ends a timed event started by logTimedEvent under the same name; the call returns before the
     * UI thread runs it.
     */
    public void endTimedEvent(final String eventName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.endTimedEvent(eventName);
            }
        });
    }

    /**
     * Returns null for null or empty input and for text that fails to parse. Otherwise it maps
     * each top-level key to its value read as a string, for example {"level":3,"mode":"hard"}
     * gives level→"3" and mode→"hard". Keys whose value getString rejects are logged and left out.
     */
    protected Map<String, String> fromJSON(String userInfoJSON) {
        Map<String, String> jsonMap = null;
        if (userInfoJSON != null && userInfoJSON.length() != 0) {
            jsonMap = new HashMap<String, String>();
            JSONObject json = null;
            try {
                json = new JSONObject(userInfoJSON);
            } catch (JSONException e) {
                Log.i("FlurryWrapper", "failed to parse userInfoJSON: " + e.getMessage());
                return null;
            }

            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    jsonMap.put(key, json.getString(key));
                } catch (JSONException e) {
                    Log.i("FlurryWrapper", "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage());
                }
            }
        }
        return jsonMap;
    }

    /**
     * The field is static, so the argument to get is ignored. Any read error is logged and
     * _activity is returned instead, which may itself be null.
     */
    protected Activity getActivity() {
        if (_unityPlayerActivityField != null) {
            try {
                return (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
            } catch (Exception e) {
                Log.i("FlurryWrapper", "error getting currentActivity: " + e.getMessage());
            }
        }
        return _activity;
    }


    public void logEvent(final String eventName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.logEvent(eventName);
            }
        });
    }

    /**
     * The JSON is parsed inside the runnable on the UI thread; empty or invalid JSON sends a null
     * parameter map.
     */
    public void logEventWithParams(final String eventName, final String userInfoJSON) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> jsonMap = fromJSON(userInfoJSON);
                FlurryAgent.logEvent(eventName, jsonMap);
            }
        });
    }

    /**
     * The true flag marks the event as timed, so it stays open until endTimedEvent is called with
     * the same name.
     */
    public void logTimedEvent(final String eventName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.logEvent(eventName, true);
            }
        });
    }

    public void logTimedEventWithParams(final String eventName, final String userInfoJSON) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> jsonMap = fromJSON(userInfoJSON);
                FlurryAgent.logEvent(eventName, jsonMap, true);
            }
        });
    }


    public void onEndSession() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.onEndSession(getActivity().getApplicationContext());
            }
        });
    }


    /**
     * The agent calls this after the builder in onStartSession has registered this object as its
     * listener.
     */
    @Override
    public void onSessionStarted() {
        Log.i("FlurryWrapper", "FlurryAgent initialized");

        // hop over to the UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryAgent.onStartSession(getActivity().getApplicationContext());
            }
        });
    }

    /**
     * Uses the activity's application context. The session is started later, in onSessionStarted,
     * after the agent reports back.
     */
    public void onStartSession(final String apiKey, boolean secure, boolean crashReports) {
        // build the agent with this wrapper as its listener
        Log.i("FlurryWrapper", "Initializing FlurryAgent");
        FlurryAgent.Builder builder = new FlurryAgent.Builder().withLogEnabled(true).withListener(this);
        builder.build(getActivity().getApplicationContext(), apiKey);
        Log.i("FlurryWrapper", "End initialization FlurryAgent");
    }

}
