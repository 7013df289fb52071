// Stand-in for the Egret native runtime (an engine and renderer, not rebuilt here). It renders
// nothing: it keeps the game URL it was started with, the interfaces the app sets, so that a test
// or the start run can call them as the game would, and what the app sends to the game.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    /** The runtime that the app created last. */
    public static EgretNativeAndroid current;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public int loadingTimeout;
        public String preloadPath;
    }

    public final Config config = new Config();
    public final Map<String, INativePlayer.INativeInterface> interfaces = new LinkedHashMap<>();
    /** Each call the app sent to the game, as name and message. */
    public final List<String[]> sent = new ArrayList<>();
    public String gameUrl;
    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
        current = this;
    }

    /**
     * Always true in this stub, while Egret's runtime checks that the device supports the OpenGL
     * ES version it needs.
     */
    public boolean checkGlEsVersion() {
        return true;
    }

    public boolean initialize(String url) {
        gameUrl = url;
        return url != null && !url.isEmpty();
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        sent.add(new String[]{name, message});
    }

    /** What the game does: calls an interface the app has set. */
    public void callFromGame(String name, String message) {
        interfaces.get(name).callback(message);
    }
}
