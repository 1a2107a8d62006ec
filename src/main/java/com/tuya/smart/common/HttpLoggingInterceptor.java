/*
 * Logs each OkHttp request's URL, connection and headers before passing it down the chain.
 * Afterwards it logs the response URL, the elapsed time and the response headers.
 */
package com.tuya.smart.common;

import com.tuya.smart.android.common.utils.L;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpLoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response;
        Request request = chain.request();
        long nanoTime = System.nanoTime();
        try {
            L.d("OkHttp", String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Errors while logging are caught and printed on both sides, but an IOException from
        // proceed reaches the caller unchanged.
        response = chain.proceed(request);
        long nanoTime2 = System.nanoTime();
        try {
            Object[] args = new Object[3];
            args[0] = response.request().url();
            // Dividing nanoseconds by 1,000,000 gives milliseconds, so 2,500,000 ns is logged as
            // 2.5ms.
            args[1] = Double.valueOf((nanoTime2 - nanoTime) / 1000000.0d);
            args[2] = response.headers();
            L.d("OkHttp", String.format("Received response for %s in %.1fms%n%s", args));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return response;
    }
}
