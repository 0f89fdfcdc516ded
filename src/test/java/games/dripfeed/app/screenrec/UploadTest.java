package games.dripfeed.app.screenrec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.StorageReceiver;

/** Jobs 8 to 10: uploading a recording or a part of it to the storage stand-in, discarding it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private HttpServer receiver;
    private Path stored;

    private String url(long delayMs, String name) throws Exception {
        stored = Files.createTempDirectory("storage");
        receiver = StorageReceiver.start(0, stored, delayMs);
        return "http://127.0.0.1:" + receiver.getAddress().getPort() + "/" + name;
    }

    @After
    public void stopReceiver() {
        receiver.stop(0);
    }

    private static JSONObject call(Host host, String method, JSONObject options) throws Exception {
        return host.call("DfScreenRecorder." + method, options).optJSONObject("data");
    }

    @Test
    public void uploadsTheWholeRecording() throws Exception {
        Host host = new Host(null);
        String path = host.file("m1.mp4", 300000);
        JSONObject out = call(host, "uploadFile", new JSONObject().put("path", path).put("url", url(0, "m/m1.mp4")));
        assertEquals(201, out.getInt("status"));
        assertTrue(out.getBoolean("ok"));
        assertArrayEquals(Files.readAllBytes(Path.of(path)), Files.readAllBytes(stored.resolve("m/m1.mp4")));
    }

    @Test
    public void uploadsPartsWithProgress() throws Exception {
        Host host = new Host(null);
        String path = host.file("m1.mp4", 300000);
        String base = url(0, "m/");
        host.call("DfScreenRecorder.addListener", new JSONObject().put("eventName", "uploadProgress"));
        for (int part = 0; part < 2; part++) {
            JSONObject out = call(host, "uploadRange", new JSONObject().put("id", "p" + part).put("path", path)
                    .put("url", base + part).put("offset", part * 150000).put("length", 150000));
            assertTrue(out.getBoolean("ok"));
            JSONObject progress = host.messages.get(host.messages.size() - 2).getJSONObject("data");
            assertEquals("p" + part, progress.getString("id"));
            assertEquals(150000, progress.getLong("sent"));
        }
        byte[] whole = Files.readAllBytes(Path.of(path));
        byte[] second = Files.readAllBytes(stored.resolve("m/1"));
        assertEquals(150000, second.length);
        assertEquals(whole[150000], second[0]);
        assertEquals(whole[299999], second[149999]);
    }

    @Test
    public void partsInFlightAreCancelledByIdAndByAPageLoad() throws Exception {
        Host host = new Host(null);
        String path = host.file("m1.mp4", 300000);
        JSONObject part = new JSONObject().put("id", "p0").put("path", path).put("url", url(5000, "m/0"))
                .put("offset", 0).put("length", 150000);
        host.call("DfScreenRecorder.uploadRange", part, false);
        host.waitFor(200);
        host.call("DfScreenRecorder.cancelUpload", new JSONObject().put("id", "p0"));
        host.call("DfScreenRecorder.uploadRange", part.put("id", "p1"), false);
        host.waitFor(200);
        host.loadError(-2, true, host.webView.getUrl());
        host.waitFor(200);
        for (String method : new String[] {"cancelUpload", "uploadRange", "uploadRange"}) {
            assertTrue(host.messages.stream().anyMatch(m -> m.optString("methodName").equals(method)));
        }
        host.messages.stream().filter(m -> m.optString("methodName").equals("uploadRange")).forEach(m -> {
            JSONObject data = m.optJSONObject("data");
            assertFalse(data.optBoolean("ok"));
            assertTrue(data.optBoolean("cancelled"));
        });
    }

    @Test
    public void uploadErrorsAreReported() throws Exception {
        Host host = new Host(null);
        String path = host.file("m1.mp4", 300000);
        String base = url(0, "m/");
        assertEquals("that part is not inside the recording", call(host, "uploadRange", new JSONObject().put("id", "p")
                .put("path", path).put("url", base + "p").put("offset", 250000).put("length", 150000)).getString("error"));
        assertEquals("file missing or empty", call(host, "uploadFile",
                new JSONObject().put("path", host.files() + "/none.mp4").put("url", base + "n")).getString("error"));
        File outside = File.createTempFile("outside", ".mp4");
        Files.write(outside.toPath(), new byte[10]);
        assertEquals("file missing or empty", call(host, "uploadFile",
                new JSONObject().put("path", outside.getPath()).put("url", base + "o")).getString("error"));
        assertEquals("path and url are required", call(host, "uploadFile", new JSONObject().put("path", path)).getString("error"));
        JSONObject refused = call(host, "uploadFile", new JSONObject().put("path", path).put("url", base));
        assertEquals(400, refused.getInt("status"));
        assertEquals("no object name in /m/", refused.getString("error"));

        // Discard deletes only inside the app's files dir.
        call(host, "discard", new JSONObject().put("path", outside.getPath()));
        assertTrue(outside.exists());
        call(host, "discard", new JSONObject().put("path", path));
        assertFalse(new File(path).exists());
        assertEquals("file missing or empty", call(host, "uploadFile",
                new JSONObject().put("path", path).put("url", base + "m1.mp4")).getString("error"));
    }
}
