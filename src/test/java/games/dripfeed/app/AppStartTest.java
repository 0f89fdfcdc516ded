package games.dripfeed.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowInsets;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.WebViewListener;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 3: app start, the offline page, push readiness. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startBuildsTheShell() {
        Host host = new Host(null);
        MainActivity activity = host.activity.get();
        for (String plugin : new String[] {"DfScreenRecorder", "DripfeedPush", "DripfeedLocation"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals("https://localhost", host.webView.getUrl());
        assertEquals(7, activity.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertTrue(shadowOf(host.webView).getWebViewClient() instanceof OfflineWebViewClient);
        assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(100, host.webView.getSettings().getTextZoom());
        assertTrue(host.barsHidden());

        // Focus coming back hides the bars again; a configuration change paints the chrome again.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        assertFalse(host.barsHidden());
        host.activity.windowFocusChanged(true);
        assertTrue(host.barsHidden());
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        host.activity.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void offlinePageOnlyForMainFrameNetworkFailures() {
        Host host = new Host(null);
        String app = host.webView.getUrl();
        int[] loads = {0};
        host.activity.get().getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                loads[0]++;
            }
        });
        host.loadError(-12, true, app); // ERROR_BAD_URL: decided locally
        host.loadError(-2, false, app + "/logo.png"); // a subresource
        shadowOf(host.webView).getWebViewClient().onReceivedHttpError(host.webView,
                Host.request(app, true), new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        host.pump();
        assertEquals(app, host.webView.getUrl());

        host.loadError(-2, true, app); // ERROR_HOST_LOOKUP
        assertEquals(app + "/offline.html", host.webView.getUrl());
        host.loadError(-6, true, app + "/offline.html"); // the error page itself failing
        assertEquals(1, loads[0]);
    }

    @Test
    public void pushStatusIsReadOnTheDevice() throws Exception {
        JSONObject reply = new Host(null).call("DripfeedPush.status", new JSONObject());
        JSONObject data = reply.getJSONObject("data");
        assertFalse(data.getBoolean("firebaseReady"));
        assertFalse(data.getBoolean("playServices"));
        assertTrue(data.getBoolean("notificationsEnabled"));
        assertEquals(35, data.getInt("sdkInt"));
    }
}
