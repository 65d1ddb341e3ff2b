/*
 * Gathers the networking helpers: a connectivity check, an OkHttp builder that can redirect every
 * request to one server, a Retrofit factory with the scalars converter, and fixed URLs kept as
 * Base64 and decoded on each call. It also provides a user agent, extracts response bodies and
 * builds the Digest Authorization value. For that value, it reads the challenge fields from a
 * header, takes the username and dmkey stored by Preference, and hands all of them to DmSakti,
 * whose native code produces the result.
 */
package com.meldeto.dl.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.webkit.WebSettings;

import com.meldeto.dl.nativeLibs.DmSakti;
import com.meldeto.dl.utils.Preference;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetUtils {
    private final Context context;

    public NetUtils(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        boolean connected = false;
        // A network that is still connecting counts as online; with no service or no active
        // network the result is false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            connected = netInfo != null && netInfo.isConnectedOrConnecting();
        }
        return connected;
    }

    public OkHttpClient.Builder builder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The setting dl.server (for example http://127.0.0.1:8089) sends every request of this
        // client to that server instead, with its path and query kept. Unset, nothing changes.
        String server = System.getProperty("dl.server");
        if (server != null && !server.isEmpty()) {
            // HttpUrl.get throws IllegalArgumentException for a value that is not a well-formed
            // http or https URL, so a bad setting fails here, when the builder is made.
            final HttpUrl serverUrl = HttpUrl.get(server);
            builder.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    HttpUrl url = request.url().newBuilder().scheme(serverUrl.scheme()).host(serverUrl.host()).port(serverUrl.port()).build();
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            });
        }
        return builder;
    }

    /**
     * Builds a new client from the builder on each call. The scalars converter passes String
     * bodies and results as plain text, and Retrofit rejects a base URL whose path does not end in
     * a slash.
     */
    public Retrofit retrofit(String baseUrl, OkHttpClient.Builder httpClient) {
        return new Retrofit.Builder()
                .client(httpClient.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .baseUrl(baseUrl)
                .build();
    }

    public String dmApi() {
        // Each of these four methods decodes its Base64 constant on every call, into text using
        // the platform default charset.
        return decode("aHR0cHM6Ly9hcGkuZGFpbHltb3Rpb24uY29t");
    }

    public String dmHost() {
        return decode("aHR0cHM6Ly93d3cuZGFpbHltb3Rpb24uY29t");
    }

    public String configUrl() {
        return decode("aHR0cDovL2FwcHMubmV4dHdhcC5uZXQ=");
    }

    public String promote() {
        return decode("aHR0cDovL2FwcHMubmV4dHdhcC5uZXQvcHJvbW90ZS5waHA=");
    }

    public TreeMap<String, String> params() {
        return new TreeMap<>();
    }

    public String ua() {
        String useragent = "Mozilla/5.0 (Linux; Android 8.1.0; Nexus 5X Build/OPP5.170921.005) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.84 Mobile Safari/537.36";
        try {
            // Any runtime exception from the platform call leaves the fixed string above as the
            // result.
            useragent = WebSettings.getDefaultUserAgent(context);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (AndroidRuntimeException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return useragent;
    }

    private String decode(String encodedUrl) {
        byte[] data = Base64.decode(encodedUrl, Base64.DEFAULT);
        return new String(data);
    }

    public String getBody(Response<String> response) {
        // A successful body is trimmed and an error body is returned as is. Both give null when
        // absent or empty, and so does a read failure.
        if (response.isSuccessful()) {
            String body = response.body();
            if (body != null && !body.isEmpty()) return body.trim();
        } else {
            if (response.errorBody() != null) {
                try {
                    // OkHttp's string() reads the body to its end and closes it, so it can be read
                    // only once per response.
                    String errorBody = response.errorBody().string();
                    if (errorBody != null && !errorBody.isEmpty()) return errorBody;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String authorization(String wwwauth) {
        String authorization = null;
        if (wwwauth != null && !wwwauth.isEmpty()) {
            // Example: Digest realm="r", qop="auth", nonce="n=", opaque="o" gives the keys Digest
            // realm, qop, nonce and opaque, with the values r, auth, n= and o.
            String[] auths = wwwauth.split(",");

            String drealm = null;
            String qop = null;
            String nonce = null;
            String opaque = null;

            for (int i = 0; i < auths.length; i++) {
                String auth = auths[i];
                if (auth != null && !auth.isEmpty()) {
                    if (StringUtils.contains(auth, "=")) {
                        // Split at the first '=' only, so a value may hold '=' itself (base64
                        // padding), and the key loses the space that follows each comma.
                        String[] splits = auth.split("=", 2);
                        String datakey = splits[0].trim();
                        String datavalue = splits[1].replace("\"", "");

                        switch (datakey) {
                            case "Digest realm":
                                drealm = datavalue;
                                break;
                            case "qop":
                                qop = datavalue;
                                break;
                            case "nonce":
                                nonce = datavalue;
                                break;
                            case "opaque":
                                opaque = datavalue;
                                break;
                        }
                    }
                }
            }

            // All four fields are required; if any is missing, the method returns null without
            // calling the native code.
            if (drealm != null && qop != null && nonce != null && opaque != null) {
                Preference preference = new Preference(context);
                String username = preference.username();
                String dmkey = preference.dmkey();

                DmSakti dmSakti = new DmSakti(context);
                authorization = dmSakti.authorization(username, dmkey, drealm, qop, nonce, opaque);
            }
        }
        return authorization;
    }

}
