/*
 * Starts Capacitor's bridge activity with three native plugins registered, and passes
 * picture-in-picture changes on to MusicWebViewPlugin.
 */
package com.zendavex.mobile;

import android.content.res.Configuration;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher activity: Capacitor's bridge with the app's three native plugins.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(NativePlayerPlugin.class);
        registerPlugin(MusicWebViewPlugin.class);
        registerPlugin(NetworkProtectionPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Forwarded after the superclass call; the plugin's static hook is what hides or restores
        // its overlay bars.
        MusicWebViewPlugin.onPipModeChanged(isInPictureInPictureMode);
    }
}
