package games.dripfeed.app;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import games.dripfeed.app.location.VerifiedLocationPlugin;
import games.dripfeed.app.push.NotificationChannels;
import games.dripfeed.app.push.PushSupportPlugin;
import games.dripfeed.app.screenrec.ScreenRecorderPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge; plugins
        // registered after it are not picked up.
        registerPlugin(ScreenRecorderPlugin.class);
        registerPlugin(PushSupportPlugin.class);
        registerPlugin(VerifiedLocationPlugin.class);
        super.onCreate(savedInstanceState);
        // Safe to run on every create: recreating a channel with an existing id does not make a
        // duplicate.
        NotificationChannels.ensure(this);
        // Runs after super.onCreate, once the bridge exists.
        installOfflineWebViewClient();
        applyShellChrome();
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, after a dialog, an app switch or a swipe, can bring the bars back, so
        // they are hidden again each time.
        if (hasFocus) hideSystemBars();
    }

    // Re-assert the shell's colors whenever the configuration changes.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyShellChrome();
    }

    // Layer offline detection on top of the stock Capacitor web view client.
    private void installOfflineWebViewClient() {
        Bridge b = getBridge();
        // With no bridge there is no web view to wrap, and the stock client stays in place.
        if (b == null) return;
        b.setWebViewClient(new OfflineWebViewClient(b));
    }

    // Sticky immersive: hide the status bar and nav bar; a swipe from an edge reveals them transiently
    // and they auto-hide again, so the game can own the full screen.
    private void hideSystemBars() {
        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    // Plain black window and status bar regardless of the app-wide theme.
    private void applyShellChrome() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // From Android 15 the status bar color is drawn by the app behind edge-to-edge content, so
        // this call is made only on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.BLACK);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // light (dark glyphs) OFF so the status-bar icons are white.
        controller.setAppearanceLightStatusBars(false);
        // Pin the web view's text zoom so the system font scale does not resize the page.
        if (getBridge() != null && getBridge().getWebView() != null) {
            // 100 is percent, so the page's CSS sizes are used unchanged whatever the system font
            // scale.
            getBridge().getWebView().getSettings().setTextZoom(100);
        }
    }
}
