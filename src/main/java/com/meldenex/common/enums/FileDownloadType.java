/*
 * Two kinds of item a file download can belong to.
 */
package com.meldenex.common.enums;

public enum FileDownloadType {

  Car, Selector
}
