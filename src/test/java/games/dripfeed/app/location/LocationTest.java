package games.dripfeed.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: a verified position from the device's GPS fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String UID = "123e4567-e89b-12d3-a456-426614174000";

    private static JSONObject ask(Host host, String uid, String purpose) throws Exception {
        return host.call("DripfeedLocation.getVerifiedPosition", new JSONObject().put("uid", uid).put("purpose", purpose));
    }

    private static String rejection(Host host, String uid, String purpose) throws Exception {
        return ask(host, uid, purpose).getJSONObject("error").getString("code");
    }

    @Test
    public void fixIsReducedToThePayload() throws Exception {
        Host host = new Host(null);
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        for (boolean mock : new boolean[] {false, true}) {
            host.fix(51.5007292, -0.1246254, 8.5f, mock);
            JSONObject data = ask(host, UID, "rank_city").getJSONObject("data");
            String payload = data.getString("payload");
            assertTrue(payload, payload.matches("dfloc2\\|" + UID + "\\|rank_city\\|51\\.5007292\\|-0\\.1246254\\|8\\.5\\|"
                    + data.getLong("time") + "\\|\\d{13}\\|" + (mock ? 1 : 0)));
            assertEquals(51.5007292, data.getDouble("lat"), 0);
            assertEquals(-0.1246254, data.getDouble("lon"), 0);
            assertEquals(8.5, data.getDouble("accuracy"), 0);
            assertEquals(mock, data.getBoolean("mock"));
            assertEquals("", data.getString("token"));
        }
    }

    @Test
    public void badRequestsDeniedAndNoFixAreRejected() throws Exception {
        Host host = new Host(null);
        host.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("DENIED", rejection(host, UID, "rank_city"));
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("BAD_ARGUMENTS", rejection(host, UID.toUpperCase(), "rank_city"));
        assertEquals("BAD_ARGUMENTS", rejection(host, UID, "other"));
        assertEquals("UNAVAILABLE", rejection(host, UID, "confirm"));
    }
}
