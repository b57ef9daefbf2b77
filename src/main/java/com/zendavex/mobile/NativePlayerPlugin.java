/*
 * Plays video natively underneath the app's WebView. On first use it inserts a black FrameLayout
 * holding a TextureView just beneath the WebView in the same parent, and it makes the WebView
 * background transparent so the video shows through. JavaScript places the texture with setBounds
 * or setFullscreen, starts a URL with play, and controls playback with pause, seek, volume and
 * orientation calls. View and player work runs in lambdas posted to the main-thread handler, and
 * player events reach JavaScript as "state" events. The texture stays invisible until the player
 * holds media, is ready or playing, and the last bounds asked for it to be shown.
 */
package com.zendavex.mobile;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /**
     * Passed to DefaultLoadErrorHandlingPolicy as its minimum loadable retry count, so a failing
     * manifest or segment load is retried at least this many times before it becomes a player
     * error.
     */
    private static final int LIVE_MIN_RETRY_COUNT = 4;
    /**
     * Sent as the User-Agent header on every HTTP request made through the player's data source.
     */
    private static final String USER_AGENT = "ZendaVex/2.1.0";

    /**
     * The views and the ExoPlayer are created and used on this main-looper handler, so plugin
     * methods post their work here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Built by createPlayer and set to null by releasePlayer; ensurePlayer rebuilds it on the next
     * play.
     */
    private ExoPlayer player;
    private TextureView textureView;
    private FrameLayout host;
    /**
     * Set once ensureUi has built the host, texture and player, which stops a second build;
     * handleOnDestroy clears it.
     */
    private boolean ready;
    /**
     * Mute and volume are kept apart so unmuting brings back the last volume; applyVolume sends 0
     * while muted, otherwise volume in the range 0 to 1.
     */
    private boolean muted;
    private float volume = 1f;
    // The visible flag of the last setBounds; setFullscreen's enabling sets it again.
    private boolean boundsVisible = true;

    @Override
    public void load() {
        // If the bridge has no WebView yet, or the WebView has no parent, ensureUi returns without
        // setting ready; setBounds, play and setFullscreen call it again.
        main.post(this::ensureUi);
    }

    private void ensureUi() {
        if (ready) {
            return;
        }
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        WebView webView = getBridge().getWebView();
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent == null) {
            return;
        }

        // The host fills the parent and gives a black backdrop behind the video; it is
        // non-clickable and non-focusable so it does not take input.
        host = new FrameLayout(getContext());
        host.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        host.setBackgroundColor(Color.BLACK);
        host.setClickable(false);
        host.setFocusable(false);

        // The texture starts at 1x1 in the top-left corner and invisible, so nothing shows until
        // setBounds sizes it and playback can draw a frame.
        textureView = new TextureView(getContext());
        textureView.setOpaque(true);
        textureView.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(1, 1);
        videoParams.gravity = Gravity.TOP | Gravity.START;
        textureView.setLayoutParams(videoParams);
        host.addView(textureView);

        // Inserting at the WebView's own index pushes the WebView one slot up, so the host is
        // drawn beneath it; Math.max maps a -1 index to 0, the bottom slot.
        int index = parent.indexOfChild(webView);
        parent.addView(host, Math.max(0, index));

        try {
            // A transparent WebView is what lets the video below it show through; a failure here
            // is ignored.
            webView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception ignored) {}

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Attaches the player when the surface becomes available; before createPlayer
                // runs, player is null and nothing happens.
                if (player != null) {
                    player.setVideoTextureView(textureView);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });

        // ready is set even if createPlayer returned early without a player; ensurePlayer retries
        // on the next play.
        createPlayer();
        ready = true;
    }

    private void createPlayer() {
        if (textureView == null || getContext() == null) {
            return;
        }

        // Buffers at least 1.5 s and at most 12 s, starts after 0.75 s and resumes after 1.5 s of
        // rebuffering; time thresholds take priority over the byte-size target.
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(1500, 12_000, 750, 1500)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // Connect timeout 12 s, read timeout 15 s; cross-protocol redirects let an http URL
        // redirect to https and the reverse.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(12_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent(USER_AGENT);

        // DefaultDataSource sends http and https URIs to httpFactory and also resolves local
        // schemes such as file and content.
        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(getContext(), httpFactory);
        DefaultMediaSourceFactory mediaFactory = new DefaultMediaSourceFactory(dataFactory)
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(LIVE_MIN_RETRY_COUNT));

        player = new ExoPlayer.Builder(getContext())
                .setLoadControl(loadControl)
                .setMediaSourceFactory(mediaFactory)
                .build();
        // Play-when-ready is on from the start and the stored mute and volume are applied, so a
        // source prepared later starts by itself.
        player.setPlayWhenReady(true);
        player.setVolume(muted ? 0f : volume);
        player.setVideoTextureView(textureView);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Maps each player state to a "state" event; READY first tries to reveal the
                // surface.
                if (state == Player.STATE_BUFFERING) {
                    emitState(true, false, null);
                } else if (state == Player.STATE_READY) {
                    showSurfaceWhenReady();
                    emitState(false, true, null);
                } else if (state == Player.STATE_ENDED) {
                    // ENDED is built inline because emitState has no "ended" field.
                    JSObject data = new JSObject();
                    data.put("loading", false);
                    data.put("playing", false);
                    data.put("ended", true);
                    notifyListeners("state", data);
                } else if (state == Player.STATE_IDLE) {
                    emitState(false, false, null);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Only the start of playback is reported here; a pause sends no event from this
                // callback.
                if (isPlaying) {
                    showSurfaceWhenReady();
                    emitState(false, true, null);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The message becomes the event's "error" field, with "player_error" when the
                // exception is null.
                String message = error != null ? error.getMessage() : "player_error";
                emitState(false, false, message);
            }
        });
    }

    private void ensurePlayer() {
        if (player == null) {
            createPlayer();
        }
    }

    /**
     * Stops and drops the media item but keeps the player, its texture binding and listeners for
     * reuse; errors are ignored.
     */
    private void softStop() {
        if (player != null) {
            try {
                player.setPlayWhenReady(false);
                player.stop();
                player.clearMediaItems();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Teardown order: stop, detach the texture, release, then null the field so later calls see no
     * player.
     */
    private void releasePlayer() {
        if (player == null) {
            return;
        }
        softStop();
        try {
            if (textureView != null) {
                player.clearVideoTextureView(textureView);
            }
        } catch (Exception ignored) {}
        try {
            player.release();
        } catch (Exception ignored) {}
        player = null;
    }

    private void emitState(boolean loading, boolean playing, String error) {
        JSObject data = new JSObject();
        data.put("loading", loading);
        data.put("playing", playing);
        // The "error" key is present only when an error is given.
        if (error != null) {
            data.put("error", error);
        }
        notifyListeners("state", data);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject data = new JSObject();
        // Resolves true without checking whether the UI or player were built.
        data.put("available", true);
        call.resolve(data);
    }

    @PluginMethod
    public void setBounds(PluginCall call) {
        // Values become pixel margins and sizes with no density scaling; width and height are kept
        // at 1 or more, so a width of 0.4 rounds to 0 and becomes 1.
        int x = (int) Math.round(call.getDouble("x", 0d));
        int y = (int) Math.round(call.getDouble("y", 0d));
        int width = Math.max(1, (int) Math.round(call.getDouble("width", 1d)));
        int height = Math.max(1, (int) Math.round(call.getDouble("height", 1d)));
        // A missing key gives true; an explicit null gives false through Boolean.TRUE.equals.
        boolean visible = Boolean.TRUE.equals(call.getBoolean("visible", true));

        main.post(() -> {
            ensureUi();
            if (textureView == null) {
                call.reject("texture_missing");
                return;
            }
            // The cast holds because the texture lives in the FrameLayout host with FrameLayout
            // params set in ensureUi.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            params.width = width;
            params.height = height;
            params.leftMargin = x;
            params.topMargin = y;
            // Gravity is set again so the margins count from the top-left corner.
            params.gravity = Gravity.TOP | Gravity.START;
            textureView.setLayoutParams(params);
            boundsVisible = visible;
            // Shown only when requested and a frame can be drawn. When requested,
            // showSurfaceWhenReady reveals it later; when not, it stays hidden until setBounds or
            // setFullscreen asks for it.
            if (!visible || !canShowSurface()) {
                textureView.setVisibility(View.INVISIBLE);
            } else {
                textureView.setVisibility(View.VISIBLE);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        // An empty or whitespace-only URL is rejected before any main-thread work.
        if (url == null || url.trim().isEmpty()) {
            call.reject("url_required");
            return;
        }

        main.post(() -> {
            ensureUi();
            ensurePlayer();
            if (player == null || textureView == null) {
                call.reject("player_missing");
                return;
            }

            try {
                // Mantém a Surface anexada ao player.
                if (textureView.getVisibility() == View.GONE) {
                    textureView.setVisibility(View.INVISIBLE);
                }
                try {
                    player.setVideoTextureView(textureView);
                } catch (Exception ignored) {}

                // Loading is reported before the source is swapped so the page can show it at
                // once.
                emitState(true, false, null);
                // Play-when-ready is set before stop so the prepare below starts playback without
                // a separate play call; stop ends any current stream before the new item replaces
                // it.
                player.setPlayWhenReady(true);
                player.stop();
                MediaItem item = MediaItem.fromUri(url.trim());
                player.setMediaItem(item);
                player.prepare();
                // Applies the stored mute and volume, which matters when ensurePlayer has just
                // built the player.
                applyVolume();
                // Resolves once preparation is requested; load failures arrive later as a "state"
                // event with an error.
                call.resolve();
            } catch (Exception error) {
                // A synchronous failure is reported both as an event and as a rejection.
                emitState(false, false, error.getMessage());
                call.reject(error.getMessage() != null ? error.getMessage() : "play_failed");
            }
        });
    }

    /**
     * True only with at least one media item and the player playing or READY; a paused READY
     * stream counts, a buffering or idle one does not.
     */
    private boolean canShowSurface() {
        if (player == null || textureView == null) {
            return false;
        }
        if (player.getMediaItemCount() <= 0) {
            return false;
        }
        return player.isPlaying() || player.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Used by stop: hides the texture and sets the black backdrop again.
     */
    private void hideSurfaceInternal() {
        if (textureView != null) {
            textureView.setVisibility(View.INVISIBLE);
        }
        if (host != null) {
            host.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Called from the listener on READY and when playback starts; it does nothing while
     * boundsVisible is false, so video hidden through setBounds stays hidden.
     */
    private void showSurfaceWhenReady() {
        if (!boundsVisible || !canShowSurface()) {
            return;
        }
        try {
            player.setVideoTextureView(textureView);
        } catch (Exception ignored) {}
        textureView.setVisibility(View.VISIBLE);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // The player is kept for reuse; only its media is dropped.
            softStop();
            hideSurfaceInternal();
            emitState(false, false, null);
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        main.post(() -> {
            // With no player the call still resolves; pause and resumePlay ignore failures.
            if (player != null) {
                try {
                    player.pause();
                } catch (Exception ignored) {}
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void resumePlay(PluginCall call) {
        main.post(() -> {
            if (player != null) {
                try {
                    player.play();
                } catch (Exception ignored) {}
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        // A missing or negative position becomes 0, rounded to whole milliseconds.
        long positionMs = Math.max(0, Math.round(call.getDouble("positionMs", 0d)));
        main.post(() -> {
            if (player != null) {
                try {
                    player.seekTo(positionMs);
                } catch (Exception ignored) {}
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void getPosition(PluginCall call) {
        main.post(() -> {
            JSObject data = new JSObject();
            long position = 0;
            long duration = 0;
            boolean playing = false;
            if (player != null) {
                try {
                    position = Math.max(0, player.getCurrentPosition());
                    duration = player.getDuration();
                    // An unknown duration is negative and a huge one is over the cap; both are
                    // reported as 0, which is how a live or unknown length shows.
                    if (duration <= 0 || duration >= Long.MAX_VALUE / 4) {
                        duration = 0;
                    }
                    playing = player.isPlaying();
                } catch (Exception ignored) {}
            }
            data.put("positionMs", position);
            data.put("durationMs", duration);
            data.put("playing", playing);
            call.resolve(data);
        });
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        Double value = call.getDouble("volume");
        if (value == null) {
            call.reject("volume_required");
            return;
        }
        // Clamped to 0..1, so 1.7 becomes 1 and -0.2 becomes 0; a positive volume also clears
        // mute, while 0 leaves mute as it was.
        volume = (float) Math.max(0d, Math.min(1d, value));
        if (volume > 0f) {
            muted = false;
        }
        main.post(() -> {
            applyVolume();
            call.resolve();
        });
    }

    @PluginMethod
    public void setMuted(PluginCall call) {
        // A missing key gives false, so a call without "muted" unmutes.
        muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
        main.post(() -> {
            applyVolume();
            call.resolve();
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // The player may only be read on the main thread.
        main.post(() -> {
            JSObject data = new JSObject();
            // ready only tells whether ensureUi finished, not whether anything is loaded.
            data.put("ready", ready);
            data.put("volume", volume);
            data.put("muted", muted);
            data.put("playing", player != null && player.isPlaying());
            call.resolve(data);
        });
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        main.post(() -> {
            ensureUi();
            if (textureView == null || host == null) {
                call.reject("texture_missing");
                return;
            }

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            // Full screen fills the host with zero margins and shows the texture at once if a
            // frame can be drawn.
            if (enabled) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.leftMargin = 0;
                params.topMargin = 0;
                host.setBackgroundColor(Color.BLACK);
                boundsVisible = true;
                textureView.setVisibility(canShowSurface() ? View.VISIBLE : View.INVISIBLE);
            } else {
                // Leaving full screen only shrinks the texture to 1x1 if it is still MATCH_PARENT;
                // earlier bounds are not restored, margins stay 0 and visibility is unchanged
                // until the next setBounds.
                if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    params.width = 1;
                    params.height = 1;
                }
            }
            textureView.setLayoutParams(params);
            textureView.requestLayout();
            host.requestLayout();
            call.resolve();
        });
    }

    @PluginMethod
    public void setOrientation(PluginCall call) {
        // Only "landscape", in any case, selects landscape; any other value, or none, gives
        // portrait. Landscape follows the sensor to either side and turns immersive on, portrait
        // turns it off.
        String mode = call.getString("mode", "portrait");
        main.post(() -> {
            if (getActivity() == null) {
                call.reject("no_activity");
                return;
            }
            try {
                if ("landscape".equalsIgnoreCase(mode)) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    setImmersive(true);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    setImmersive(false);
                }
                call.resolve();
            } catch (Exception error) {
                call.reject(error.getMessage() != null ? error.getMessage() : "orientation_failed");
            }
        });
    }

    @PluginMethod
    public void setImmersiveMode(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        main.post(() -> {
            setImmersive(enabled);
            call.resolve();
        });
    }

    /**
     * Enabling hides the status and navigation bars, lets a swipe show them briefly and keeps the
     * screen on; disabling shows the bars and clears keep-screen-on. Without an activity or
     * controller it returns silently and callers still resolve.
     */
    private void setImmersive(boolean enabled) {
        if (getActivity() == null) {
            return;
        }
        Window window = getActivity().getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller == null) {
            return;
        }
        if (enabled) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void applyVolume() {
        if (player == null) {
            return;
        }
        player.setVolume(muted ? 0f : volume);
    }

    @Override
    protected void handleOnDestroy() {
        // Cleanup is posted while super.handleOnDestroy runs at once, so the super call happens
        // before the views are removed; clearing ready lets a later ensureUi build them again.
        main.post(() -> {
            releasePlayer();
            if (textureView != null && host != null) {
                try {
                    host.removeView(textureView);
                } catch (Exception ignored) {}
            }
            if (host != null) {
                ViewGroup parent = (ViewGroup) host.getParent();
                if (parent != null) {
                    try {
                        parent.removeView(host);
                    } catch (Exception ignored) {}
                }
            }
            textureView = null;
            host = null;
            ready = false;
        });
        super.handleOnDestroy();
    }
}
