/*
 * Tests the WebView resource cache: WebViewCacheInterceptorInst serving a stored response once the
 * network is gone, CacheExtensionConfig's extension rules, OKHttpFile reading entries written to
 * disk in OkHttp's cache layout, and WebResourceResponseAdapter's copies of a body. entry() names
 * its files by the MD5 hex of the URL, which is how getCacheFile finds them.
 */
package prod.apptest.com.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;
import prod.apptest.com.base.WebResourceResponseAdapter;
import prod.apptest.com.webview.config.CacheExtensionConfig;
import prod.apptest.com.webview.utils.OKHttpFile;

@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void forceModeServesACachedJsonWithoutTheNetwork() throws Exception {
        WebViewCacheInterceptorInst inst = WebViewCacheInterceptorInst.getInstance();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"a\":1}"));
        server.start();
        String url = "http://127.0.0.1:" + server.getPort() + "/data/config.json";
        // The first request goes to the server and caches the .json body.
        WebResourceResponse first = inst.interceptRequest(url);
        assertEquals(200, first.getStatusCode());
        assertEquals("{\"a\":1}", read(first.getData()));
        server.shutdown();

        // With the server shut down, the json URL is still served from the cache, while the
        // uncached .html URL returns null, leaving the WebView to load it itself.
        assertEquals("{\"a\":1}", read(inst.interceptRequest(url).getData()));
        assertNull(inst.interceptRequest("http://127.0.0.1:" + server.getPort() + "/index.html"));

        // After clearCache, the json URL also returns null, since nothing stored is left and the
        // server no longer answers.
        inst.clearCache();
        assertNull(inst.interceptRequest(url));
    }

    @Test
    public void extensionConfigChangesTakeEffect() {
        // After JSON is added and css removed, json is cacheable and css is not, while js, which
        // was not touched, still is.
        CacheExtensionConfig config = new CacheExtensionConfig().addExtension("JSON").removeExtension("css");
        assertEquals(true, config.canCache("json"));
        assertEquals(false, config.canCache("css"));
        assertEquals(true, config.canCache("js"));
    }

    @Test
    public void okHttpFileReadsPlainAndGzipEntries() throws Exception {
        File dir = folder.getRoot();
        // One entry has a plain body; the other has a gzip body marked Content-Encoding: gzip,
        // which getCacheFile inflates on read.
        entry(dir, "http://h/a.js", "Content-Type: text/javascript", "plain".getBytes());
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write("unzipped".getBytes());
        }
        entry(dir, "http://h/b.js", "Content-Encoding: gzip", zipped.toByteArray());

        assertEquals("plain", read(OKHttpFile.getCacheFile(dir, "http://h/a.js")));
        assertEquals("unzipped", read(OKHttpFile.getCacheFile(dir, "http://h/b.js")));
        // A URL with no entry, and an empty URL, both give null.
        assertNull(OKHttpFile.getCacheFile(dir, "http://h/missing.js"));
        assertNull(OKHttpFile.getCacheFile(dir, ""));

        // each read leaves only the returned stream open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            OKHttpFile.getCacheFile(dir, "http://h/b.js").close();
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void cloneDataAndDataEachReadTheWholeBody() throws Exception {
        // getCloneData and getData must each return the whole "body", so taking the clone must not
        // use up the stream that getData returns. Adapting null gives null.
        WebResourceResponse original = new WebResourceResponse("text/plain", "UTF-8", 200, "OK",
                Collections.emptyMap(), new ByteArrayInputStream("body".getBytes()));
        WebResourceResponseAdapter adapter = WebResourceResponseAdapter.adapter(original);
        assertEquals("body", read(adapter.getCloneData()));
        assertEquals("body", read(adapter.getData()));
        assertNull(WebResourceResponseAdapter.adapter(null));
    }

    private static void entry(File dir, String url, String header, byte[] body) throws IOException {
        // The .0 file holds, in order, the URL, GET, 0, the status line, a header count of 1 and
        // that one header; the .1 file holds the raw body.
        String key = ByteString.encodeUtf8(url).md5().hex();
        Files.write(new File(dir, key + ".0").toPath(), (url + "\nGET\n0\nHTTP/1.1 200 OK\n1\n" + header + "\n").getBytes());
        Files.write(new File(dir, key + ".1").toPath(), body);
    }
}
