package com.tormeria.http;

import java.util.Map;

/**
 * Adds the headers and fields that every request carries.
 */
public interface IHttpParams {
    Map<String, String> getHeaders(Map<String, String> headers);

    Map<String, String> getParams(Map<String, String> params);
}
