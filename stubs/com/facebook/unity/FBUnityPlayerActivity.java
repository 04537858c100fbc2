// Stand-in for the Facebook SDK's com.facebook.unity.FBUnityPlayerActivity, the game's launch
// activity. The game's build supplies the real class.
package com.facebook.unity;

import com.unity3d.player.UnityPlayerActivity;

public class FBUnityPlayerActivity extends UnityPlayerActivity {
}
