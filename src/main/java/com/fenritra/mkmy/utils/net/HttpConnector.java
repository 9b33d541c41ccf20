/*
 * Builds and queues Volley string requests that carry a user agent, the stored session cookie and,
 * when available, application signing values, and that capture a new session cookie from each
 * response. execute wraps the caller's listeners in an anonymous StringRequest whose overrides
 * Volley calls while sending: getUrl builds the GET query, getParams merges sig and timestamp with
 * POST parameters, getHeaders adds headers, and parseNetworkResponse stores any returned session
 * and decodes the body. The session is shared through the application's preference store under
 * "PHPSESSID", so a cookie captured from one response is sent with later requests.
 */
package com.fenritra.mkmy.utils.net;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.fenritra.mkmy.utils.ScApplication;
import com.fenritra.mkmy.utils.log.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpConnector {
    boolean isDialog;

    public HttpConnector(boolean isDialog) {
        this.isDialog = isDialog;
    }

    boolean isYzNetRequestExtra = false;
    String extraData = "";

    public void execute(Object tag, int method, String url, final HashMap<String, String> params,
                        Response.Listener<String> res, Response.ErrorListener err) {
        ErrorListener errl = err;
        // With no error listener supplied, a default one prints the stack trace, logs the failure
        // and shows a toast.
        if (errl == null) {
            errl = new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    arg0.printStackTrace();
                    LogUtils.e("请求失败！");
                    ScApplication.getInstance().showToast("请求失败！");
                }
            };
        }
        StringRequest sr = new StringRequest(method, url, res, errl) {
            @Override
            public String getUrl() {
                String url = super.getUrl();
                // Only GET requests with params get a query string; empty or null values are
                // dropped, and only values are encoded. Every kept entry ends with '&', so {a=1,
                // b=""} gives url?a=1&, and an empty map leaves a bare '?'.
                if(method == Request.Method.GET && params != null) {
                    url += "?";
                    Set<Entry<String, String>> set = params.entrySet();
                    Iterator<Entry<String, String>> it = set.iterator();
                    while(it.hasNext()) {
                        Entry<String, String> entry = it.next();
                        if(!TextUtils.isEmpty(entry.getValue()))
                            url += entry.getKey() + "=" + Uri.encode(entry.getValue()) + "&";
                    }
                }
                LogUtils.e("get url = " + url);
                return url;

            }
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                String[] values = ScApplication.getInstance().getNetInfo();
                // Index 0 of getNetInfo is sent as sig and index 1 as timestamp, and only when
                // both are non-empty.
                if(!TextUtils.isEmpty(values[0]) && !TextUtils.isEmpty(values[1])) {
                    hashMap.put("sig", values[0]);
                    hashMap.put("timestamp", values[1]);
                }
                // POST params are copied after sig and timestamp, so a caller key with either name
                // replaces the signed value.
                if(method == Request.Method.POST && params != null) {
                    Set<Entry<String, String>> set = params.entrySet();
                    Iterator<Entry<String, String>> it = set
                            .iterator();
                    while(it.hasNext()) {
                        Entry<String, String> entry = it.next();
                        hashMap.put(entry.getKey(), entry.getValue());
                    }
                }
                return hashMap;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String  userAgent = System.getProperty("http.agent");
                // The agent reads channel/version followed by the system http.agent value.
                userAgent = ScApplication.getInstance().getChannelName() + "/" + ScApplication.getInstance().getVersionName() + " " + userAgent;
                headers.put("User-Agent", userAgent);//设置请求用户标识
                String session = ScApplication.getInstance().getSp("PHPSESSID");
                LogUtils.e("发送session");
                // No Cookie header is sent until a session has been stored.
                if (!TextUtils.isEmpty(session))
                    headers.put("Cookie", session);//设置session
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    String mHeader = response.headers.toString();
                    LogUtils.e("get headers in parseNetworkResponse " + response.headers.keySet());
                    // The lazy pattern runs from the first "Set-Cookie" in the header map's string
                    // form up to the first ';', which takes in the '=' that joins key and value.
                    Pattern pa = Pattern.compile("Set-Cookie.*?;");
                    Matcher ma = pa.matcher(mHeader);
                    String newSession = "";
                    // When nothing matches, newSession stays empty, the substring below throws,
                    // the catch swallows it and the previously stored session is kept.
                    if (ma.find()) {
                        newSession = ma.group();
                        LogUtils.e("cookie from server");
                    }
                    // strip the leading "Set-Cookie=" and the trailing ";"
                    newSession = newSession.substring(11, newSession.length() - 1);
                    LogUtils.e("获取到新session");
                    ScApplication.getInstance().setSp("PHPSESSID", newSession);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Response<String> success = null;
                try {
                    // The body is always decoded as UTF-8, whatever charset the headers declare;
                    // any decode failure becomes a ParseError response for the error listener.
                    String parsed = new String(response.data, "UTF-8");
                    success = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    success = Response.error(new ParseError(e));
                } catch (Exception je) {
                    success = Response.error(new ParseError(je));
                }
                return success;
            }

            private RetryPolicy rp;

            @Override
            public RetryPolicy getRetryPolicy() {
                // The policy is built once per request: 5000 ms initial timeout and up to 3
                // retries. With multiplier 1.0, Volley doubles the timeout on each retry, giving
                // 5000, 10000, 20000 and 40000 ms.
                if (rp == null) {
                    //重连数
                    int retry = 3;
                    rp = new DefaultRetryPolicy(5000, retry, 1.0f);
                }
                return rp;
            }

        };
        if(isDialog) {
        }
        // A null tag becomes "default", so every queued request carries a tag.
        sr.setTag(tag == null ? "default" : tag);
        ScApplication.getInstance().getRequestQueue().add(sr);
    }
}
