// Stand-in for the Unity player, the engine that loads this plug-in; Unity itself is not rebuilt.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** The engine hands the message to a game object's script; the stand-in only logs it. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
