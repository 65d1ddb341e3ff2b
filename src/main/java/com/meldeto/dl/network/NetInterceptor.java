package com.meldeto.dl.network;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds every entry of the given map to each request of the client as a header. A header that the
 * request already has under the same name is replaced, not doubled.
 */
public class NetInterceptor implements Interceptor {
    /**
     * The map is held as given, not copied, so entries changed later apply from the next request
     * on. Being a TreeMap, its entries are added in name order.
     */
    private final TreeMap<String, String> params;

    public NetInterceptor(TreeMap<String, String> params) {
        this.params = params;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Requests cannot be changed, so the headers go onto a new request built from this one,
        // and that request is passed on.
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value (for example an Authorization that could not be worked out) is left
            // out, since OkHttp refuses a header without a value; the server then answers as for
            // a missing header.
            if (entry.getValue() != null) {
                // header() replaces any value already under this name; addHeader() would add a
                // second one.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(builder.build());
    }
}
