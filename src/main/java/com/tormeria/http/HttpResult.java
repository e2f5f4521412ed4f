package com.tormeria.http;

/**
 * A server reply: code 1 is success; text is the raw body.
 */
public class HttpResult<T> {
    public int code;
    public String msg;
    public T data;
    public String text;
}
