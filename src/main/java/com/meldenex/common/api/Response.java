/*
 * Result holder filled by Api. errorCode is ERROR_OK, ERROR_SERVER or ERROR_UNKNOWN, data is set
 * only on success, and input is set only when requested.
 */
package com.meldenex.common.api;

import com.meldenex.common.api.model.requests.RequestBase;
import com.meldenex.common.api.model.responses.ResponseBase;

public class Response {
    /**
     * HTTP method of the request.
     */
    public String call;
    public int errorCode;
    public String errorMessage;
    public ResponseBase data;
    public RequestBase input;

    public static final int ERROR_OK = 0;
    public static final int ERROR_SERVER = -1;
    public static final int ERROR_UNKNOWN = -2;
}
