package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.CancellationSignal;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for what the Robolectric device lacks (see the README): a web view provider's
 * ServiceWorkerController and current WebView package, screen capture behind the consent, the
 * fused location provider of Play services (answered from the device's GPS), the page's script
 * receiving the bridge's messages, and a new install's state of the overlay permission.
 */
public final class Device {
    private Device() {}

    /** The device as a new install finds it. */
    static void setUp(Context app) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowSettings.setCanDrawOverlays(false);
        overlayMode(app, AppOpsManager.MODE_ERRORED);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The player allowed the overlay in the system's settings. */
    static void allowOverlay(Context app) {
        ShadowSettings.setCanDrawOverlays(true);
        overlayMode(app, AppOpsManager.MODE_ALLOWED);
    }

    private static void overlayMode(Context app, int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** What the web view's provider would give; no service worker runs here, so its client is never asked. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient value) {
                }
            };
        }
    }

    /** The page's script: every script that the bridge sends to the page reaches the listener. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static volatile Consumer<String> listener;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            Consumer<String> page = listener;
            if (page != null) page.accept(script);
        }
    }

    /** Screen capture: a consent of RESULT_OK with data gives a projection that a display can record. */
    @Implements(MediaProjectionManager.class)
    public static class ScreenCapture {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
            IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(Device.class.getClassLoader(),
                    new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "start":
                            case "registerCallback":
                                callbacks.add((IMediaProjectionCallback) args[0]);
                                return null;
                            case "unregisterCallback":
                                callbacks.remove(args[0]);
                                return null;
                            case "stop":
                                for (IMediaProjectionCallback callback : callbacks) callback.onStop();
                                return null;
                            case "asBinder":
                                return new Binder();
                            case "applyVirtualDisplayFlags":
                                return args[0];
                            case "getTaskId":
                            case "hashCode":
                                return -1;
                            case "equals":
                                return proxy == args[0];
                            default:
                                return method.getReturnType() == boolean.class ? true : null;
                        }
                    });
            return new MediaProjection(RuntimeEnvironment.getApplication(), impl);
        }
    }

    /** The fused provider answers a current-location request with the GPS fix the device has. */
    @Implements(LocationServices.class)
    public static class Gps {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(Device.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("getCurrentLocation")) {
                            throw new UnsupportedOperationException(method.getName());
                        }
                        TaskCompletionSource<android.location.Location> fix = new TaskCompletionSource<>();
                        context.getSystemService(LocationManager.class).getCurrentLocation(LocationManager.GPS_PROVIDER,
                                new CancellationSignal(), context.getMainExecutor(), fix::trySetResult);
                        return fix.getTask();
                    });
        }
    }
}
