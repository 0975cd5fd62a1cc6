// Stand-in for the Unity engine's player class (the host, not served here): holds the activity
// the game runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
