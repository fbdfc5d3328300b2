/*
 * Three kinds of blob kept for a car, with no attached codes.
 */
package com.meldenex.common.enums;

public enum CarBlobType {
  MODEL, SMALL_THUMBNAIL, BIG_THUMBNAIL
}
