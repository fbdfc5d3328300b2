/*
 * Two account kinds, carrying no data beyond their ordinals.
 */
package com.meldenex.common.enums;

public enum AccountType {
  FREEMIUM, PREEMIUM
}
