/*
 * Download states starting from INITIAL, with no codes attached.
 */
package com.meldenex.common.enums;

public enum DownloadStatus {

  INITIAL, DOWNLOADING_SELECTOR, PAUSED_SELECTOR, RECOVERY_SELECTOR
}
