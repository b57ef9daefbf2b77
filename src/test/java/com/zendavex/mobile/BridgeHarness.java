/*
 * Drives MainActivity under Robolectric as if it were the web page. post() builds a bridge message
 * and hands it to the "androidBridge" handler, and the plugins answer by evaluating fromNative
 * scripts. RecordingWebView keeps every one of those scripts, and fromNative, answers and await
 * read them back by callbackId. The looper methods decide when queued work and timers run: await
 * keeps the clock still, while until advances it. Each test makes its own harness with start(),
 * which also sets the WebView package the bridge checks.
 */
package com.zendavex.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the app page's part: launches MainActivity under Robolectric, posts each call the way
 * Capacitor's native-bridge.js does, and reads what comes back to the WebView. Its two shadows
 * (robolectric.properties) stand in for what Robolectric's WebView lacks.
 */
public final class BridgeHarness {

    /** Records every script a WebView evaluates (Robolectric keeps only the last), and pauses. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Copy-on-write, so a script added from another thread while a test iterates the list does
         * not break the iteration.
         */
        public final List<String> scripts = new CopyOnWriteArrayList<>();
        /**
         * Only this shadow's onPause and onResume change the flag, so it shows the last of those
         * two calls.
         */
        public boolean paused;

        @Implementation
        @Override
        protected void onPause() {
            super.onPause();
            paused = true;
        }

        @Implementation
        @Override
        protected void onResume() {
            super.onResume();
            paused = false;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    /** Robolectric's ServiceWorkerController.getInstance() throws; this one does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /**
     * Answers arrive as this prefix, one JSON object and a closing parenthesis.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final AtomicInteger nextId = new AtomicInteger();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;

    private BridgeHarness() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        // Set before the activity is built so the bridge finds a WebView package when it starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // Drains what the launch queued on the main looper before the first call is posted.
        idle();
    }

    public static BridgeHarness start() {
        return new BridgeHarness();
    }

    public static List<String> scripts(WebView view) {
        return ((RecordingWebView) Shadow.extract(view)).scripts;
    }

    /** Posts {callbackId, pluginId, methodName, options} to the "androidBridge" interface. */
    public String post(String pluginId, String methodName, JSONObject options) {
        // Ids run cb1, cb2 and so on per harness, so each call's answers can be told apart in the
        // script list.
        String callbackId = "cb" + nextId.incrementAndGet();
        try {
            JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options);
            MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
            handler.postMessage(message.toString());
        } catch (Exception e) {
            // A failure to build or post the message fails the test instead of returning an id
            // that never gets an answer.
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** Posts a call and waits for its answer: {success, data} or {success: false, error}. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) {
        return await(post(pluginId, methodName, options), 10_000);
    }

    public JSONObject call(String pluginId, String methodName) {
        return call(pluginId, methodName, null);
    }

    /** Registers an event listener; each event comes back under the returned callbackId. */
    public String listen(String pluginId, String eventName) {
        // Idled so the listener is registered before the test triggers any event.
        String id = post(pluginId, "addListener", json("eventName", eventName));
        idle();
        return id;
    }

    /** The data of every answer sent under callbackId, in order. */
    public List<JSONObject> answers(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject answer : fromNative(callbackId)) {
            // Answers with a data object yield that object; others, such as error answers, are
            // kept whole.
            found.add(answer.optJSONObject("data") != null ? answer.optJSONObject("data") : answer);
        }
        return found;
    }

    /** Every whole answer sent to the WebView under callbackId, in order. */
    private List<JSONObject> fromNative(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        for (String script : scripts(webView)) {
            if (!script.startsWith(FROM_NATIVE)) {
                continue;
            }
            try {
                // Cuts the prefix and the last character, so "window.Capacitor.fromNative({...})"
                // parses as just the braces.
                JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                if (callbackId.equals(answer.optString("callbackId"))) {
                    found.add(answer);
                }
            } catch (Exception e) {
                // Any fromNative script that is not one JSON object fails the test.
                throw new AssertionError(e);
            }
        }
        return found;
    }

    /**
     * Runs the main looper until an answer for callbackId arrives; returns the whole answer. The
     * clock stays still meanwhile, so the plugins' timers don't fire during a call.
     */
    public JSONObject await(String callbackId, long timeoutMs) {
        // A clock step of zero runs only work that is already due, so delayed tasks stay queued.
        loopUntil(timeoutMs, 0, () -> !fromNative(callbackId).isEmpty());
        // Only the first answer is returned; later answers under the same id are read with
        // answers().
        return fromNative(callbackId).get(0);
    }

    /** Runs the main looper, moving its clock along, until check holds. */
    public void until(long timeoutMs, java.util.function.BooleanSupplier check) {
        loopUntil(timeoutMs, 10, check);
    }

    private static void loopUntil(long timeoutMs, long clockStepMs, java.util.function.BooleanSupplier check) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in " + timeoutMs + " ms");
            }
            // Posted work runs on the looper, then the real sleep gives other threads, such as a
            // player's loader, time to deliver.
            idleFor(clockStepMs);
            sleep(10);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                // Keys must be Strings and the pairs even in number; an odd count throws and
                // becomes an AssertionError.
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return o;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the loop's caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
