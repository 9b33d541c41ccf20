/*
 * Lets Volley send its requests through OkHttp and turns each OkHttp reply back into the Apache
 * HttpResponse that Volley reads. performRequest copies the request's headers and then the
 * additional ones, chooses POST with a body from body() or GET, and runs the call synchronously on
 * the calling thread. It then wraps the status line, the body stream and every header. The shared
 * client is cloned per request, so one request's timeouts never change another's.
 */
package com.fenritra.mkmy.utils.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley's transport over OkHttp 2. Every response header is kept (HttpConnector reads the
 * session from Set-Cookie). The https queue (login, sms) goes to the same server setting: the app
 * ships no certificate of its own, so TLS, when the setting names https, uses the platform's trust.
 */
public class OkHttpStack implements HttpStack {
    private final OkHttpClient client = new OkHttpClient();

    public OkHttpStack(Context context, boolean https) {
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Cloning keeps the shared client's settings untouched. Volley's single timeout becomes
        // the connect, read and write limit alike; for example, 10000 ms gives each phase 10
        // seconds.
        OkHttpClient c = client.clone();
        int timeout = request.getTimeoutMs();
        c.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        c.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        c.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // Additional headers are applied second, and header() replaces any earlier value of the
        // same name, so on a clash the additional value wins.
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // HttpConnector sends GET and POST only.
        if (request.getMethod() == Request.Method.POST) {
            builder.post(body(request));
        } else {
            builder.get();
        }

        Response response = c.newCall(builder.build()).execute();
        BasicHttpResponse httpResponse = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), response.code(), response.message()));
        ResponseBody body = response.body();
        BasicHttpEntity entity = new BasicHttpEntity();
        // The body stream is handed over unread and the response is not closed here. Whoever
        // consumes the entity drains the stream.
        entity.setContent(body.byteStream());
        // OkHttp reports -1 when the server sent no length, and that value is passed on unchanged.
        entity.setContentLength(body.contentLength());
        entity.setContentEncoding(response.header("Content-Encoding"));
        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString());
        }
        httpResponse.setEntity(entity);
        Headers headers = response.headers();
        for (int i = 0; i < headers.size(); i++) {
            // addHeader, not setHeader, so repeated names such as several Set-Cookie lines all
            // survive.
            httpResponse.addHeader(headers.name(i), headers.value(i));
        }
        return httpResponse;
    }

    private static RequestBody body(Request<?> request) throws AuthFailureError {
        byte[] body = request.getBody();
        // OkHttp needs a RequestBody for POST, so a request with no body is sent as zero bytes
        // with its declared content type.
        if (body == null) {
            body = new byte[0];
        }
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }
}
