package games.dripfeed.app.screenrec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Capacitor bridge for match recording.
 *
 * <pre>
 * const Rec = Capacitor.Plugins.DfScreenRecorder;
 * await Rec.addListener("nativeControl", ({ action }) => handleOverlay(action));
 * const { granted } = await Rec.prepare();
 * await Rec.start({ fileName: "m1.mp4" });
 * const { path } = await Rec.stop();
 * </pre>
 *
 * Consent from prepare() is used by a single start().
 */
@CapacitorPlugin(name = "DfScreenRecorder")
public class ScreenRecorderPlugin extends Plugin implements FloatingControls.Sink {

    private static final String TAG = "DfScreenRecord";

    // Consent token from prepare(), held until start() uses it.
    private int consentResultCode = Integer.MIN_VALUE;
    private Intent consentData;

    static final String UPLOAD_PROGRESS = "uploadProgress";
    private static final long PROGRESS_EVERY_MS = 1000L;

    // In-flight part uploads, keyed by the caller-chosen id, so a part can be
    // cancelled from another call.
    private static final Map<String, RangeUpload> parts = new ConcurrentHashMap<>();

    @Override
    public void load() {
        // Registers this plugin as the Sink for floating control actions. handleOnDestroy()
        // detaches it.
        FloatingControls.attach(getContext(), this);
    }

    @Override
    protected void handleOnStart() {
        FloatingControls.setAppVisible(true);
    }

    @Override
    protected void handleOnStop() {
        FloatingControls.setAppVisible(false);
    }

    @Override
    protected void handleOnDestroy() {
        FloatingControls.detach(this);
    }

    // ==== Sink ==============================================================

    @Override
    public boolean listening() {
        return hasListeners(FloatingControls.EVENT);
    }

    @Override
    public void emit(String action) {
        JSObject data = new JSObject();
        data.put("action", action);
        // Not retained: an action emitted with no listener is dropped.
        notifyListeners(FloatingControls.EVENT, data, false);
    }

    // ==== Consent ==============================================================

    /**
     * Ask for the right to capture the screen. Resolves granted=false with a
     * reason rather than rejecting, so the caller renders one message.
     */
    @PluginMethod
    public void prepare(PluginCall call) {
        MediaProjectionManager mpm = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mpm == null) {
            call.resolve(granted(false, "projection service unavailable"));
            return;
        }

        // Any earlier consent token is dropped.
        consentResultCode = Integer.MIN_VALUE;
        consentData = null;

