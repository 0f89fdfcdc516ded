package games.dripfeed.app.push;

import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;

// Read-only facts about whether this device can receive push at all: Firebase is configured, Play
// Services works, and the app's own notifications are switched on.
//
// Result: { firebaseReady, playServices, notificationsEnabled, sdkInt }
@CapacitorPlugin(name = "DripfeedPush")
public class PushSupportPlugin extends Plugin {

    /**
     * Resolves with firebaseReady, playServices, notificationsEnabled and sdkInt.
     */
    @PluginMethod
    public void status(PluginCall call) {
        // Any failure becomes a rejection rather than an exception.
        try {
            JSObject out = new JSObject();
            out.put("firebaseReady", firebaseReady());
            out.put("playServices", playServices());
            // The app-wide switch, not per channel; on Android 13 and later it is also false until
            // the notification permission is granted.
            out.put("notificationsEnabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
            out.put("sdkInt", Build.VERSION.SDK_INT);
            call.resolve(out);
        } catch (Throwable t) {
            // Only the exception's class name reaches JavaScript.
            call.reject("Could not read the push status: " + t.getClass().getSimpleName());
        }
    }

    private boolean firebaseReady() {
        try {
            // Throws when the default Firebase app was never initialized, which reads as not
            // ready.
            FirebaseApp.getInstance();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private boolean playServices() {
        try {
            // Any result other than SUCCESS, including updating or needing an update, counts as
            // unavailable.
            return GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            return false;
        }
    }
}
