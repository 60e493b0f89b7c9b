/*
 * Names GameActivity as the destination that ForwardActivity's getTargetActivity hands back.
 */
package com.example.game;

import net.renvifen.hamiapps.sdk.ForwardActivity;

/** The game's launcher: the SDK checks the licence before the game screen opens. */
public class LauncherActivity extends ForwardActivity {
    @Override
    public Class<?> getTargetActivity() {
        return GameActivity.class;
    }
}
