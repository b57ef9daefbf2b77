/*
 * Shows a full-screen native video player over the app's main web view, playing media in a second
 * WebView that usually hosts a generated HTML page built around the YouTube IFrame API. Calls from
 * the web side (open, load, updateInfo, close) hop to the UI thread, build the overlay once in
 * ensureOverlay, fill the header and pick a loading path. The page reports time, duration, play
 * state and track end through the XPlayMusicNative interface, and a 500 ms native poll asks for
 * the same state. Both feed applyTimeUpdate, which drives the seek bar and play icon. Native
 * buttons call the page's window.xplay* functions through evalJs and send "action" events to
 * listeners. All mutable fields are read and written on the main thread, and hideOverlay and
 * destroyOverlay undo what open and load set up.
 */
package com.zendavex.mobile;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registered with Capacitor as "MusicWebView". The view fields stay null until ensureOverlay runs
 * and are nulled again by destroyOverlay, so most helpers check for null before touching a view.
 */
@CapacitorPlugin(name = "MusicWebView")
public class MusicWebViewPlugin extends Plugin {

    /**
     * Resolution of the seek bar. A progress value maps to seconds as progress / 1000 * duration,
     * so progress 250 on a 200 s track is 50 s.
     */
    private static final int SEEK_MAX = 1000;
    /**
     * How long landscape chrome stays visible after the last interaction before hideChromeRunnable
     * hides it.
     */
    private static final long CHROME_HIDE_MS = 3000L;

    /**
     * Only open assigns this weak reference; load does not. It lets the static onPipModeChanged
     * reach the current instance without keeping a destroyed plugin alive.
     */
    private static WeakReference<MusicWebViewPlugin> activeRef;

    /**
     * Static entry point for picture-in-picture changes. It returns silently when no instance was
     * registered or the instance was collected. Otherwise it hops to the UI thread, because
     * applyPipMode changes view visibility and layout.
     */
    public static void onPipModeChanged(boolean inPip) {
        MusicWebViewPlugin p = activeRef != null ? activeRef.get() : null;
        if (p == null) return;
        p.getActivity().runOnUiThread(() -> p.applyPipMode(inPip));
    }

    /**
     * Root layer added next to the bridge WebView in its parent. Its child order fixes the drawing
     * order: video, tap catcher, header, footer.
     */
    private FrameLayout overlay;
    private WebView webView;
    private LinearLayout head;
    private LinearLayout footer;
    private FrameLayout tapLayer;
    private TextView titleView;
    private TextView metaView;
    private TextView countView;
    private SeekBar seekBar;
    private TextView timeCurView;
    private TextView timeDurView;
    private ImageButton playPauseBtn;
    private ImageButton rotateFsBtn;
    private ImageButton pipBtn;

    /**
     * True between a successful open or load and hideOverlay. It gates polling, time updates,
     * chrome hiding, PiP entry and ended events, so callbacks that arrive late after a close do
     * nothing.
     */
    private boolean open = false;
    /**
     * Drives chrome behaviour: in landscape the header and footer auto-hide, in portrait they stay
     * and the video is inset between them.
     */
    private boolean landscape = false;
    /**
     * Set by applyPipMode even when the player is closed. While it is true the PiP button is
     * hidden and entering PiP again is refused.
     */
    private boolean inPipMode = false;
    private boolean chromeVisible = true;
    /**
     * The native view of playback. togglePlayPause flips it right away, and the next page report
     * through applyTimeUpdate sets it back to the real state.
     */
    private boolean paused = false;
    /**
     * True while the user drags the seek bar. It stops the poll's script calls and the progress
     * and current-time updates so the thumb and preview are not overwritten mid-drag.
     */
    private boolean seeking = false;
    private boolean bridgeReady = false;
    /**
     * Handshake for the YouTube page: loadYoutube clears this and sets pendingShellLoad.
     * onShellReady sets it, and so does a 1200 ms fallback after the page finishes loading.
     */
    private boolean ytShellReady = false;
    private boolean pendingShellLoad = false;
    /**
     * Last positive, finite duration reported by the page. 0 means unknown, and while it is 0 a
     * seek position can't be turned into seconds.
     */
    private double durationSec = 0;
    /**
     * Wall-clock time of the last "ended" action, used to drop repeat reports within 800 ms.
     */
    private long lastEndedAt = 0L;
    /**
     * Which path loaded the current content: "yt" (generated page), "direct" (caller's HTML) or
     * "url". onPageFinished only acts for "yt".
     */
    private String lastMode = "";

    /**
     * Main-looper handler. JavascriptInterface methods run on a WebView background thread, so the
     * bridge posts its work here, and the poll and chrome-hide timers run here too.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so removeCallbacks can cancel a pending hide before a new one is
     * scheduled.
     */
    private final Runnable hideChromeRunnable = this::hideChromeFullscreen;

    /**
     * Poll that reschedules itself every 500 ms while open. It complements the page's own 500 ms
     * push, so state also arrives when the page's timer is not running.
     */
    private final Runnable pollTime = new Runnable() {
        @Override
        public void run() {
            // Even when skipped, it calls schedulePoll, which posts again only while open. That is
            // how the chain stops after a close and keeps going through a drag.
            if (!open || webView == null || seeking) {
                schedulePoll();
                return;
            }
            // Asks the page for its state and sends it back through onTime. The script checks for
            // xplayGetState and catches errors, so pages loaded in "direct" or "url" mode without
            // these functions ignore it.
            evalJs("(function(){try{if(window.xplayGetState){var s=window.xplayGetState();"
                + "if(s&&window.XPlayMusicNative){"
                + "XPlayMusicNative.onTime(s.t||0,s.d||0,!!s.playing,!!s.ready);}}}catch(e){}})();");
            schedulePoll();
        }
    };

