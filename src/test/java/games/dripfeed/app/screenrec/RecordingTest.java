package games.dripfeed.app.screenrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import host.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 5 to 7: recording consent, recording a match, the floating match controls. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static JSONObject call(Host host, String method, String options) throws Exception {
        JSONObject reply = host.call("DfScreenRecorder." + method, new JSONObject(options));
        return reply == null ? null : reply.getJSONObject("data");
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("DfFloatingControls").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void consentIsAskedAndKeptForOneStart() throws Exception {
        Host host = new Host(null);
        call(host, "prepare", "{}");
        host.answer(false);
        JSONObject declined = host.messages.get(0).getJSONObject("data");
        assertFalse(declined.getBoolean("granted"));
        assertEquals("declined", declined.getString("reason"));
        assertEquals("not prepared", call(host, "start", "{fileName:'m1.mp4'}").getString("reason"));

        call(host, "prepare", "{}");
        host.answer(true);
        assertTrue(host.messages.get(2).getJSONObject("data").getBoolean("granted"));
        assertTrue(call(host, "status", "{}").getBoolean("prepared"));
    }

    @Test
    public void recordsIntoTheFilesDirWithTheMicOnlyWhenAllowed() throws Exception {
        Host host = new Host(null);
        for (boolean micGranted : new boolean[] {false, true}) {
            if (micGranted) host.grant(Manifest.permission.RECORD_AUDIO);
            call(host, "prepare", "{}");
            host.answer(true);
            assertTrue(call(host, "start", "{fileName:'m1.mp4', withMic:true}").getBoolean("started"));
            assertTrue(call(host, "status", "{}").getBoolean("recording"));
            host.waitFor(1500);
            JSONObject stopped = call(host, "stop", "{}");
            assertEquals(host.files() + "/m1.mp4", stopped.getString("path"));
            long duration = stopped.getLong("durationMs");
            assertTrue(duration + " ms", duration >= 1500 && duration < 1800);
            assertEquals(0, stopped.getLong("sizeBytes"));
            assertEquals(micGranted, stopped.getBoolean("micUsed"));
        }
        JSONObject none = call(host, "stop", "{}");
        assertTrue(none.isNull("path"));
        assertEquals("not recording", none.getString("error"));
        assertFalse(call(host, "status", "{}").getBoolean("recording"));
    }

    @Test
    public void floatingControlsPauseAndReachThePage() throws Exception {
        Host host = new Host(null);
        host.call("DfScreenRecorder.addListener", new JSONObject("{eventName:'nativeControl'}"));
        call(host, "prepare", "{}");
        assertTrue(host.screen().contains("dialog Report without leaving your game [Turn it on][Not now]"));
        host.tap("Turn it on");
        assertTrue(host.screen().contains("opened android.settings.action.MANAGE_OVERLAY_PERMISSION"));
        host.grant(Manifest.permission.SYSTEM_ALERT_WINDOW);
        host.answer(true);
        host.answer(true);
        call(host, "start", "{fileName:'m1.mp4'}");
        assertEquals(List.of("url https://localhost"), host.screen());

        host.background();
        assertEquals("overlay 256,104 [Match controls]", host.screen().get(1));
        host.tap("Match controls");
        assertEquals("overlay 100,104 [I WON][I LOST][END RECORDING]", host.screen().get(1));
        assertTrue(logged("buttons shown, recording paused=true"));
        host.tap("I WON");
        JSONObject event = host.messages.get(host.messages.size() - 1);
        assertEquals("addListener", event.getString("methodName"));
        assertEquals("won", event.getJSONObject("data").getString("action"));
        assertEquals("overlay 256,104 [Match controls]", host.screen().get(1));
        host.waitFor(FloatingControls.PRESS_GRACE_MS - 100);
        assertFalse(logged("recording resumed"));
        host.waitFor(200);
        assertTrue(logged("recording resumed"));

        host.tap("Match controls");
        host.waitFor(FloatingControls.BUTTONS_MS);
        assertEquals("overlay 256,104 [Match controls]", host.screen().get(1));
        host.drag("Match controls", -200, 50);
        assertEquals("overlay 8,154 [Match controls]", host.screen().get(1));
        host.foreground();
        assertEquals(1, host.screen().size());

        call(host, "stop", "{}");
        call(host, "prepare", "{}");
        // Asked once: the second prepare goes straight to the capture consent.
        List<String> again = host.screen();
        assertEquals(2, again.size());
        assertTrue(again.get(1).startsWith("opened "));
    }
}
