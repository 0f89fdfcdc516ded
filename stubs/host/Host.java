/*
 * Drives MainActivity on Robolectric's device by playing both its web page and its user: page
 * calls go in as JSON strings through the bridge's androidBridge interface, and scripts handed to
 * the Device.Page listener come back through received, which keeps each fromNative message and
 * files it by callback id for the waiting call, unless the message is saved. Each step ends with
 * pump, which idles the main looper, builds or reuses ScreenRecordService for each started service
 * intent, destroys it once it stops itself, and prints new logs tagged Df. The constructor sets up
 * Device and hooks the listener before the activity is built.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import games.dripfeed.app.MainActivity;
import games.dripfeed.app.screenrec.ScreenRecordService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the host (see the README): Robolectric's Android device runs MainActivity as Android
 * would, and this class does the part of the page's script (posting each call through Capacitor's
 * own bridge entry, receiving each message the bridge sends back) and of the device's user.
 */
public final class Host {
    /** How long a call may wait for its reply, in the main looper's time. */
    private static final long REPLY_WAIT_MS = 60_000;
    private static final long TICK_MS = 10;

    public final ActivityController<MainActivity> activity;
    public final WebView webView;
    /** Every message the bridge sent to the page, in order. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> replies = new ConcurrentHashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    private final MessageHandler bridgeEntry;
    private ServiceController<ScreenRecordService> service;
    private int nextCallback;
    private int startId;
    private int logsShown;

    /** Launches the app: create, start, resume and window focus, as Android does. */
    public Host(PrintStream out) {
        this.out = out;
        Device.setUp(app);
        Device.Page.listener = this::received;
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.windowFocusChanged(true);
        webView = activity.get().getBridge().getWebView();
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        bridgeEntry = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        pump();
        print("url " + webView.getUrl());
        List<String> channels = new ArrayList<>();
        app.getSystemService(NotificationManager.class).getNotificationChannels().forEach(c -> channels.add(c.getId()));
        print("notification channels " + channels);
        print("system bars " + (barsHidden() ? "hidden" : "showing"));
    }

    /** Whether the app asked for the status and navigation bars to be hidden. */
    public boolean barsHidden() {
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        return (activity.get().getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == 0;
    }

    /** A page's call such as "DripfeedPush.status"; its reply (null for addListener, which has none). */
    public JSONObject call(String target, JSONObject options) throws JSONException {
        return call(target, options, true);
    }

    /** Without await, the call is only posted; its reply is printed when it comes. */
    public JSONObject call(String target, JSONObject options, boolean await) throws JSONException {
        String[] name = target.split("\\.", 2);
        String id = "cb" + ++nextCallback;
        bridgeEntry.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", name[0]).put("methodName", name[1]).put("options", options).toString());
        if (!await || name[1].equals("addListener")) {
            pump();
            return null;
        }
        for (long waited = 0; waited <= REPLY_WAIT_MS; waited += TICK_MS) {
            pump();
            JSONObject reply = replies.remove(id);
            if (reply != null) return reply;
            // A real page's promise would simply stay pending while a dialog or result screen is
            // up, but here the call gives null at once. The reply, when a later host step brings
            // it, is only printed and kept in messages.
            if (awaitsUser()) return null;
            pass(TICK_MS);
        }
        // Unlike a real page, which waits indefinitely, the call gives up after 60 s of looper
        // time and returns null.
        print("no reply to " + target);
        return null;
    }

    /** One line of a steps file: a page call or a host step. */
    public void step(JSONObject line) throws Exception {
        if (line.has("call")) {
            call(line.getString("call"), line.optJSONObject("options") == null ? new JSONObject() : line.getJSONObject("options"),
                    line.optBoolean("await", true));
            return;
        }
        String what = line.getString("host");
        switch (what) {
            case "grant": grant(line.getString("permission")); break;
            case "answer": answer(line.getString("result").equals("ok")); break;
            case "tap": tap(line.getString("text")); break;
            case "drag": drag(line.getString("text"), line.getInt("dx"), line.getInt("dy")); break;
            case "background": background(); break;
            case "foreground": foreground(); break;
            case "wait": waitFor(line.getLong("ms")); break;
            case "loadError": loadError(line.getInt("code"), line.optBoolean("mainFrame", true), line.optString("url", webView.getUrl())); break;
            case "screen": screen(); break;
            case "fix": fix(line.getDouble("lat"), line.getDouble("lon"), (float) line.getDouble("accuracy"), line.optBoolean("mock")); break;
            case "file": print("file " + file(line.getString("name"), line.getInt("bytes"))); break;
            default: throw new IllegalArgumentException("unknown host step " + what);
        }
        pump();
    }

    public void grant(String permission) {
        if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            Device.allowOverlay(app);
        } else {
            shadowOf(app).grantPermissions(permission);
        }
    }

    /** The user leaves the app for another. */
    public void background() {
        activity.pause().stop();
        pump();
    }

    public void foreground() {
        activity.restart().start().resume().windowFocusChanged(true);
        pump();
    }