    /**
     * Resolves at once with ok and creates nothing; the overlay is still built on the first open
     * or load.
     */
    @PluginMethod
    public void warmUp(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void open(PluginCall call) {
        // Missing keys come back as empty strings; the title defaults to "Play Music".
        final String url = call.getString("url", "");
        final String videoId = call.getString("videoId", "");
        final String title = call.getString("title", "Play Music");
        final String subtitle = call.getString("subtitle", "");
        final String count = call.getString("count", "");
        final String poster = call.getString("poster", "");
        final String html = call.getString("html", "");

        // At least one of url, html or videoId must be non-blank. The check runs on the calling
        // thread, so a bad call is rejected before any UI work.
        if ((url == null || url.trim().isEmpty())
            && (html == null || html.trim().isEmpty())
            && (videoId == null || videoId.trim().isEmpty())) {
            call.reject("url_or_html_or_videoId_required");
            return;
        }

        // All view work runs on the UI thread, and the call is resolved or rejected from inside
        // it.
        getActivity().runOnUiThread(() -> {
            try {
                activeRef = new WeakReference<>(MusicWebViewPlugin.this);
                // Throws IllegalStateException when the bridge WebView or its parent is missing.
                // The catch below turns that into an "open_failed" rejection.
                ensureOverlay();
                applyInfo(title, subtitle, count);
                paused = false;
                seeking = false;
                bridgeReady = false;
                durationSec = 0;
                resetProgressUi();
                updatePlayPauseIcon();
                updatePipButtonVisibility();
                if (webView != null) {
                    try { webView.onResume(); } catch (Exception ignored) {}
                    String vid = videoId == null ? "" : videoId.trim();
                    String posterUrl = poster == null ? "" : poster.trim();
                    // Precedence is videoId, then html, then url. Given both a videoId and a url,
                    // the YouTube page is loaded and the url is ignored.
                    if (!vid.isEmpty()) {
                        loadYoutube(vid, posterUrl);
                    } else if (html != null && !html.trim().isEmpty()) {
                        ytShellReady = false;
                        lastMode = "direct";
                        // Caller HTML gets the YouTube https origin as its base URL, so relative
                        // references and the page origin resolve against it.
                        webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "UTF-8", null);
                    } else {
                        ytShellReady = false;
                        lastMode = "url";
                        Map<String, String> headers = new HashMap<>();
                        // Only the url path sends this fixed Referer header.
                        headers.put("Referer", "https://com.zendavex.mobile/");
                        webView.loadUrl(url.trim(), headers);
                    }
                }
                // bringToFront reorders the overlay above its siblings in the bridge's parent
                // before it becomes visible.
                if (overlay != null) {
                    overlay.bringToFront();
                    overlay.setVisibility(View.VISIBLE);
                }
                open = true;
                // An open always ends in landscape with immersive mode and auto-hiding chrome, and
                // sends a "landscape" action.
                forceLandscapeOpen();
                // Must come after open is set to true, because schedulePoll posts only while open.
                schedulePoll();
                JSObject ret = new JSObject();
                ret.put("ok", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("open_failed", e);
            }
        });
    }

    @PluginMethod
    public void load(PluginCall call) {
        final String videoId = call.getString("videoId", "");
        final String title = call.getString("title", "Play Music");
        final String subtitle = call.getString("subtitle", "");
        final String count = call.getString("count", "");
        final String poster = call.getString("poster", "");
        final String html = call.getString("html", "");

        getActivity().runOnUiThread(() -> {
            try {
                ensureOverlay();
                // Counts as open only when the flag is set and the overlay is actually visible, so
                // a hidden overlay takes the full open path below.
                boolean wasOpen = open && overlay != null && overlay.getVisibility() == View.VISIBLE;
                String vid = videoId == null ? "" : videoId.trim();
                String posterUrl = poster == null ? "" : poster.trim();
                if (wasOpen) {
                    // Already showing: swap the track without re-running the open sequence
                    applyInfo(title, subtitle, count);
                    paused = false;
                    seeking = false;
                    // Unlike the full path, bridgeReady, orientation and the poll are left as they
                    // are; only the track-specific state is reset.
                    durationSec = 0;
                    resetProgressUi();
                    updatePlayPauseIcon();
                    // Same order as open, videoId before html, but load has no url path.
                    if (!vid.isEmpty()) {
                        loadYoutube(vid, posterUrl);
                    } else if (html != null && !html.trim().isEmpty()) {
                        ytShellReady = false;
                        lastMode = "direct";
                        if (webView != null) {
                            webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "UTF-8", null);
                        }
                    }
                    else {
                        // Reached when neither videoId nor html was given. The header and progress
                        // were already reset above, so the visible info changes even though the
                        // call is rejected.
                        call.reject("videoId_or_html_required");
                        return;
                    }
                    // In landscape this shows the chrome again and restarts the hide timer, so the
                    // new title is visible for a moment.
                    bumpChromeInteraction();
                    JSObject ret = new JSObject();
                    ret.put("ok", true);
                    call.resolve(ret);
                    return;
                }
                // Not open yet: the same steps as open, except activeRef is left untouched and a
                // url is not accepted.
                applyInfo(title, subtitle, count);
                paused = false;
                seeking = false;
                bridgeReady = false;
                durationSec = 0;
                resetProgressUi();
                updatePlayPauseIcon();
                if (webView != null) {
                    try { webView.onResume(); } catch (Exception ignored) {}
                    if (!vid.isEmpty()) {
                        loadYoutube(vid, posterUrl);
                    } else if (html != null && !html.trim().isEmpty()) {
                        ytShellReady = false;
                        lastMode = "direct";
                        webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "UTF-8", null);
                    }
                    else {
                        call.reject("videoId_or_html_required");
                        return;
                    }
                }
                if (overlay != null) {
                    overlay.bringToFront();
                    overlay.setVisibility(View.VISIBLE);
                }
                open = true;
                forceLandscapeOpen();
                schedulePoll();
                JSObject ret = new JSObject();
                ret.put("ok", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("load_failed", e);
            }
        });
    }

