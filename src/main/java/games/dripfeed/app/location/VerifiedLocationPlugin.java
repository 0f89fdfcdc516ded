package games.dripfeed.app.location;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import games.dripfeed.app.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

//
// Capacitor plugin that gets a fresh location fix and attaches a Google Play Integrity token.
// It fetches a fresh GPS fix, flags whether it is a mock, reduces the fix to the dfloc2 envelope string,
// sha-256s it, and asks the device to attest that hash.
// The returned raw location is unauthenticated; the integrity token is what binds it.
// One token provider is created lazily per process and reused.
//

@CapacitorPlugin(name = "DripfeedLocation")
public class VerifiedLocationPlugin extends Plugin {
    /**
     * After 20 s with no fix the success listener receives null, which is rejected as UNAVAILABLE.
     */
    private static final long FIX_TIMEOUT_MS = 20_000;

    /**
     * Exactly 36 lowercase hex digits or hyphens, e.g. "123e4567-e89b-12d3-a456-426614174000";
     * hyphen positions are not checked and uppercase is rejected.
     */
    private static final Pattern UID = Pattern.compile("^[0-9a-f-]{36}$");
    // One provider for the app, reused across calls.
    private StandardIntegrityManager.StandardIntegrityTokenProvider provider;

    @PluginMethod
    public void getVerifiedPosition(final PluginCall call) {
        // A missing uid defaults to "", which fails the pattern; the null check covers an explicit
        // null.
        final String uid = call.getString("uid", "");
        final String purpose = call.getString("purpose", "");
        if (uid == null || !UID.matcher(uid).matches()
                || !("cash_entry".equals(purpose) || "rank_city".equals(purpose) || "confirm".equals(purpose))) {
            call.reject("Bad location request.", "BAD_ARGUMENTS");
            return;
        }

        // Only fine location counts; a coarse-only grant is rejected as DENIED.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("Location permission denied.", "DENIED");
            return;
        }

        FusedLocationProviderClient fused = LocationServices.getFusedLocationProviderClient(getContext());
        // A fresh, non-cached fix with a hard timeout.
        CurrentLocationRequest req = new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(0)
                .setDurationMillis(FIX_TIMEOUT_MS)
                .build();

        // The token is never cancelled, so the request runs until a fix arrives or the duration
        // ends.
        CancellationTokenSource cts = new CancellationTokenSource();
        try {
            // Throws SecurityException if the permission is revoked between the check above and
            // this call.
            fused.getCurrentLocation(req, cts.getToken())
                    .addOnSuccessListener(loc -> {
                        if (loc == null) {
                            call.reject("Location is unavailable.", "UNAVAILABLE");
                            return;
                        }

                        sign(call, uid, purpose, loc);
                    })
                    .addOnFailureListener(error -> call.reject("Location is unavailable: " + error.getMessage(), "UNAVAILABLE"));
        } catch (SecurityException error) {
            call.reject("Location permission denied.", "DENIED");
        }
    }

    private void sign(PluginCall call, String uid, String purpose, Location loc) {
        boolean mock = isMock(loc);
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        double acc = loc.getAccuracy();
        long now = System.currentTimeMillis();
        // The fix's own age, from the monotonic clock, mapped onto wall-clock time.
        long ageMs = Math.max(0, (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000);
        long time = now - ageMs;
        // Locale.US keeps '.' as the decimal mark; field order and precision (7 decimals for
        // lat/lon, 1 for accuracy) fix the exact bytes that get hashed, so any change alters the
        // hash.
        String payload = String.format(Locale.US, "dfloc2|%s|%s|%.7f|%.7f|%.1f|%d|%d|%s",
                uid, purpose, lat, lon, acc, time, now, mock ? "1" : "0");

        JSObject result = new JSObject();
        result.put("payload", payload);
        result.put("lat", lat);
        result.put("lon", lon);
        result.put("accuracy", acc);
        result.put("time", time);
        result.put("mock", mock);

        // Play Integrity receives only the payload's hash; the caller gets the payload and the
        // token together.
        requestToken(sha256Hex(payload), token -> {
            // Always resolve; the token is empty if no attestation is available.
            result.put("token", token != null ? token : "");
            call.resolve(result);
        });
    }

    private static boolean isMock(Location loc) {
        // isMock exists from Android 12 (S); older releases only have isFromMockProvider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return loc.isMock();
        }

        return loc.isFromMockProvider();
    }

    // The Google Cloud project number, read from a string resource. Returns 0 when unset or unparsable.
    private long cloudProjectNumber() {
        try {
            String value = getContext().getString(R.string.play_integrity_cloud_project);
            // "  123456789 " gives 123456789; a non-numeric value throws and is caught, giving 0.
            return (value == null || value.trim().isEmpty()) ? 0L : Long.parseLong(value.trim());
        } catch (Exception error) {
            return 0L;
        }
    }

    private void requestToken(String requestHash, TokenCallback done) {
        long cloudProject = cloudProjectNumber();
        // Without a project number or a hash, no integrity call is made and the fix resolves with
        // no token.
        if (cloudProject <= 0 || requestHash.isEmpty()) {
            done.done(null);
            return;
        }

        // Calls arriving before the first preparation finishes each prepare their own provider;
        // the last to succeed is kept.
        if (provider != null) {
            request(requestHash, done);
            return;
        }

        try {
            StandardIntegrityManager manager = IntegrityManagerFactory.createStandard(getContext());
            manager.prepareIntegrityToken(
                    StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                            .setCloudProjectNumber(cloudProject)
                            .build())
                    .addOnSuccessListener(prepared -> {
                        provider = prepared;
                        request(requestHash, done);
                    })
                    .addOnFailureListener(error -> done.done(null));
        } catch (RuntimeException error) {
            done.done(null);
        }
    }

    private void request(String requestHash, TokenCallback done) {
        // provider is non-null here: both callers either checked it or set it just before.
        provider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                .setRequestHash(requestHash)
                .build())
                .addOnSuccessListener(response -> done.done(response.token()))
                .addOnFailureListener(error -> {
                    // Reset so a later request recreates the provider, and fall back to no token for this fix.
                    provider = null;

                    done.done(null);
                });
    }

    private static String sha256Hex(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // %x of a byte formats it as unsigned, so -1 becomes "ff"; the result is always 64
                // characters.
                out.append(String.format(Locale.US, "%02x", b));
            }

            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            // An empty hash makes requestToken skip attestation.
            return "";
        }
    }

    /**
     * Called exactly once per request; null means no token.
     */
    private interface TokenCallback {
        void done(String token);
    }
}
