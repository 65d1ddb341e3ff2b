/*
 * Declares the Retrofit calls the app makes. Each returns a Call that the caller must execute or
 * enqueue, and every call except image returns its body as a String.
 */
package com.meldeto.dl.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface NetInterface {

    /**
     * The leading slash resolves this path from the host root and drops any path in the base URL,
     * while promote.php resolves relative to the base URL's path.
     */
    @GET("/dailymotion/api.php")
    Call<String> appConfig(@Query("signature") String signature, @Query("time") String time);

    @GET("promote.php")
    Call<String> promote();

    @GET
    @Headers("Content-Type:application/x-www-form-urlencoded")
    Call<String> dmget(@Url String url);

    /**
     * Retrofit lets this header override the text type of the String body, so the body goes out as
     * form-encoded.
     */
    @Headers("Content-Type:application/x-www-form-urlencoded")
    @POST
    Call<String> dmpost(@Url String url, @Body String body);

    @GET
    Call<ResponseBody> image(@Url String url);
}
