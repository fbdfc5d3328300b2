/*
 * Empty common supertype for every parsed API response, returned by RequestBase.parseResponse.
 */
package com.meldenex.common.api.model.responses;

public class ResponseBase {
}
