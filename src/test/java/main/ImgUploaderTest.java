/*
 * Checks ImgUploader.doUpload against a mock HTTP server. Each upload first posts the user name
 * and the ';'-joined file paths as JSON to imagesql, then posts the image files as multipart form
 * data to image. doUpload returns false when the second reply is an error or the server is gone.
 * The system proxy properties route the uploader's requests for its fixed host to the mock server,
 * which records them in arrival order so sent() can take them one by one.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImgUploaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Two replies are queued because one doUpload makes two requests, and the mock server
        // answers them in queue order.
        server.enqueue(new MockResponse().setBody("SUCCESS"));
        server.enqueue(new MockResponse().setBody("SUCCESS"));
        // With the proxy set, requests addressed to the uploader's own host land on the mock
        // server, with the full URL in the request line.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the host alone turns the JDK's default proxy selection off again, so later
        // tests connect directly.
        System.clearProperty("http.proxyHost");
        server.shutdown();
    }

    private File image(String name) throws Exception {
        File file = folder.newFile(name);
        // The content "pixels of a.jpg" is 10 + 5 = 15 bytes, which is the Content-Length the
        // multipart check expects.
        Files.write(file.toPath(), ("pixels of " + name).getBytes("UTF-8"));
        return file;
    }

    private String sent(String job) throws Exception {
        // Blocks until the next request arrives, so the caller must take imagesql before image.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST http://203.0.113.10/matchpro-0.4.0-TEST/" + job + " HTTP/1.1", request.getRequestLine());
        if (job.equals("image")) assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        return request.getBody().readUtf8();
    }

    @Test
    public void severalImagesSendTheirNamesThenOnePartEach() throws Exception {
        String jpg = image("a.jpg").getPath(), png = image("b.png").getPath();
        assertTrue(ImgUploader.doUpload(Arrays.asList(jpg, png), "ann", null));
        JSONObject names = JSON.parseObject(sent("imagesql"));
        assertEquals("ann", names.getString("username"));
        // The JSON lists the full local paths, while each multipart part names only the base file
        // name.
        assertEquals(jpg + ";" + png, names.getString("filenames"));
        String parts = sent("image");
        assertTrue(parts, parts.contains("Content-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\nContent-Length: 15\r\n\r\npixels of a.jpg\r\n"));
        assertTrue(parts, parts.contains("filename=\"b.png\"\r\nContent-Type: image/png\r\n"));
    }

    @Test
    public void oneImageGoesThroughTheAdapterAndFailsOnAnErrorOrNoServer() throws Exception {
        String jpg = image("a.jpg").getPath();
        File small = image("small.png");
        // The adapter swaps in small.png: the part carries the new file, yet imagesql still lists
        // the original path.
        assertTrue(ImgUploader.doUpload(jpg, "ann", file -> small));
        assertEquals(jpg, JSON.parseObject(sent("imagesql")).getString("filenames"));
        String parts = sent("image");
        assertTrue(parts, parts.contains("filename=\"small.png\"\r\nContent-Type: image/png\r\n"));
        assertFalse(parts, parts.contains("a.jpg"));
        // The queue is empty after the first upload, so these replies answer imagesql and then
        // image; the 500 on the image post makes doUpload return false.
        server.enqueue(new MockResponse().setBody("SUCCESS"));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertFalse(ImgUploader.doUpload(jpg, "ann", null));
        // With the server gone the connection fails, and doUpload reports false instead of
        // throwing.
        server.shutdown();
        assertFalse(ImgUploader.doUpload(jpg, "ann", null));
    }
}
