/*
 * Checks the requests TransferManager sends and how it maps the server's reply word to a callback.
 * ERROR and FAILED reach their own callbacks, FAILED even with a trailing newline, while any other
 * word or an unreachable server reaches onBadLink. Most tests point the manager straight at the
 * mock server, so request lines hold only the path. The main test instead reaches the server
 * through the system HTTP proxy, with the full URL in the request line.
 */
package main;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;

public class TransferManagerTest {

    private final MockWebServer server = new MockWebServer();
    private final TransferManager manager = new TransferManager();
    /**
     * Callback names are appended in call order, so one string comparison checks both which
     * callbacks ran and their order.
     */
    private final StringBuilder called = new StringBuilder();
    private final CallBackMethods recorder = new CallBackMethods() {
        public void onSuccess() { called.append("success "); }
        public void onError() { called.append("error "); }
        public void onFailed() { called.append("failed "); }
        public void onBadLink() { called.append("badLink "); }
    };

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        server.shutdown();
    }

    private UserInfo ann() {
        // Points the manager at the mock server's own address, so no proxy is involved and the
        // request line carries only the path.
        manager.setUrl(server.url("/matchpro-0.4.0-TEST").toString());
        UserInfo usr = new UserInfo();
        usr.setUserName("ann");
        usr.setPassWord("secret");
        return usr;
    }

    private JSONObject sent(String target) throws Exception {
        RecordedRequest request = server.takeRequest();
        // The target is a full URL when the request came through the proxy, and a bare path
        // otherwise.
        assertEquals("POST " + target + " HTTP/1.1", request.getRequestLine());
        return JSON.parseObject(request.getBody().readUtf8());
    }

    @Test
    public void mainRegistersTheTestUserThroughTheProxy() throws Exception {
        server.enqueue(new MockResponse().setBody("SUCCESS"));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to standard output, so the output is captured as UTF-8 to compare the
        // Chinese text; finally restores the real stream even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            TransferManager.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main sends a fixed test user to register at its built-in address; the proxy properties
        // above bring that request here.
        JSONObject usr = sent("http://203.0.113.10/matchpro-0.4.0-TEST/register");
        assertEquals("test_user", usr.getString("username"));
        assertEquals("测试用户", usr.getString("intro"));
        assertEquals(String.format("SUCCESS%n成功%n"), printed.toString("UTF-8"));
    }

    @Test
    public void updateSendsTheUserAndReportsFailedAndAnUnknownWordAsBadLink() throws Exception {
        // FAILED followed by a newline still reaches onFailed.
        server.enqueue(new MockResponse().setBody("FAILED\n"));
        server.enqueue(new MockResponse().setBody("MAYBE"));
        // Only the first request's body is checked; the other two replies only drive the
        // callbacks.
        server.enqueue(new MockResponse().setBody("MAYBE"));
        manager.doUpdate(ann(), recorder);
        assertEquals("ann", sent("/matchpro-0.4.0-TEST/update").getString("username"));
        manager.doUpdate(ann(), recorder);
        manager.doRegister(ann(), recorder);
        assertEquals("failed badLink badLink ", called.toString());
    }

    @Test
    public void loginReportsErrorAnUnknownWordAndNoServerAsTheirCallbacks() throws Exception {
        server.enqueue(new MockResponse().setBody("ERROR"));
        server.enqueue(new MockResponse().setBody("MAYBE"));
        UserInfo usr = ann();
        manager.doLogin(usr, recorder);
        assertEquals("secret", sent("/matchpro-0.4.0-TEST/login").getString("password"));
        manager.doLogin(usr, recorder);
        // After shutdown the third login cannot connect, which is also reported through onBadLink
        // rather than onError or an exception.
        server.shutdown();
        manager.doLogin(usr, recorder);
        assertEquals("error badLink badLink ", called.toString());
    }
}
