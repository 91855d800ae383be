/*
 * Keeps one Retrofit client for the current base URL and rebuilds it when AppPreferences reports a
 * different one. API interfaces created after a change therefore point at the new server. Answers
 * are read as plain strings, and calls return RxJava Observables.
 */
package com.aldevex.app.restapis;

import com.aldevex.app.AppPreferences;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The Retrofit client for the server's API, at the base_url that the config answer gave.
 */
public class ApiClient {

    private static ApiClient instance;
    private final Retrofit retrofit;
    private final String baseUrl;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        retrofit = build(baseUrl);
    }

    public static Retrofit build(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    public static synchronized ApiClient getInstance() {
        String baseUrl = AppPreferences.getInstance().getBaseUrl();
        // The URL is checked on every call. Interfaces already created from an earlier instance
        // keep its URL.
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new ApiClient(baseUrl);
        }
        return instance;
    }

    public <T> T create(Class<T> api) {
        return retrofit.create(api);
    }
}
