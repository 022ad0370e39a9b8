/*
 * Lazily builds one Retrofit instance with the fixed BASE_URL and a Gson converter, then hands out
 * RetrofitService proxies created from it. The instance is cached in a static field, so every
 * later call reuses the first build.
 */
package com.solvivik.uwz.util;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    public static final String BASE_URL = "http://payments.example/api/payment/in-app/";
    private static Retrofit retrofit = null;

    private static Retrofit getClient(String baseUrl) {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static RetrofitService getAPIService(String baseUrl) {
        return RetrofitClient.getClient(baseUrl).create(RetrofitService.class);
    }

}
