/*
 * Lets a request report its body length, which Api.sendSync passes to Http.setContentLength before
 * sending.
 */
package com.meldenex.common.api;

public interface ContentLengthProvider {
    long getContentLength();
}
