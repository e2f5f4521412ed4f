/*
 * Builds form and multipart POSTs, adds the shared fields and headers from an IHttpParams, and
 * runs them on one OkHttp client. post and simplePost enqueue the call; the callback turns the
 * reply into an HttpResult and hands it to the listener through a main-looper Handler.
 * postFileSync blocks instead and returns the raw Response. post reads the data type from the
 * listener's class type argument so that parse can convert the JSON data field.
 */
package com.tormeria.http;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Form POSTs to the app's API and to the shop pages. Replies reach the listener on the main thread.
 * The system property ecall.server (e.g. http://127.0.0.1:8765) sends every request to that server,
 * keeping path and query.
 */
public class HttpRequest {
    public static final String BASE_URL = "https://www.api.example";

    private static HttpRequest instance = new HttpRequest();
    /**
     * The limits are 15 s to connect and 30 s to read. An enqueued call that passes either limit
     * reaches onFailure and so gets code 10007.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Bound to the main looper, so listeners run on the UI thread even though OkHttp calls back on
     * its own threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until setHttpBaseParams is called; requests sent before that carry neither the shared
     * fields nor the headers.
     */
    private IHttpParams httpBaseParams;

    public static HttpRequest getInstance() {
        return instance;
    }

    public void setHttpBaseParams(IHttpParams httpBaseParams) {
        this.httpBaseParams = httpBaseParams;
    }

    /**
     * Posts params and the base params to the API; data is read as the listener's type argument.
     */
    public <T> void post(String path, Map<String, String> params, HttpCallBackListener<T> listener) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : signed(params).entrySet()) {
            // A null value goes out as an empty field rather than reaching the builder.
            body.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        // The type comes from the listener's class, so an anonymous
        // HttpCallBackListener<VersionInfo> yields VersionInfo. A lambda or raw listener yields
        // null, and data then stays the untyped parsed JSON.
        enqueue(request(BASE_URL + path, body.build()), listener, dataType(listener), false);
    }

    /**
     * Posts params alone to an absolute URL; the reply body is only in text.
     */
    public void simplePost(String url, Map<String, String> params, HttpCallBackListener<String> listener) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        // With no type and raw set, a successful body is delivered whole with code 1 and null
        // data, and no base params are added.
        enqueue(request(url, body.build()), listener, null, true);
    }

    public Response postFileSync(String path, Map<String, String> params, String fileName, File file) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : signed(params).entrySet()) {
            body.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
        }
        body.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("image/jpeg"), file));
        // Runs on the calling thread and returns the Response unread; the caller must close it.
        return client.newCall(request(BASE_URL + path, body.build())).execute();
    }

    private Map<String, String> signed(Map<String, String> params) {
        // Copies the caller's map so the base params can be added without changing it; a null map
        // becomes an empty one.
        Map<String, String> all = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        return httpBaseParams == null ? all : httpBaseParams.getParams(all);
    }

    private Request request(String url, RequestBody body) {
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty("ecall.server");
        if (server != null && !server.isEmpty()) {
            // HttpUrl.get throws on a malformed property value, so a bad value makes the call fail
            // on the caller's thread before anything is sent.
            HttpUrl to = HttpUrl.get(server);
            httpUrl = httpUrl.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
        }
        Request.Builder builder = new Request.Builder().url(httpUrl).post(body);
        if (httpBaseParams != null) {
            // getHeaders is passed null each time, and header() replaces any earlier value for the
            // same name.
            for (Map.Entry<String, String> e : httpBaseParams.getHeaders(null).entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }
        return builder.build();
    }

    private static Type dataType(HttpCallBackListener<?> listener) {
        // Only interfaces declared directly on the listener's own class are checked. A subclass of
        // such a listener finds none here and yields null.
        for (Type t : listener.getClass().getGenericInterfaces()) {
            if (t instanceof ParameterizedType) {
                return ((ParameterizedType) t).getActualTypeArguments()[0];
            }
        }
        return null;
    }

    private <T> void enqueue(Request request, final HttpCallBackListener<T> listener, final Type type, final boolean raw) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors, timeouts and cancels arrive here with no body, so text stays
                // null.
                deliver(listener, result(10007, "网络连接失败，请检查网络", null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so that HTTP errors still carry their
                // text. For example, a 500 reply gives code 10010, a msg ending in 500, and the
                // error page in text.
                String body = response.body().string();
                HttpResult<T> result;
                if (!response.isSuccessful()) {
                    result = result(10010, "服务器错误：" + response.code(), body);
                } else if (raw) {
                    result = result(1, null, body);
                } else {
                    result = parse(body, type);
                }
                deliver(listener, result);
            }
        });
    }

    /**
     * A JSON array in data becomes a List of the type, an object becomes the type, and String
     * keeps the data's raw text.
     */
    private static <T> HttpResult<T> parse(String body, Type type) {
        JSONObject json;
        try {
            // A body that isn't JSON throws inside fastjson. That case and a body that parses to
            // null both become code 10010, with the raw text kept.
            json = JSON.parseObject(body);
        } catch (RuntimeException e) {
            json = null;
        }
        if (json == null) {
            return result(10010, "服务器返回数据错误", body);
        }
        // A missing code reads as 0, so a reply without one counts as a failure.
        HttpResult<T> result = result(json.getIntValue("code"), json.getString("msg"), body);
        Object data = json.get("data");
        // With no data or no known type, the parsed JSON value is handed over as it is.
        if (data == null || type == null) {
            result.data = (T) data;
        } else if (type == String.class) {
            // For String, string data is kept and any object or array is serialised again; for
            // example, data {"a":1} gives the text {"a":1}.
            result.data = (T) (data instanceof String ? data : JSON.toJSONString(data));
        } else if (data instanceof JSONArray) {
            // TypeUtils.getClass drops type arguments, so only the raw class of the type guides
            // element conversion.
            result.data = (T) ((JSONArray) data).toJavaList(TypeUtils.getClass(type));
        } else {
            // Objects and scalars are cast using the global parser config; for example, data 5
            // with type Integer gives 5.
            result.data = TypeUtils.cast(data, type, ParserConfig.getGlobalInstance());
        }
        return result;
    }

    private static <T> HttpResult<T> result(int code, String msg, String text) {
        HttpResult<T> result = new HttpResult<>();
        result.code = code;
        result.msg = msg;
        result.text = text;
        return result;
    }

    /**
     * Every result, success or error, passes through the handler, so onBack only runs on the main
     * thread.
     */
    private <T> void deliver(final HttpCallBackListener<T> listener, final HttpResult<T> result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBack(result);
            }
        });
    }
}
