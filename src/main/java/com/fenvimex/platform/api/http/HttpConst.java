/*
 * Holds shared HTTP settings for HttpTask: timeouts in milliseconds, UTF-8 encodings, header
 * names, and the Bundle keys under which HttpTask passes results to HttpStringHandler and
 * HttpImageHandler.
 */
package com.fenvimex.platform.api.http;

import org.apache.http.protocol.HTTP;

public class HttpConst {

    public enum ParameterEncoding {
        FORM_URL_PARAMETER,
        JSON_PARAMETER,
    }

    public static final int TIMEOUT_CONNECTION = 5000;

    public static final int TIMEOUT_SOCKET     = 10000;

    public static final String ENCODING_RESPONSE = HTTP.UTF_8;

    public static final String ENCODING_REQUEST  = HTTP.UTF_8;

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_JSON = "application/json";
    public static final String HEADER_AUTHORIZATION = "Authorization";

    public static final String HTTP_ERROR_MSG = "http_error";

    public static final String HTTP_RESPONSE = "http_response";

    public static final String HTTP_RESULT_CODE = "http_result_code";

    public static final String HTTP_STATUS_CODE = "http_status";

    /**
     * This is the HttpClient parameter name for the user agent, not an HTTP header name.
     */
    public static final String HTTP_USER_AGENT = "http.useragent";

    /**
     * This counts attempts, not extra retries: the third timeout ends the loop, so a request is
     * tried at most three times.
     */
    public static final int TIMEOUT_RETRY_COUNT 	= 3;

}
