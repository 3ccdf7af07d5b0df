/*
 * End-to-end Robolectric test of the source update, which relies on a JwtUtils-encoded version.txt
 * in the files directory holding configURL and sourceVersion. checkUpdate sends that token in
 * header d to configURL and reads an encoded reply naming a zip, its MD5 and a new version. It
 * then downloads the zip and unpacks it over source/. One activity runs three rounds: a wrong MD5,
 * a good archive with an entry that climbs out of the files directory, and an archive that fails
 * mid-unpack.
 */
package app.update;

import com.myapp.app.AppRule;
import com.myapp.app.MainActivity;
import com.myapp.utils.JwtUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Queues two responses in request order: the encoded update answer, then the archive bytes.
     */
    private void serve(byte[] zip, String md5) throws Exception {
        JSONObject data = new JSONObject().put("source_url", server.url("/source.zip")).put("source_md5", md5)
                .put("source_version", "2").put("title", "t").put("content", "c").put("conform", "ok");
        // Wraps code "1" and the data, as a JSON string, with JwtUtils and sends the result under
        // key r.
        String r = JwtUtils.mainEncode(new JSONObject().put("code", "1").put("data", data.toString()));
        server.enqueue(new MockResponse().setBody(new JSONObject().put("r", r).toString()));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
    }

    /**
     * Two lowercase hex digits per byte, 32 characters for MD5.
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        return md5.toString();
    }

    @Test
    public void startUpdateChecksMd5AndUnpacksOnlyInsideFiles() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // A directory entry, one file, and an entry whose ../ prefix points outside the target
        // directory.
        for (String name : new String[]{"source/", "source/index.html", "../evil.txt"}) {
            zip.putNextEntry(new ZipEntry(name));
            // Directory entries get no bytes; files get the three bytes of "new".
            zip.write(name.endsWith("/") ? new byte[0] : "new".getBytes());
        }
        zip.close();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File version = new File(files, "version.txt");
        // There is no version file before the first start; starting the activity writes the
        // shipped one.
        assertFalse(version.exists());
        MainActivity activity = new AppRule().start();
        JSONObject shipped = JwtUtils.mainDecode(read(version));
        assertEquals("http://127.0.0.1:18081/", shipped.getString("configURL"));
        assertEquals("1", shipped.getString("sourceVersion"));
        // A marker in source/ that an accepted update must remove and a rejected one must keep.
        File old = new File(files, "source/old.txt");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // Points configURL at the mock server and writes the token back, keeping all other shipped
        // fields.
        String v1 = JwtUtils.mainEncode(shipped.put("configURL", server.url("/config")));
        Files.write(version.toPath(), v1.getBytes("UTF-8"));

        // The MD5 0123 cannot match, so this round must change nothing.
        serve(bytes.toByteArray(), "0123");
        activity.appUpdater.checkUpdate();
        // The first request must carry the current version token in header d; the second fetches
        // the archive.
        assertEquals(v1, server.takeRequest(10, TimeUnit.SECONDS).getHeader("d"));
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        // Gives a background unpack time to happen before asserting that it did not.
        Thread.sleep(500);
        assertTrue(old.exists());
        assertFalse(new File(files, "source/index.html").exists());
        assertEquals(v1, read(version));

        serve(bytes.toByteArray(), md5(bytes.toByteArray()));
        activity.appUpdater.checkUpdate();
        // Polls up to 100 times at 50 ms, about 5 seconds, until version.txt changes.
        for (int i = 0; i < 100 && read(version).equals(v1); i++) {
            Thread.sleep(50);
        }
        // Only sourceVersion changes, to the "2" that serve returns.
        assertEquals(shipped.put("sourceVersion", "2").toString(), JwtUtils.mainDecode(read(version)).toString());
        // The marker is gone, so the old source directory was replaced rather than merged.
        assertFalse(old.exists());
        assertEquals("new", read(new File(files, "source/index.html")));
        // The ../ entry was not written beside the files directory.
        assertFalse(new File(files, "../evil.txt").exists());

        // an archive whose second entry cannot be unpacked leaves the installed source as it was
        bytes = new ByteArrayOutputStream();
        zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("source/a.txt"));
        zip.write("a".getBytes());
        zip.closeEntry();
        // Offset where the second entry's local header will start.
        int loc = bytes.size();
        zip.putNextEntry(new ZipEntry("source/b.txt"));
        zip.write("b".getBytes());
        zip.close();
        byte[] broken = bytes.toByteArray();
        // A local header is 30 fixed bytes followed by the name and extra field, whose lengths sit
        // at offsets 26 and 28. The low bytes alone suffice for a 12-character name like
        // source/b.txt, so the index is the first data byte of b.txt.
        broken[loc + 30 + (broken[loc + 26] & 0xff) + (broken[loc + 28] & 0xff)] = (byte) 0xff; // a deflate block of no valid type
        serve(broken, md5(broken));
        activity.appUpdater.checkUpdate();
        // Both the update check and the archive download still happen.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        Thread.sleep(500);
        // The installed index.html survives, and a.txt, though valid, is not left behind.
        assertEquals("new", read(new File(files, "source/index.html")));
        assertFalse(new File(files, "source/a.txt").exists());
    }
}
