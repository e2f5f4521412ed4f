// Stand-in for the Hyphenate IM SDK (com.hyphenate): result of an asynchronous IM query.
package com.hyphenate;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String error);
}
