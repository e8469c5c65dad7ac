// Stands in for com.github.simonpercic.oklog3.OkLogInterceptor (the OkLog3 library, which the Maven
// registry does not serve): an OkHttp 3 interceptor that logs each call it sees, with its answer
// code and time, and passes request and response on unchanged.
package com.github.simonpercic.oklog3;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class OkLogInterceptor implements Interceptor {

    private static final String TAG = "OkLog";

    private OkLogInterceptor() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        try {
            Response response = chain.proceed(request);
            long ms = (System.nanoTime() - start) / 1000000L;
            Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " (" + ms + " ms)");
            return response;
        } catch (IOException e) {
            Log.d(TAG, request.method() + " " + request.url() + " failed: " + e);
            throw e;
        }
    }

    public static final class Builder {

        private Builder() {
        }

        public OkLogInterceptor build() {
            return new OkLogInterceptor();
        }
    }
}
