// Stand-in for the Unity engine's player class, which is not rebuilt here. It holds the one member
// the plug-ins use: the activity that Unity's player activity sets when it starts.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
