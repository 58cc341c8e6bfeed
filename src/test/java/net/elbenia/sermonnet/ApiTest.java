/*
 * Checks how API.execute and API.sendPostRequest turn the stub server's answers into a
 * ServerResponse. answer() installs a canned status and body for a path on the shared server from
 * AppHost.server(), and get() reduces a GET to its Error. The second test reads back what the
 * server received and logged to check the form-encoded POST body.
 */
package net.elbenia.sermonnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import api.ApiServer;

import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.api.API.Error;
import net.elbenia.sermonnet.api.API.HttpMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How API turns the server's answers (HTTP status, "error" field, body) into a ServerResponse.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /** Answers /api/{path} with this status and body. */
    static void answer(String path, final int status, String body) {
        // Encoded once, outside the handler, so the declared length is the byte count rather than
        // the char count, and it matches what is written.
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The handler must be in place before the request for that path is made.
        AppHost.server().handle(path, ex -> {
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Error get(String path, String... params) {
        return API.execute(HttpMethod.GET, path, params).getError();
    }

    @Test
    public void answersMapToErrors() throws Exception {
        // Status and body vary separately: a 303 whose error field reads 302, a 500, an HTML page
        // with 200, and a JSON error field of 7 with 200.
        answer("test303", 303, "{\"error\":302}");
        answer("test500", 500, "{\"error\":500}");
        answer("testText", 200, "<html>Service unavailable</html>");
        answer("testCode", 200, "{\"error\":7}");

        // The studio id and organization come from the stub server's own data.
        API.ServerResponse ok = API.execute(HttpMethod.GET, "getStudioInfo", "studioId", "101118");
        assertTrue(ok.isSuccess());
        assertEquals(Error.NO_ERROR, ok.getError());
        assertEquals("Grace Harbor Church", ok.getJson().getJSONObject("result").getString("organization"));

        assertEquals(Error.STUDIO_BLOCKED, get("getStudioInfo", "studioId", "101120"));
        assertEquals(Error.UNKNOWN_ERROR, get("getPostingInfo", "postingId", "999999"));
        assertEquals(Error.REQUEST_ERROR, get("testCode"));
        // No answer was installed for noSuchQuery, so this is the server's reply for a path it
        // does not know.
        assertEquals(Error.NOT_FOUND_PAGE, get("noSuchQuery"));
        assertEquals(Error.SERVICE_ERROR, get("test500"));
        // The expected error follows the 303 status, not the 302 in the body.
        assertEquals(Error.STUDIO_BLOCKED, get("test303"));
        assertEquals(Error.UNKNOWN_ERROR, get("testText"));
    }

    @Test
    public void postSendsFormBody() {
        // Calling this first also points the app at the server before the request.
        ApiServer server = AppHost.server();
        // The token holds a space and an ampersand, so encoding shows in the log: "tok en&1" is
        // sent as "tok+en%261".
        API.ServerResponse saved = API.sendPostRequest(API.Query.POST_REGISTRATE_DEVICE,
                "device[token]", "tok en&1", "device[platform]", "android");
        assertTrue(saved.isSuccess());
        List<Map<String, List<String>>> received = server.received("saveDevice");
        // The last map is taken because earlier posts to saveDevice may already be recorded.
        Map<String, List<String>> last = received.get(received.size() - 1);
        // Values arrive as lists, so String.valueOf gives "[tok en&1]", the decoded value wrapped
        // in brackets.
        assertEquals("[tok en&1]", String.valueOf(last.get("device[token]")));
        assertEquals("[android]", String.valueOf(last.get("device[platform]")));
        assertTrue(server.log().contains(
                "POST /api/saveDevice device[token]=tok+en%261&device[platform]=android"));

        // Without device[token] the post is expected to fail as UNKNOWN_ERROR.
        assertEquals(Error.UNKNOWN_ERROR,
                API.sendPostRequest(API.Query.POST_REGISTRATE_DEVICE, "device[platform]", "android").getError());
    }
}
