/*
 * Checks the network helpers on their own against the local server that AppHost starts. getBody is
 * fed built retrofit responses, and a WWW-Authenticate challenge from the server is answered by
 * authorization, with the answer then exchanged for a token. A client from NetUtils.builder
 * carrying NetInterceptor is inspected by a last interceptor that captures the outgoing request
 * instead of sending it.
 */
package com.meldeto.dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldeto.dl.network.NetInterceptor;
import com.meldeto.dl.network.NetUtils;
import com.meldeto.dl.utils.Preference;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network rules the start-up chain and every screen rest on: NetUtils.getBody,
 * NetUtils.authorization against the stand-in's digest check, NetInterceptor and the dl.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    private AppHost host;
    private NetUtils netUtils;

    @Before
    public void setUp() {
        host = new AppHost();
        netUtils = new NetUtils(AppHost.app());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void getBodyTrimsSuccessKeepsErrorElseNull() {
        MediaType json = MediaType.parse("application/json");
        // Success bodies are trimmed: the leading space and the trailing newline are dropped.
        assertEquals("{\"a\":1}", netUtils.getBody(retrofit2.Response.success(" {\"a\":1}\n")));
        // An error body comes back unchanged.
        assertEquals("{\"error\":\"x\"}", netUtils.getBody(retrofit2.Response.<String>error(401, ResponseBody.create(json, "{\"error\":\"x\"}"))));
        // Empty bodies give null, for success and error alike.
        assertNull(netUtils.getBody(retrofit2.Response.success("")));
        assertNull(netUtils.getBody(retrofit2.Response.<String>error(403, ResponseBody.create(json, ""))));
    }

    // The answer to a challenge of the stand-in (", " between its parameters, '=' in its nonce)
    // gets a token there; a challenge without opaque none.
    @Test
    public void authorizationAnswersTheChallenge() throws IOException {
        // Written with commit, so the client name and key are stored before authorization runs.
        new Preference(AppHost.app()).editor().putString("username", "standin-client").putString("dmkey", "standin-dmkey").commit();
        OkHttpClient client = new OkHttpClient();
        String challenge;
        // The first request carries no Authorization, so the server answers with its challenge in
        // WWW-Authenticate.
        try (Response first = client.newCall(token(null)).execute()) {
            challenge = first.header("WWW-Authenticate");
        }
        assertNotNull(challenge);

        String authorization = netUtils.authorization(challenge);
        try (Response answer = client.newCall(token(authorization)).execute()) {
            String body = answer.body().string();
            // The body serves as the failure message, so a rejected answer shows the server's
            // reason.
            assertEquals(body, 200, answer.code());
            assertTrue(body, body.contains("access_token"));
        }
        // Stripping the opaque parameter and its quoted value makes authorization return null.
        assertNull(netUtils.authorization(challenge.replaceAll(", opaque=\"\\w*\"", "")));
    }

    private Request token(String authorization) {
        Request.Builder request = new Request.Builder().url(host.server.url() + "/oauth/token")
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "grant_type=client_credentials&token_type=Bearer&scope=&client_id=standin-client"));
        // Authorization is set only when given, which yields the unauthenticated first request.
        if (authorization != null) request.header("Authorization", authorization);
        return request.build();
    }

    // NetInterceptor sets each entry as a header (replacing, a null value left out); dl.server
    // sends the request to the stand-in with path and query kept.
    @Test
    public void interceptorAddsHeadersAndServerSettingRewritesHost() throws IOException {
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Name", "com.meldeto.dl");
        params.put("User-Agent", "test-agent");
        // A null value must be left out, not sent.
        params.put("Authorization", null);
        final Request[] seen = new Request[1];
        // Interceptors run in the order added, so this one sees the request after NetInterceptor
        // and answers 200 with an empty body itself; nothing reaches the network.
        OkHttpClient client = netUtils.builder().addInterceptor(new NetInterceptor(params)).addInterceptor(chain -> {
            seen[0] = chain.request();
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(null, "")).build();
        }).build();
        // The request brings its own User-Agent, which shows that NetInterceptor replaces the
        // header rather than adding a second one.
        client.newCall(new Request.Builder().url("https://api.example.invalid/video/x1?fields=id,title&page=2")
                .header("User-Agent", "okhttp").build()).execute().close();

        // With dl.server set to the local server, only scheme, host and port change, while path
        // and query stay.
        assertEquals(host.server.url() + "/video/x1?fields=id,title&page=2", seen[0].url().toString());
        assertEquals("com.meldeto.dl", seen[0].header("X-Client-Name"));
        assertEquals(1, seen[0].headers("User-Agent").size());
        assertEquals("test-agent", seen[0].header("User-Agent"));
        assertNull(seen[0].header("Authorization"));
    }
}