    /** The user answers the screen the app last opened for a result. */
    public void answer(boolean ok) {
        ShadowActivity.IntentForResult opened = shadowOf(activity.get()).getNextStartedActivityForResult();
        if (opened == null) {
            print("no screen to answer");
            return;
        }
        shadowOf(activity.get()).receiveResult(opened.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                ok ? new Intent() : null);
        pump();
    }

    /** A finger's tap on a dialog's button or an overlay window's view, found by text or description. */
    public void tap(String text) {
        drag(text, 0, 0);
    }

    /** A finger's drag of an overlay view by dx, dy pixels (a tap when both are 0). */
    public void drag(String text, int dx, int dy) {
        View view = find(text);
        if (view == null) {
            print("nothing shows " + text);
            return;
        }
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 0, 0);
        // A real finger sends as many moves as the screen samples, but here a drag is always five
        // evenly spaced moves, for example dx 50 gives 10, 20, 30, 40 and 50.
        for (int i = 1; i <= 5 && (dx != 0 || dy != 0); i++) touch(view, down, MotionEvent.ACTION_MOVE, dx * i / 5f, dy * i / 5f);
        touch(view, down, MotionEvent.ACTION_UP, dx, dy);
    }

    /** The main looper's time passes. */
    public void waitFor(long ms) {
        for (long waited = 0; waited < ms; waited += TICK_MS) {
            pass(Math.min(TICK_MS, ms - waited));
        }
    }

    /** A failed load of a page in the web view. */
    public void loadError(int code, boolean mainFrame, String url) {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net error " + code; }
        };
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(url, mainFrame), error);
        pump();
        print("url " + webView.getUrl());
    }

    /** A GET of url by the web view. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        // Every answer here is fixed: GET, no headers, never a redirect or a gesture. A real
        // WebView's request reports the load's own method, headers and redirect state.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The device's GPS reports a fix. */
    public void fix(double lat, double lon, float accuracy, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** The app's external files dir, where recordings are kept. */
    public String files() {
        return app.getExternalFilesDir(null).getAbsolutePath();
    }

    /** Stands for the encoder having written a recording: bytes of varied content. */
    public String file(String name, int bytes) throws IOException {
        File file = new File(files(), name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            byte[] data = new byte[bytes];
            for (int i = 0; i < bytes; i++) data[i] = (byte) (i * 31 + i / 251);
            stream.write(data);
        }
        return file.getAbsolutePath();
    }

    /** What shows: the web view's URL, a dialog's title and buttons, each overlay window. */
    public List<String> screen() {
        List<String> shown = new ArrayList<>();
        shown.add("url " + webView.getUrl());
        ShadowActivity.IntentForResult forResult = shadowOf(activity.get()).peekNextStartedActivityForResult();
        if (forResult != null) {
            Intent opened = forResult.intent;
            shown.add("opened " + (opened.getAction() != null ? opened.getAction() : opened.getComponent()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            shown.add("dialog " + shadowOf(alert).getTitle() + " " + texts(alert.getButton(AlertDialog.BUTTON_POSITIVE))
                    + texts(alert.getButton(AlertDialog.BUTTON_NEGATIVE)));
        }
        for (View overlay : overlays()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
            shown.add("overlay " + lp.x + "," + lp.y + " " + texts(overlay));
        }
        shown.forEach(this::print);
        return shown;
    }

    /** Runs what is due on the main looper and each service the app started, as Android would. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(ScreenRecordService.class, started).create();
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.tag.startsWith("Df")) print("log " + item.tag + ": " + item.msg);
        }
    }

    private void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A dialog or a screen opened for a result is up: the reply waits for the user's step. */
    private boolean awaitsUser() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() || shadowOf(activity.get()).peekNextStartedActivityForResult() != null;
    }

    private void received(String script) {
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) return;
        try {
            JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            messages.add(message);
            // Saved messages go only to messages, so a call can never take one as its reply. In
            // Capacitor's page, by contrast, they reach the callback kept for listeners.
            if (!message.getBoolean("save")) replies.put(message.getString("callbackId"), message);
            print("<- " + message);
        } catch (JSONException e) {
            print("unreadable message " + script);
        }
    }

    private View find(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && text.contentEquals(button.getText())) return button;
            }
        }
        for (View overlay : overlays()) {
            View found = find(overlay, text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private List<View> overlays() {
        List<View> found = new ArrayList<>();
        WindowManager wm = app.getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                found.add(view);
            }
        }
        return found;
    }

    private static String texts(View view) {
        if (view == null) return "";
        StringBuilder out = new StringBuilder();
        if (view.getContentDescription() != null) out.append('[').append(view.getContentDescription()).append(']');
        if (view instanceof TextView) out.append('[').append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private void touch(View view, long down, int action, float dx, float dy) {
        // A real touch lands where the finger is and passes down through the window and the parent
        // views. This event always sits at 100 + dx, 100 + dy in the found view's own coordinates
        // and goes straight to that view.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100 + dx, 100 + dy, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        pump();
    }

    private void print(String line) {
        if (out != null) out.println(line);
    }
}