    @PluginMethod
    public void updateInfo(PluginCall call) {
        // Empty defaults go through applyInfo, which falls back to "Play Music" for the title and
        // hides an empty subtitle or count. Before the overlay exists the views are null and
        // nothing changes.
        final String title = call.getString("title", "");
        final String subtitle = call.getString("subtitle", "");
        final String count = call.getString("count", "");
        getActivity().runOnUiThread(() -> {
            applyInfo(title, subtitle, count);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        // Resolves ok even if the player was never opened, since hideOverlay only clears flags and
        // checks views for null.
        getActivity().runOnUiThread(() -> {
            hideOverlay();
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void isOpen(PluginCall call) {
        // Reads the flag on the calling thread, not the UI thread, so the value may lag a change
        // that is still queued there.
        JSObject ret = new JSObject();
        ret.put("open", open);
        call.resolve(ret);
    }

    @Override
    protected void handleOnDestroy() {
        getActivity().runOnUiThread(this::destroyOverlay);
        super.handleOnDestroy();
    }

    /**
     * Loads the generated page and resets the handshake flags so ytShellReady reflects this load
     * only. The base origin is https plus the app's package name, with a fixed fallback when the
     * name can't be read.
     */
    private void loadYoutube(String videoId, String poster) {
        if (webView == null) return;
        lastMode = "yt";
        ytShellReady = false;
        pendingShellLoad = true;
        String orig = "https://com.zendavex.mobile/";
        try {
            String pkg = getContext().getPackageName();
            if (pkg != null && !pkg.trim().isEmpty()) orig = "https://" + pkg.trim() + "/";
        } catch (Exception ignored) {}
        String html = buildYoutubeShellHtml(videoId, poster);
        webView.loadDataWithBaseURL(orig, html, "text/html", "UTF-8", null);
    }

    /**
     * Turns a string into a single-quoted JavaScript literal. Backslashes are escaped before
     * quotes, because the other order would double the backslash just added for a quote. Line
     * breaks are dropped. Example: a'b becomes 'a\'b', and null becomes ''.
     */
    private static String jsStr(String s) {
        if (s == null) return "''";
        String esc = s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "");
        return "'" + esc + "'";
    }

    /**
     * An empty or null title shows "Play Music". An empty subtitle or count hides its view
     * entirely so the header doesn't keep a blank gap.
     */
    private void applyInfo(String title, String subtitle, String count) {
        if (titleView != null) titleView.setText(title == null || title.isEmpty() ? "Play Music" : title);
        if (metaView != null) {
            metaView.setText(subtitle == null ? "" : subtitle);
            metaView.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (countView != null) {
            countView.setText(count == null ? "" : count);
            countView.setVisibility(count == null || count.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Also resets the seek bar's max, so its range is always 0..SEEK_MAX after a new track starts.
     */
    private void resetProgressUi() {
        if (timeCurView != null) timeCurView.setText("00:00");
        if (timeDurView != null) timeDurView.setText("00:00");
        if (seekBar != null) {
            seekBar.setMax(SEEK_MAX);
            seekBar.setProgress(0);
        }
    }

    /**
     * Escapes text for a double-quoted HTML attribute. The ampersand is replaced first so the
     * entities added later are not escaped twice; for example a"b becomes a&quot;b.
     */
    private static String escAttr(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String buildYoutubeShellHtml(String videoId, String poster) {
        // Keeps only letters, digits, underscore and hyphen, so "ab c?d" becomes "abcd". An empty
        // result skips player creation, and the page reports shell ready at once.
        String safeId = videoId == null ? "" : videoId.replaceAll("[^A-Za-z0-9_-]", "");
        String safePoster = poster == null ? "" : poster.trim();
        // With no poster given but a usable id, the cover falls back to the service's standard
        // thumbnail for that id.
        if (safePoster.isEmpty() && !safeId.isEmpty()) {
            safePoster = "https://i.ytimg.com/vi/" + safeId + "/hqdefault.jpg";
        }
        String posterAttr = escAttr(safePoster);
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        html.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\">");
        html.append("<meta name=\"referrer\" content=\"strict-origin-when-cross-origin\">");
        html.append("<style>");
        html.append("html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}");
        html.append("#stage{position:absolute;inset:0;background:#000;overflow:hidden}");
        // The player box reaches 12% above and below the stage (top -12%, height 124%), so the
        // stage's hidden overflow crops the frame's top and bottom edges. It stays transparent
        // until the is-on class is added.
        html.append("#playerWrap{position:absolute;left:0;width:100%;top:-12%;height:124%;background:#000;opacity:0;transition:opacity .25s ease}");
        html.append("#playerWrap.is-on{opacity:1}");
        html.append("#player{position:absolute;inset:0;width:100%;height:100%;border:0;background:#000}");
        html.append("#player iframe,#playerWrap iframe{position:absolute;inset:0;width:100%;height:100%;border:0}");
        // The cover sits on top (z-index 8) with the poster or a gradient, a dimming layer and a
        // spinner until hideCover fades it out.
        html.append("#cover{position:absolute;inset:0;z-index:8;display:flex;align-items:center;justify-content:center;background:#05070d;transition:opacity .28s ease}");
        html.append("#cover.is-hidden{opacity:0;pointer-events:none}");
        html.append("#coverImg{position:absolute;inset:0;width:100%;height:100%;object-fit:cover;")
            .append(safePoster.isEmpty() ? "display:none" : "display:block").append("}");
        html.append("#cover.no-img{background:linear-gradient(135deg,#0b1224 0%,#1a1048 48%,#0d2848 100%)}");
        html.append("#dim{position:absolute;inset:0;background:rgba(5,7,13,.35)}");
        html.append("#loadBox{position:relative;z-index:2;display:flex;flex-direction:column;align-items:center;gap:10px}");
        html.append(".spin{width:26px;height:26px;border-radius:50%;border:2.5px solid rgba(123,92,255,.25);");
        html.append("border-top-color:#33E1FF;border-right-color:#7B5CFF;animation:spin .65s linear infinite}");
        html.append("@keyframes spin{to{transform:rotate(360deg)}}");
        html.append("#loadTxt{color:rgba(255,255,255,.85);font-size:12px}");
        html.append("</style></head><body>");
        html.append("<div id=\"stage\">");
        html.append("<div id=\"playerWrap\"><div id=\"player\"></div></div>");
        // The no-img class switches the cover to a gradient background when there is no poster or
        // it fails to load.
        html.append("<div id=\"cover\"").append(safePoster.isEmpty() ? " class=\"no-img\"" : "").append(">");
        if (!safePoster.isEmpty()) {
            // The poster URL is attribute-escaped. If the image fails to load, the onerror handler
            // hides it and switches the cover to the gradient.
            html.append("<img id=\"coverImg\" alt=\"\" src=\"").append(posterAttr)
                .append("\" onerror=\"this.style.display='none';this.parentNode.classList.add('no-img')\">");
        } else {
            html.append("<img id=\"coverImg\" alt=\"\">");
        }
        html.append("<div id=\"dim\"></div><div id=\"loadBox\"><div class=\"spin\"></div><div id=\"loadTxt\">carregando…</div></div></div>");
        html.append("</div>");

        html.append("<script>");
        // Page state: _t and _d are seconds, _api marks the IFrame API as loaded, and _revealed
        // marks the cover as hidden. The id is inserted through jsStr after the character filter.
        html.append("var _yt=null,_ready=false,_playing=false,_t=0,_d=0,_api=false,_vid=").append(jsStr(safeId)).append(",_revealed=false;");
        html.append("var _cover=document.getElementById('cover'),_wrap=document.getElementById('playerWrap');");
        // Both helpers call the native interface only when it exists and swallow errors, so the
        // page also runs without the bridge.
        html.append("function notify(){try{if(window.XPlayMusicNative)XPlayMusicNative.onTime(_t,_d,_playing,_ready);}catch(e){}}");
        html.append("function shellReady(){try{if(window.XPlayMusicNative)XPlayMusicNative.onShellReady();}catch(e){}}");
        html.append("function showPlayer(){if(_wrap)_wrap.classList.add('is-on');}");
        html.append("function hideCover(){_revealed=true;if(_cover)_cover.classList.add('is-hidden');showPlayer();");
        html.append(" var lb=document.getElementById('loadBox');if(lb)lb.style.display='none';}");
        html.append("function showCover(){_revealed=false;if(_cover)_cover.classList.remove('is-hidden');");
        html.append(" if(_wrap)_wrap.classList.remove('is-on');");
        html.append(" var lb=document.getElementById('loadBox');if(lb)lb.style.display='flex';}");
        // Refreshes time, duration (keeping the last finite non-zero value) and play state; in the
        // IFrame API, state 1 means playing. The first playing tick reveals the video, and every
        // tick pushes the values to native.
        html.append("function tick(){try{if(!_yt)return;");
        html.append(" if(_yt.getCurrentTime)_t=_yt.getCurrentTime()||0;");
        html.append(" if(_yt.getDuration){var d=_yt.getDuration()||0;if(d&&isFinite(d))_d=d;}");
        html.append(" var st=_yt.getPlayerState?_yt.getPlayerState():-1;_playing=(st===1);_ready=true;");
        html.append(" if(_playing&&!_revealed)hideCover();notify();}catch(e){}}");
        // Needs an id and a loaded YT.Player. It destroys any previous player, rebuilds the
        // #player host inside the wrapper if it is gone, then creates a new player in it.
        html.append("function bindPlayer(id){");
        html.append(" if(!id||!window.YT||!YT.Player)return;");
        html.append(" try{if(_yt&&_yt.destroy)_yt.destroy();}catch(e){}");
        html.append(" var host=document.getElementById('player');");
        html.append(" if(!host){var w=document.getElementById('playerWrap');if(w){w.innerHTML='<div id=\"player\"></div>';}}");
        html.append(" _yt=new YT.Player('player',{videoId:id,width:'100%',height:'100%',host:'https://www.youtube.com',");
        // Autoplay and inline playback are on. The player's own controls, keyboard, fullscreen,
        // annotations and captions are off because the native footer provides the controls.
        html.append("   playerVars:{autoplay:1,controls:0,modestbranding:1,rel:0,playsinline:1,fs:0,");
        html.append("     iv_load_policy:3,disablekb:1,cc_load_policy:0},");
        html.append("   events:{");
        // On ready it reports shell ready, starts playback muted and unmutes 120 ms later. A 2800
        // ms timer reveals the video even if no playing state arrives.
        html.append("     onReady:function(e){_ready=true;shellReady();try{e.target.mute();e.target.playVideo();");
        html.append("       setTimeout(function(){try{e.target.unMute();}catch(x){}},120);}catch(x){}");
        html.append("       tick();setTimeout(function(){if(!_revealed)hideCover();},2800);},");
        // State codes: 1 playing reveals the video, 2 paused, 3 buffering without a tick, 0 ended
        // reports onEnded to native, and any other state just ticks.
        html.append("     onStateChange:function(e){var s=e.data;");
        html.append("       if(s===1){_playing=true;hideCover();tick();}");
        html.append("       else if(s===2){_playing=false;tick();}");
        html.append("       else if(s===3){_playing=false;}");
        html.append("       else if(s===0){_playing=false;try{if(window.XPlayMusicNative)XPlayMusicNative.onEnded();}catch(x){}tick();}");
        html.append("       else{tick();}},");
        // A player error brings back the cover with its spinner and reports the error to native.
        html.append("     onError:function(){showCover();try{if(window.XPlayMusicNative)XPlayMusicNative.onError();}catch(x){}}");
        html.append("   }});}");
        html.append("window.onYouTubeIframeAPIReady=function(){_api=true;if(_vid)bindPlayer(_vid);else shellReady();};");
        // Switches tracks in place. It sanitises the id like the Java side, shows the cover and
        // pushes zeroed state right away. Before the API loads it only stores _vid, which the
        // API-ready callback binds later. With no player yet it binds one; otherwise it calls
        // loadVideoById and rebinds if that throws.
        html.append("window.xplayLoad=function(id,poster){");
        html.append(" id=String(id||'').replace(/[^A-Za-z0-9_-]/g,'');if(!id)return;");
        html.append(" _vid=id;showCover();_playing=false;_ready=false;_t=0;_d=0;notify();");
        html.append(" if(poster){var img=document.getElementById('coverImg');if(img){img.style.display='block';img.src=poster;_cover.classList.remove('no-img');}}");
        html.append(" if(!_api){return;}if(!_yt){bindPlayer(id);return;}");
        html.append(" try{_yt.loadVideoById(id);}catch(e){bindPlayer(id);}};");
        // Stops and destroys the player and shows the cover again, so reopening starts from a
        // clean page state.
        html.append("window.xplayUnload=function(){try{if(_yt){if(_yt.stopVideo)_yt.stopVideo();");
        html.append(" if(_yt.destroy)_yt.destroy();}}catch(e){}");
        html.append(" _yt=null;_playing=false;_ready=false;showCover();};");
        // Play and pause set _playing ahead of time, then tick reads the actual player state,
        // which may override it.
        html.append("window.xplayPause=function(){try{if(_yt)_yt.pauseVideo();}catch(e){} _playing=false;tick();};");
        html.append("window.xplayPlay=function(){try{if(_yt)_yt.playVideo();}catch(e){} _playing=true;tick();};");
        // Number(sec)||0 turns a missing or non-numeric argument into 0. The second argument lets
        // the player seek to parts not yet buffered.
        html.append("window.xplaySeek=function(sec){try{if(_yt)_yt.seekTo(Number(sec)||0,true);}catch(e){} tick();};");
        // Ticks first, so the native poll gets fresh values rather than the last cached ones.
        html.append("window.xplayGetState=function(){tick();return{t:_t,d:_d,playing:_playing,ready:_ready};};");
        html.append("setInterval(tick,500);");
        // Startup: no id reports ready at once; an already loaded API is bound directly; otherwise
        // the API script is injected, and a load failure shows the cover and reports an error.
        html.append("if(!_vid){shellReady();}else if(window.YT&&YT.Player){window.onYouTubeIframeAPIReady();}else{");
        html.append(" var tag=document.createElement('script');tag.src='https://www.youtube.com/iframe_api';");
        html.append(" tag.onerror=function(){showCover();try{if(window.XPlayMusicNative)XPlayMusicNative.onError();}catch(e){}};");
        html.append(" document.head.appendChild(tag);}");
        // Final fallback: after 4500 ms the cover is removed whenever an id was given, even if the
        // player never reported playing.
        html.append("setTimeout(function(){if(!_revealed&&_vid)hideCover();},4500);");
        html.append("</script></body></html>");
        return html.toString();
    }

    /**
     * Exposed to page scripts as XPlayMusicNative. An inner class so it can reach the plugin's
     * state; each method posts to the main thread before touching it.
     */
    private final class MusicJsBridge {
        @JavascriptInterface
        public void onTime(final double t, final double d, final boolean playing, final boolean ready) {
            // Time, duration, playing and ready from both the page's push and the native poll land
            // in applyTimeUpdate.
            mainHandler.post(() -> applyTimeUpdate(t, d, playing, ready));
        }

        @JavascriptInterface
        public void onShellReady() {
            // Ends the load handshake; pendingShellLoad is cleared only here.
            mainHandler.post(() -> {
                ytShellReady = true;
                pendingShellLoad = false;
            });
        }

        @JavascriptInterface
        public void onEnded() {
            // Ignored once closed. Repeats within 800 ms become a single "ended" action: a report
            // at 10000 ms passes, one at 10500 ms is dropped, one at 10900 ms passes.
            mainHandler.post(() -> {
                if (!open) return;
                long now = System.currentTimeMillis();
                if (now - lastEndedAt < 800) return;
                lastEndedAt = now;
                emitAction("ended");
            });
        }

        @JavascriptInterface
        public void onError() {}
    }

    /**
     * Ignored when not open, so updates that were posted before a close don't move a hidden seek
     * bar.
     */
    private void applyTimeUpdate(double t, double d, boolean playing, boolean ready) {
        if (!open) return;
        bridgeReady = ready;
        // Only a positive, finite duration replaces the stored one, so a 0 or NaN from a player
        // that is still loading keeps the last known value.
        if (d > 0 && !Double.isNaN(d) && !Double.isInfinite(d)) durationSec = d;
        if (!seeking && seekBar != null && durationSec > 0) {
            // Progress is round(t / duration * 1000) clamped to 0..1000: 45 s of 180 s gives 250,
            // and a time past the end gives 1000.
            int prog = (int) Math.max(0, Math.min(SEEK_MAX, Math.round((t / durationSec) * SEEK_MAX)));
            seekBar.setProgress(prog);
        }
        // While dragging, the current-time label shows the drag preview from onProgressChanged, so
        // page reports must not overwrite it.
        if (timeCurView != null && !seeking) timeCurView.setText(formatTime(t));
        if (timeDurView != null) timeDurView.setText(formatTime(durationSec));
        // The icon is redrawn only when the reported state differs from the native flag.
        boolean nowPaused = !playing;
        if (nowPaused != paused) {
            paused = nowPaused;
            updatePlayPauseIcon();
        }
    }

    /**
     * Negative, NaN or infinite values become 0, and the seconds are floored. Minutes don't wrap
     * into hours: 3725 s gives "62:05".
     */
    private static String formatTime(double seconds) {
        if (seconds < 0 || Double.isNaN(seconds) || Double.isInfinite(seconds)) seconds = 0;
        int total = (int) Math.floor(seconds);
        int m = total / 60;
        int s = total % 60;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Removing first keeps at most one poll pending, however many paths call this.
     */
    private void schedulePoll() {
        mainHandler.removeCallbacks(pollTime);
        if (open) mainHandler.postDelayed(pollTime, 500);
    }

    /**
     * Runs the script with no result callback. It does nothing when the WebView has been
     * destroyed.
     */
    private void evalJs(String js) {
        if (webView == null) return;
        webView.evaluateJavascript(js, null);
    }

    /**
     * Does nothing once built. Otherwise it builds the whole view tree and attaches it to the
     * bridge WebView's parent at full size. It must run on the UI thread and before any view is
     * updated.
     */
    private void ensureOverlay() {
        if (overlay != null) return;
        final View bridge = getBridge().getWebView();
        if (bridge == null) throw new IllegalStateException("bridge_webview_null");
        final ViewGroup parent = (ViewGroup) bridge.getParent();
        if (parent == null) throw new IllegalStateException("bridge_parent_null");

        overlay = new FrameLayout(getContext());
        overlay.setBackgroundColor(Color.parseColor("#05070d"));
        // Being clickable lets the overlay consume touches, so they don't fall through to the
        // app's web view underneath.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        // Starts hidden; open and load make it visible only after content has been loaded.
        overlay.setVisibility(View.GONE);
        overlay.setElevation(64f);

        head = new LinearLayout(getContext());
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        int hp = dp(8);
        // Extra top padding keeps the header buttons clear of the screen's top edge.
        head.setPadding(hp, dp(24), hp, dp(8));
        head.setBackgroundColor(Color.parseColor("#E605070d"));

        ImageButton close = makeIconButton(android.R.drawable.ic_menu_close_clear_cancel, "Fechar");
        close.setOnClickListener(v -> hideOverlay());
        head.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));

        LinearLayout info = new LinearLayout(getContext());
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(6), 0, dp(6), 0);
        titleView = new TextView(getContext());
        titleView.setText("Play Music");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        metaView = new TextView(getContext());
        metaView.setTextColor(Color.parseColor("#A0A8B8"));
        metaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        metaView.setMaxLines(1);
        metaView.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(titleView);
        info.addView(metaView);
        head.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        countView = new TextView(getContext());
        countView.setTextColor(Color.parseColor("#A0A8B8"));
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        countView.setTypeface(Typeface.DEFAULT_BOLD);
        countView.setPadding(dp(4), 0, dp(4), 0);
        head.addView(countView);

        ImageButton landBtn = makeIconButton(android.R.drawable.ic_menu_rotate, "Tela cheia");
        landBtn.setOnClickListener(v -> toggleLandscape());
        head.addView(landBtn, new LinearLayout.LayoutParams(dp(40), dp(40)));

        webView = new WebView(getContext());
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // Lets the page's playVideo call in onReady start media without a user tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setSupportMultipleWindows(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        ws.setUserAgentString("Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // CookieManager is a process-wide singleton, so the accept-cookie setting applies to every
        // WebView in the app; the third-party setting is per WebView.
        cm.setAcceptThirdPartyCookies(webView, true);
        webView.setBackgroundColor(Color.BLACK);
        // This name must match the XPlayMusicNative references in the generated page, the poll
        // script and the seek fallback script.
        webView.addJavascriptInterface(new MusicJsBridge(), "XPlayMusicNative");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request == null ? null : request.getUrl();
                if (uri == null) return true;
                return handleNav(view, uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return true;
                return handleNav(view, Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pendingShellLoad && "yt".equals(lastMode)) {
                    mainHandler.postDelayed(() -> {
                        if (!ytShellReady && open) ytShellReady = true;
                    }, 1200);
                }
            }
        });

        // Covers the video while landscape chrome is hidden. It consumes every touch so taps don't
        // reach the player, and a finger lift brings the chrome back.
        tapLayer = new FrameLayout(getContext());
        tapLayer.setClickable(true);
        tapLayer.setVisibility(View.GONE);
        tapLayer.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) bumpChromeInteraction();
            return true;
        });

        footer = new LinearLayout(getContext());
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(14), dp(8), dp(14), dp(18));
        footer.setBackgroundColor(Color.parseColor("#F005070d"));
        // Returns false so the seek bar and buttons still get the event; any touch on the footer
        // only restarts the hide timer.
        footer.setOnTouchListener((v, e) -> {
            bumpChromeInteraction();
            return false;
        });

        LinearLayout progRow = new LinearLayout(getContext());
        progRow.setOrientation(LinearLayout.HORIZONTAL);
        progRow.setGravity(Gravity.CENTER_VERTICAL);
        progRow.setPadding(0, 0, 0, dp(8));

        timeCurView = new TextView(getContext());
        timeCurView.setText("00:00");
        timeCurView.setTextColor(Color.parseColor("#C8D0DC"));
        timeCurView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        timeCurView.setMinWidth(dp(40));

        seekBar = new SeekBar(getContext());
        seekBar.setMax(SEEK_MAX);
        seekBar.setPadding(dp(10), dp(12), dp(10), dp(12));
        // Any exception while tinting is ignored, leaving the default seek bar colours.
        try {
            seekBar.getProgressDrawable().setColorFilter(Color.parseColor("#33E1FF"), PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(Color.parseColor("#7B5CFF"), PorterDuff.Mode.SRC_IN);
        } catch (Exception ignored) {}
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (!fromUser) return;
                bumpChromeInteraction();
                double dur = durationSec > 0 ? durationSec : 0;
                if (dur <= 0) return;
                double sec = (progress / (double) SEEK_MAX) * dur;
                if (timeCurView != null) timeCurView.setText(formatTime(sec));
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // Stops progress updates and poll calls for the length of the drag.
                seeking = true;
                bumpChromeInteraction();
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                bumpChromeInteraction();
                double dur = durationSec > 0 ? durationSec : 0;
                if (dur <= 0) {
                    evalJs("(function(){try{var s=window.xplayGetState&&window.xplayGetState();"
                        + "if(s&&s.d>0&&window.XPlayMusicNative)XPlayMusicNative.onTime(s.t||0,s.d,!!s.playing,true);"
                        + "}catch(e){}})();");
                    seeking = false;
                    int prog = sb.getProgress();
                    mainHandler.postDelayed(() -> {
                        if (durationSec <= 0 || !open) return;
                        double sec = (prog / (double) SEEK_MAX) * durationSec;
                        // The seconds go in as Java's decimal text for a double, for example 50.0.
                        evalJs("window.xplaySeek&&window.xplaySeek(" + sec + ");");
                    }, 350);
                    return;
                }
                double sec = (sb.getProgress() / (double) SEEK_MAX) * dur;
                evalJs("window.xplaySeek&&window.xplaySeek(" + sec + ");");
                // Cleared after the seek request, so the next report updates the bar from the new
                // position.
                seeking = false;
            }
        });

        timeDurView = new TextView(getContext());
        timeDurView.setText("00:00");
        timeDurView.setTextColor(Color.parseColor("#C8D0DC"));
        timeDurView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        timeDurView.setMinWidth(dp(40));
        timeDurView.setGravity(Gravity.END);

        progRow.addView(timeCurView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progRow.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progRow.addView(timeDurView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout controls = new LinearLayout(getContext());
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);

        // Previous and next only send an action to listeners; native code doesn't change the track
        // itself.
        ImageButton prevBtn = makeMediaControl(android.R.drawable.ic_media_previous, false, "Anterior");
        prevBtn.setOnClickListener(v -> {
            bumpChromeInteraction();
            emitAction("prev");
        });

        // Starts with the pause icon, matching paused being false while a track autoplays.
        playPauseBtn = makeMediaControl(android.R.drawable.ic_media_pause, true, "Pausar");
        playPauseBtn.setOnClickListener(v -> {
            bumpChromeInteraction();
            togglePlayPause();
        });

        ImageButton nextBtn = makeMediaControl(android.R.drawable.ic_media_next, false, "Próximo");
        nextBtn.setOnClickListener(v -> {
            bumpChromeInteraction();
            emitAction("next");
        });

        // Hidden at first. enterFullscreenChrome and bumpChromeInteraction show it in landscape,
        // and showChromePortrait hides it again.
        rotateFsBtn = makeMediaControl(android.R.drawable.ic_menu_rotate, false, "Sair tela cheia");
        rotateFsBtn.setOnClickListener(v -> toggleLandscape());
        rotateFsBtn.setVisibility(View.GONE);

        // Its visibility is set by updatePipButtonVisibility from device support and the current
        // PiP state.
        pipBtn = makeMediaControl(android.R.drawable.ic_menu_crop, false, "Tela menor (PiP)");
        pipBtn.setOnClickListener(v -> {
            bumpChromeInteraction();
            enterPictureInPicture();
        });

        controls.addView(prevBtn, controlLp(false));
        controls.addView(playPauseBtn, controlLp(true));
        controls.addView(nextBtn, controlLp(false));
        controls.addView(pipBtn, controlLp(false));
        controls.addView(rotateFsBtn, controlLp(false));

        footer.addView(progRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footer.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams webLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams headLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        FrameLayout.LayoutParams footLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Same full-size params for video and tap layer, so the tap layer covers exactly the video
        // area; the header and footer are added later so they draw on top.
        overlay.addView(webView, webLp);
        overlay.addView(tapLayer, webLp);
        overlay.addView(head, headLp);
        overlay.addView(footer, footLp);

        // Lays out the chrome for the current landscape flag before the overlay is attached; open
        // and load then switch to landscape.
        layoutForOrientation();
        parent.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Flat header button: transparent background with a white-tinted icon.
     */
    private ImageButton makeIconButton(int iconRes, String desc) {
        ImageButton b = new ImageButton(getContext());
        b.setImageResource(iconRes);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setColorFilter(Color.WHITE);
        b.setContentDescription(desc);
        return b;
    }

    /**
     * Round footer control. The primary button gets more padding and the gradient circle from
     * circleBg.
     */
    private ImageButton makeMediaControl(int iconRes, boolean primary, String desc) {
        ImageButton b = new ImageButton(getContext());
        b.setImageResource(iconRes);
        b.setColorFilter(Color.WHITE);
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int p = dp(primary ? 12 : 11);
        b.setPadding(p, p, p, p);
        b.setBackground(circleBg(primary));
        b.setContentDescription(desc);
        return b;
    }

    /**
     * Primary control is 48 dp square, the others 40 dp, each with 12 dp side margins.
     */
    private LinearLayout.LayoutParams controlLp(boolean primary) {
        int size = dp(primary ? 48 : 40);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(dp(12), 0, dp(12), 0);
        return lp;
    }

    /**
     * Primary gets a top-left to bottom-right two-colour gradient; the others get a translucent
     * fill with a 1 dp tinted outline.
     */
    private GradientDrawable circleBg(boolean primary) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        if (primary) {
            d.setColors(new int[]{ Color.parseColor("#33E1FF"), Color.parseColor("#7B5CFF") });
            d.setOrientation(GradientDrawable.Orientation.TL_BR);
        } else {
            d.setColor(Color.parseColor("#CC1A2233"));
            d.setStroke(dp(1), Color.parseColor("#6633E1FF"));
        }
        return d;
    }

    /**
     * Flips the native flag first so the icon responds at once, then tells the page and sends
     * "pause" or "play". The next time report corrects the flag if the page disagrees.
     */
    private void togglePlayPause() {
        paused = !paused;
        updatePlayPauseIcon();
        evalJs(paused ? "window.xplayPause&&window.xplayPause();" : "window.xplayPlay&&window.xplayPlay();");
        emitAction(paused ? "pause" : "play");
    }

    /**
     * Needs API 26 (Android O) or newer and the system picture-in-picture feature. Any exception
     * counts as unsupported.
     */
    private boolean supportsPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        try {
            Activity a = getActivity();
            if (a == null) return false;
            return a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The button is hidden on devices without PiP and while already in PiP.
     */
    private void updatePipButtonVisibility() {
        if (pipBtn == null) return;
        boolean show = supportsPip() && !inPipMode;
        pipBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Refused when closed, unsupported or already in PiP. The window uses a 16:9 ratio, and on API
     * 31+ automatic entry is turned off. When the system accepts, the PiP layout is applied at
     * once instead of waiting for onPipModeChanged; failures are ignored.
     */
    private void enterPictureInPicture() {
        if (!open || !supportsPip() || inPipMode) return;
        Activity a = getActivity();
        if (a == null) return;
        try {
            PictureInPictureParams.Builder pip = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pip.setAutoEnterEnabled(false);
            }
            if (a.enterPictureInPictureMode(pip.build())) applyPipMode(true);
        } catch (Exception e) {}
    }

    /**
     * Stores the flag even when closed, but changes views only while open. It cancels any pending
     * chrome hide because PiP manages chrome itself.
     */
    private void applyPipMode(boolean pip) {
        inPipMode = pip;
        if (!open) return;
        mainHandler.removeCallbacks(hideChromeRunnable);
        // In PiP all chrome and the tap layer go away, the video fills the window, and the WebView
        // is resumed and told to play so playback continues in the small window.
        if (pip) {
            chromeVisible = false;
            if (head != null) head.setVisibility(View.GONE);
            if (footer != null) footer.setVisibility(View.GONE);
            if (tapLayer != null) tapLayer.setVisibility(View.GONE);
            layoutVideoFull(true);
            updatePipButtonVisibility();
            if (webView != null) {
                try { webView.onResume(); } catch (Exception ignored) {}
                evalJs("window.xplayPlay&&window.xplayPlay();");
            }
        } else {
            // Leaving PiP restores the button and the chrome layout for the current orientation.
            updatePipButtonVisibility();
            layoutForOrientation();
            if (webView != null) {
                try { webView.onResume(); } catch (Exception ignored) {}
            }
        }
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        if (inPipMode && webView != null) {
            try { webView.onResume(); } catch (Exception ignored) {}
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Resumes the WebView whenever the activity returns while the player is open.
        if (open && webView != null) {
            try { webView.onResume(); } catch (Exception ignored) {}
        }
    }

    /**
     * The icon shows the action the button will take: play while paused, pause while playing.
     */
    private void updatePlayPauseIcon() {
        if (playPauseBtn == null) return;
        playPauseBtn.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        playPauseBtn.setContentDescription(paused ? "Reproduzir" : "Pausar");
    }

    /**
     * Sensor landscape allows either landscape direction. Failures to set the orientation are
     * ignored, but the flag, immersive mode, chrome and "landscape" action still follow.
     */
    private void forceLandscapeOpen() {
        try {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } catch (Exception ignored) {}
        landscape = true;
        setImmersive(true);
        enterFullscreenChrome();
        emitAction("landscape");
    }

    /**
     * Reverse of forceLandscapeOpen: portrait, system bars back and fixed chrome. It sends no
     * action.
     */
    private void forcePortraitOpen() {
        landscape = false;
        setImmersive(false);
        try {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ignored) {}
        showChromePortrait();
    }

    /**
     * Shows the header, footer and exit-fullscreen button, removes the tap layer, fills the screen
     * with the video and starts the hide timer.
     */
    private void enterFullscreenChrome() {
        if (head != null) head.setVisibility(View.VISIBLE);
        if (rotateFsBtn != null) rotateFsBtn.setVisibility(View.VISIBLE);
        chromeVisible = true;
        if (footer != null) {
            footer.setVisibility(View.VISIBLE);
        }
        if (tapLayer != null) tapLayer.setVisibility(View.GONE);
        layoutVideoFull(true);
        scheduleHideChrome();
    }

    /**
     * Cancels any pending hide, so portrait chrome stays visible. The video is inset 56 dp from
     * the top and 100 dp from the bottom to sit between the header and footer.
     */
    private void showChromePortrait() {
        mainHandler.removeCallbacks(hideChromeRunnable);
        chromeVisible = true;
        if (head != null) head.setVisibility(View.VISIBLE);
        if (footer != null) footer.setVisibility(View.VISIBLE);
        if (rotateFsBtn != null) rotateFsBtn.setVisibility(View.GONE);
        if (tapLayer != null) tapLayer.setVisibility(View.GONE);
        layoutVideoFull(false);
    }

    /**
     * A timer that fires after the player turned portrait or closed does nothing.
     */
    private void hideChromeFullscreen() {
        if (!landscape || !open) return;
        chromeVisible = false;
        if (head != null) head.setVisibility(View.GONE);
        if (footer != null) footer.setVisibility(View.GONE);
        if (tapLayer != null) tapLayer.setVisibility(View.VISIBLE);
        layoutVideoFull(true);
    }

    /**
     * Landscape only. Each interaction shows the chrome and restarts the 3 s timer, so taps every
     * 2 s keep it visible.
     */
    private void bumpChromeInteraction() {
        if (!landscape) return;
        chromeVisible = true;
        if (head != null) head.setVisibility(View.VISIBLE);
        if (footer != null) footer.setVisibility(View.VISIBLE);
        if (rotateFsBtn != null) rotateFsBtn.setVisibility(View.VISIBLE);
        if (tapLayer != null) tapLayer.setVisibility(View.GONE);
        layoutVideoFull(true);
        scheduleHideChrome();
    }

    /**
     * Removing first keeps a single pending hide; nothing is scheduled in portrait or when closed.
     */
    private void scheduleHideChrome() {
        mainHandler.removeCallbacks(hideChromeRunnable);
        if (landscape && open) mainHandler.postDelayed(hideChromeRunnable, CHROME_HIDE_MS);
    }

    /**
     * Reuses the WebView's current layout params and builds centred full-size ones when it has
     * none.
     */
    private void layoutVideoFull(boolean fullScreen) {
        if (webView == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();
        if (lp == null) lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        if (fullScreen) {
            lp.topMargin = 0;
            lp.bottomMargin = 0;
        } else {
            lp.topMargin = dp(56);
            lp.bottomMargin = dp(100);
        }
        webView.setLayoutParams(lp);
    }

    private void layoutForOrientation() {
        if (landscape) enterFullscreenChrome();
        else showChromePortrait();
    }

    /**
     * Returns true to block navigation. Intent, app and store links, or any URL naming the YouTube
     * app package, are blocked, and an id found in them is loaded in the player page. Other
     * non-web schemes are blocked. Web URLs load only when the host contains one of the listed
     * substrings, so a host like m.youtube.com passes; every other host is blocked.
     */
    private boolean handleNav(WebView view, Uri uri) {
        if (uri == null) return true;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String full = uri.toString();
        if (scheme.startsWith("intent") || scheme.equals("vnd.youtube") || scheme.equals("market")
            || full.contains("package=com.google.android.youtube")) {
            String vid = extractYoutubeId(uri);
            if (vid != null && !vid.isEmpty()) loadYoutube(vid, "");
            return true;
        }
        if (!scheme.equals("http") && !scheme.equals("https")) return true;
        if (host.contains("youtube.com") || host.contains("youtu.be") || host.contains("youtube-nocookie.com")
            || host.contains("googlevideo.com") || host.contains("google.com") || host.contains("ytimg.com")
            || host.contains("gstatic.com") || host.contains("ggpht.com") || host.contains("i.ytimg.com")) {
            return false;
        }
        return true;
    }

    /**
     * Opaque URIs return null before getQueryParameter, which throws on them. For youtu.be the
     * first path segment is used ("/abc123" gives "abc123"); otherwise the v parameter, then the
     * segment after /embed/. Ids aren't filtered here; buildYoutubeShellHtml filters them later.
     */
    private static String extractYoutubeId(Uri uri) {
        if (uri == null || uri.isOpaque()) return null;
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        if (host.contains("youtu.be")) {
            String path = uri.getPath();
            if (path != null && path.length() > 1) return path.substring(1).split("[/?#]")[0];
        }
        String v = uri.getQueryParameter("v");
        if (v != null && !v.isEmpty()) return v;
        String path = uri.getPath() == null ? "" : uri.getPath();
        int idx = path.indexOf("/embed/");
        if (idx >= 0) return path.substring(idx + 7).split("[/?#]")[0];
        return null;
    }

    /**
     * Called from both rotate buttons. It flips orientation, immersive mode and chrome together
     * and sends the new orientation as an action. Unlike forceLandscapeOpen, a failure to set the
     * orientation is not caught here.
     */
    private void toggleLandscape() {
        if (!landscape) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            landscape = true;
            setImmersive(true);
            enterFullscreenChrome();
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            landscape = false;
            setImmersive(false);
            showChromePortrait();
        }
        emitAction(landscape ? "landscape" : "portrait");
    }

    /**
     * On: hides the system bars, lets a swipe show them for a moment, and keeps the screen on.
     * Off: restores the bars and clears keep-screen-on. Any failure leaves the window as it was.
     */
    private void setImmersive(boolean on) {
        try {
            Activity activity = getActivity();
            Window w = activity.getWindow();
            WindowInsetsControllerCompat insetsCtrl = WindowCompat.getInsetsController(w, w.getDecorView());
            if (insetsCtrl == null) return;
            if (on) {
                insetsCtrl.hide(WindowInsetsCompat.Type.systemBars());
                insetsCtrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                insetsCtrl.show(WindowInsetsCompat.Type.systemBars());
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Clears open first so queued time updates, chrome timers and ended reports become no-ops,
     * then cancels the poll and the hide timer. The player is unloaded through the page before the
     * WebView is paused. Chrome is reset to portrait so the next open starts from a known layout,
     * and "closed" is sent last.
     */
    private void hideOverlay() {
        open = false;
        inPipMode = false;
        paused = false;
        seeking = false;
        bridgeReady = false;
        mainHandler.removeCallbacks(pollTime);
        mainHandler.removeCallbacks(hideChromeRunnable);
        landscape = false;
        setImmersive(false);
        try { getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch (Exception ignored) {}
        if (webView != null) {
            try { evalJs("window.xplayUnload&&window.xplayUnload();"); } catch (Exception ignored) {}
            try { webView.onPause(); } catch (Exception ignored) {}
        }
        ytShellReady = false;
        pendingShellLoad = false;
        if (overlay != null) overlay.setVisibility(View.GONE);
        showChromePortrait();
        updatePipButtonVisibility();
        emitAction("closed");
    }

    /**
     * Full teardown: hides first, destroys the WebView, removes the overlay from its parent and
     * nulls every view reference, so the next open or load rebuilds through ensureOverlay.
     */
    private void destroyOverlay() {
        hideOverlay();
        ytShellReady = false;
        lastMode = "";
        if (webView != null) {
            try { webView.destroy(); } catch (Exception ignored) {}
            webView = null;
        }
        if (overlay != null) {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) parent.removeView(overlay);
            overlay = null;
        }
        titleView = null;
        metaView = null;
        countView = null;
        playPauseBtn = null;
        rotateFsBtn = null;
        pipBtn = null;
        head = null;
        footer = null;
        tapLayer = null;
        timeCurView = null;
        timeDurView = null;
        seekBar = null;
    }

    /**
     * Each action goes to listeners as an "action" event carrying its name. "closed" also fires a
     * separate "closed" event with closed set to true. Exceptions while notifying are ignored.
     */
    private void emitAction(String action) {
        try {
            JSObject data = new JSObject();
            data.put("action", action);
            notifyListeners("action", data);
            if ("closed".equals(action)) {
                JSObject closed = new JSObject();
                closed.put("closed", true);
                notifyListeners("closed", closed);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Converts dp to pixels with the display density, rounding: at density 2.75, dp(40) is 110.
     */
    private int dp(int v) {
        return Math.round(v * getContext().getResources().getDisplayMetrics().density);
    }
}
