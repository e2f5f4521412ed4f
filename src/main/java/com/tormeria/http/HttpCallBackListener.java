/*
 * Callback that HttpRequest runs on the main thread with each result.
 */
package com.tormeria.http;

public interface HttpCallBackListener<T> {
    void onBack(HttpResult<T> httpResult);
}