        // Explain the overlay first when it could be used but is not yet allowed.
        if (shouldAskOverlay()) {
            askOverlayThenConsent(call);
        } else {
            requestConsent(call);
        }
    }

    /**
     * Launches the system screen-capture consent. While no recording is active,
     * first refreshes whether the floating controls may be shown.
     */
    private void requestConsent(PluginCall call) {
        int state = ScreenRecordService.getState();
        // The overlay permission is re-read only when IDLE or FAILED. When STARTING or RECORDING,
        // which start() refuses as already recording, the value is left as it was.
        if (state == ScreenRecordService.IDLE || state == ScreenRecordService.FAILED) {
            FloatingControls.setUserAllowed(FloatingControls.overlayAllowed(getContext()));
        }
        // Checked again because the dialog and settings paths reach this method without going
        // through prepare().
        MediaProjectionManager mpm = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mpm == null) {
            call.resolve(granted(false, "projection service unavailable"));
            return;
        }
        try {
            startActivityForResult(call, mpm.createScreenCaptureIntent(), "projectionResult");
        } catch (RuntimeException e) {
            // The call must settle even when the consent screen cannot be opened.
            call.resolve(granted(false, "consent unavailable"));
        }
    }

    // ==== Overlay explanation =================================================

    /**
     * Ask only when there is an activity, a listener that can use the overlay,
     * the app declares the permission, it is not yet allowed and the user has
     * not been asked before.
     */
    private boolean shouldAskOverlay() {
        Context ctx = getContext();
        return getActivity() != null
                && listening()
                && FloatingControls.overlayDeclared(ctx)
                && !FloatingControls.overlayAllowed(ctx)
                && !prefs().getBoolean(KEY_OVERLAY_ASKED, false);
    }

    /**
     * Explain the overlay on the UI thread, then ask for capture consent.
     */
    private void askOverlayThenConsent(PluginCall call) {
        Activity activity = getActivity();
        // The dialog has to be built on the UI thread. getActivity() was checked non-null in
        // shouldAskOverlay().
        activity.runOnUiThread(() -> {
            // The call must settle whatever happens here.
            if (activity.isFinishing() || activity.isDestroyed()) {
                requestConsent(call);
                return;
            }
            try {
                showOverlayExplanation(activity, call);
            } catch (RuntimeException e) {
                requestConsent(call);
            }
        });
    }

    /**
     * The in-app explanation shown before the overlay settings screen.
     */
    private void showOverlayExplanation(Activity activity, PluginCall call) {
        AlertDialog dialog = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Report without leaving your game")
                .setMessage("While your match records, the Scoreline logo can float over your game. Tap it for I WON, I LOST and END RECORDING.\n\n"
                        + "Android needs your OK to show it over other apps. On the next screen, choose Scoreline and allow it.\n\n"
                        + "Not now? The buttons in the match room still work.")
                .setPositiveButton("Turn it on", (d, w) -> {
                    // Every answer records the ask, so shouldAskOverlay() is false from then on
                    // until app data is cleared.
                    rememberAsked();
                    openOverlaySettings(call);
                })
                .setNegativeButton("Not now", (d, w) -> {
                    rememberAsked();
                    requestConsent(call);
                })
                .setOnCancelListener((d) -> {
                    // Dismissed without an answer: counts as asked.
                    rememberAsked();
                    requestConsent(call);
                })
                .create();
        // Outside touches are ignored. Back still cancels and lands in the cancel listener, so
        // every exit settles the call.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void rememberAsked() {
        prefs().edit().putBoolean(KEY_OVERLAY_ASKED, true).apply();
    }

    private void openOverlaySettings(PluginCall call) {
        Intent settings = new Intent(
                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        try {
            startActivityForResult(call, settings, "overlayResult");
        } catch (Exception e) {
            requestConsent(call);
        }
    }

    @ActivityCallback
    private void overlayResult(PluginCall call, ActivityResult result) {
        // Without a call there is nothing to settle.
        if (call == null) return;
        // The grant is not read here; requestConsent() refreshes it.
        requestConsent(call);
    }

    private static final String PREFS = "df_screenrec";
    private static final String KEY_OVERLAY_ASKED = "overlay_asked";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @ActivityCallback
    private void projectionResult(PluginCall call, ActivityResult result) {
        // Without a call there is nothing to settle.
        if (call == null) return;
        // Consent is kept only for RESULT_OK with data. Anything else resolves declined and leaves
        // the token cleared by prepare().
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.resolve(granted(false, "declined"));
            return;
        }
        consentResultCode = result.getResultCode();
        consentData = result.getData();
        call.resolve(granted(true, null));
    }

    // ==== Recording =============================================================

    @PluginMethod
    public void start(PluginCall call) {
        // Integer.MIN_VALUE marks "no consent". projectionResult only ever stores RESULT_OK, so a
        // stored code never equals it.
        if (consentResultCode == Integer.MIN_VALUE || consentData == null) {
            call.resolve(started(false, "not prepared"));
            return;
        }
        int state = ScreenRecordService.getState();
        if (state == ScreenRecordService.RECORDING || state == ScreenRecordService.STARTING) {
            call.resolve(started(false, "already recording"));
            return;
        }

        String fileName = call.getString("fileName", "match-recording.mp4");
        // Only an explicit false turns the mic off. A missing value defaults to true.
        boolean wantMic = Boolean.TRUE.equals(call.getBoolean("withMic", true));

        Intent intent = new Intent(getContext(), ScreenRecordService.class);
        intent.putExtra("resultCode", consentResultCode);
        intent.putExtra("resultData", consentData);
        intent.putExtra("fileName", fileName);
        intent.putExtra("withMic", wantMic);

        // Single use. prepare() again before the next recording.
        consentResultCode = Integer.MIN_VALUE;
        consentData = null;

        // Marks the start as pending before the service runs.
        ScreenRecordService.beginPendingStart();
        try {
            ContextCompat.startForegroundService(getContext(), intent);
        } catch (Exception e) {
            // The service never started, so report the failure here.
            ScreenRecordService.cancelPendingStart("service start rejected: " + e.getMessage());
            call.resolve(started(false, ScreenRecordService.consumeLastError()));
            return;
        }

        // Resolve on the service's actual outcome rather than on it being
        // delivered.
        pollStart(call, 0);
    }

    private static final int START_POLL_INTERVAL_MS = 150;
    /**
     * Polling starts at attempt 0 inside start() and allows 27 more checks 150 ms apart: 27 × 150
     * = 4050 ms before giving up.
     */
    private static final int START_POLL_MAX_ATTEMPTS = 27; // ~4s

    private void pollStart(PluginCall call, int attempt) {
        int state = ScreenRecordService.getState();
        // Only RECORDING counts as started, matching status(). IDLE and FAILED end the wait as a
        // failure, and any other state keeps polling.
        if (state == ScreenRecordService.RECORDING) {
            call.resolve(started(true, null));
            return;
        }
        if (state == ScreenRecordService.FAILED || state == ScreenRecordService.IDLE) {
            String reason = ScreenRecordService.consumeLastError();
            call.resolve(started(false, reason != null ? reason : "failed to start"));
            return;
        }
        if (attempt >= START_POLL_MAX_ATTEMPTS) {
            // Ask the service to let go rather than leave a recorder running
            // that was reported as not started.
            ScreenRecordService.requestAbort();
            call.resolve(started(false, "start timed out"));
            return;
        }
        // The retry is posted on the WebView's handler, so start() never blocks a thread while
        // waiting and each later check runs on the main thread.
        getBridge().getWebView().postDelayed(
                () -> pollStart(call, attempt + 1), START_POLL_INTERVAL_MS);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        ScreenRecordService.RecordingResult result = ScreenRecordService.stopRecording();
        JSObject out = new JSObject();
        if (result == null) {
            // A null path means nothing was recorded; the reason rides along.
            out.put("path", JSONObject.NULL);
            String why = ScreenRecordService.consumeLastError();
            if (why != null) out.put("error", why);
        } else {
            out.put("path", result.path);
            out.put("durationMs", result.durationMs);
            out.put("sizeBytes", result.sizeBytes);
            out.put("micUsed", result.micUsed);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("recording", ScreenRecordService.getState() == ScreenRecordService.RECORDING);
        // Same test start() uses to accept the consent.
        out.put("prepared", consentResultCode != Integer.MIN_VALUE && consentData != null);
        call.resolve(out);
    }

    // ==== Upload ================================================================

    /**
     * Upload a whole recording in one request on a background thread.
     */
    @PluginMethod
    public void uploadFile(PluginCall call) {
        String path = call.getString("path");
        String url = call.getString("url");
        String method = call.getString("method", "PUT");
        if (path == null || url == null) {
            call.resolve(uploadResult(0, "path and url are required"));
            return;
        }
        File file = recordingFile(path);
        // An empty file is refused before any request is made.
        if (file == null || !file.exists() || file.length() == 0) {
            call.resolve(uploadResult(0, RangeUpload.MISSING));
            return;
        }
        RangeUpload upload = new RangeUpload(file, 0, file.length(), method, url, headersOf(call));
        new Thread(() -> {
            ScreenRecordService.uploadStarted(path);
            RangeUpload.Result r = new RangeUpload.Result(0, "upload did not finish", false);
            // Throwable is caught, not just Exception, so that an Error still yields a result and
            // the Promise settles.
            try {
                r = upload.run((sent) -> {});
            } catch (Throwable t) {
                r = new RangeUpload.Result(0, t.getMessage(), false);
            } finally {
                // The Promise resolves even if uploadEnded throws. Only 2xx counts as success for
                // the service.
                try {
                    ScreenRecordService.uploadEnded(path, r.status >= 200 && r.status < 300);
                } finally {
                    call.resolve(uploadResult(r.status, r.error));
                }
            }
        }, "df-recording-upload").start();
    }

    @PluginMethod
    public void uploadRange(PluginCall call) {
        String id = call.getString("id");
        String path = call.getString("path");
        String url = call.getString("url");
        long offset = call.getData().optLong("offset", -1);
        long length = call.getData().optLong("length", -1);

        // optLong defaults to -1, so a missing offset or length fails here. offset may be 0, but
        // length must be at least 1.
        if (id == null || path == null || url == null || offset < 0 || length <= 0) {
            call.resolve(uploadResult(0, "id, path, url, offset and length are required"));
            return;
        }
        File file = recordingFile(path);
        // Unlike uploadFile, existence and size are not checked here, only that the path lies in
        // the recordings directory.
        if (file == null) {
            call.resolve(uploadResult(0, RangeUpload.MISSING));
            return;
        }

        RangeUpload upload = new RangeUpload(file, offset, length, url, headersOf(call));
        // An id already in flight is replaced here. The earlier upload keeps running but can no
        // longer be reached by cancelUpload.
        parts.put(id, upload);

        new Thread(() -> {
            ScreenRecordService.uploadStarted(path);
            RangeUpload.Result r = new RangeUpload.Result(0, "upload did not finish", false);
            // A one-element array so the progress lambda can update it.
            long[] lastReport = {0};
            try {
                r = upload.run((sent) -> {
                    // Throttled to one report per interval, plus the final one.
                    long now = SystemClock.elapsedRealtime();
                    // The final report (sent == length) always goes out. Others are skipped within
                    // 1000 ms of the last one. lastReport starts at 0 against elapsedRealtime, so
                    // the first callback is normally reported.
                    if (sent < length && now - lastReport[0] < PROGRESS_EVERY_MS) return;
                    lastReport[0] = now;
                    JSObject progress = new JSObject();
                    progress.put("id", id);
                    progress.put("sent", sent);
                    notifyListeners(UPLOAD_PROGRESS, progress, false);
                });
            } catch (Throwable t) {
                // Report through the result rather than leaving the Promise dangling
                r = new RangeUpload.Result(0, t.getMessage(), false);
            } finally {
                // The two-argument remove only drops this upload's own entry. A later part that
                // reused the id and replaced it in the map stays cancellable.
                parts.remove(id, upload);
                // Nested finally: the Promise resolves even if partEnded throws.
                try {
                    ScreenRecordService.partEnded(path);
                } finally {
                    JSObject out = uploadResult(r.status, r.error);
                    if (r.cancelled) out.put("cancelled", true);
                    call.resolve(out);
                }
            }
        }, "df-recording-part").start();
    }

    /**
     * Besides dropping the listeners, cancels every in-flight part upload.
     */
    @Override
    public void removeAllListeners() {
        super.removeAllListeners();
        int cancelled = 0;
        // Entries are only cancelled here. Each upload thread removes its own entry when it
        // finishes.
        for (RangeUpload upload : parts.values()) {
            upload.cancel();
            cancelled++;
        }
        if (cancelled > 0) {
            Log.i(TAG, "page load: stopped " + cancelled + " upload part(s) of the page before");
        }
    }

    /** Cancels an in-flight part by its id. */
    @PluginMethod
    public void cancelUpload(PluginCall call) {
        String id = call.getString("id");
        RangeUpload upload = id == null ? null : parts.get(id);
        if (upload != null) upload.cancel();
        call.resolve();
    }

    /**
     * Deletes a recording that is no longer wanted.
     */
    @PluginMethod
    public void discard(PluginCall call) {
        String path = call.getString("path");
        if (path != null) {
            // The service is told before the file is deleted.
            ScreenRecordService.recordingDiscarded(path);
            File file = recordingFile(path);
            if (file != null && !file.delete()) {
                // Logged only; discard still resolves.
                Log.i(TAG, "discard: " + file.getName() + " not deleted (already gone?)");
            }
        }
        call.resolve();
    }

    /**
     * Only paths inside the app's external files dir are accepted; anything
     * else resolves to null.
     */
    private File recordingFile(String path) {
        try {
            File dir = getContext().getExternalFilesDir(null);
            File file = new File(path);
            // The separator is appended so that a sibling such as "files2" does not pass as inside
            // "files", and the directory itself is refused. Canonical paths fold ".." and links
            // before the check, but the caller's uncanonicalised File is what gets returned.
            if (dir != null && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return file;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static Map<String, String> headersOf(PluginCall call) {
        JSObject raw = call.getObject("headers", new JSObject());
        Map<String, String> headers = new HashMap<>();
        Iterator<String> keys = raw.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            String v = raw.getString(k);
            // Entries whose value reads as null are left out.
            if (v != null) headers.put(k, v);
        }
        return headers;
    }

    // ==== Helpers ================================================================

    private static JSObject granted(boolean value, String reason) {
        JSObject out = new JSObject();
        out.put("granted", value);
        if (reason != null) out.put("reason", reason);
        return out;
    }

    private static JSObject started(boolean value, String reason) {
        JSObject out = new JSObject();
        out.put("started", value);
        if (reason != null) out.put("reason", reason);
        return out;
    }

    private static JSObject uploadResult(int status, String error) {
        JSObject out = new JSObject();
        out.put("status", status);
        // Status 0 means no HTTP response was received. Only 2xx sets ok.
        out.put("ok", status >= 200 && status < 300);
        if (error != null) out.put("error", error);
        return out;
    }
}
