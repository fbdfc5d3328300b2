/*
 * News categories with integer codes 0 to 3. getNewsType maps a code back to its category, and any
 * unknown code, such as 7 or -1, falls back to NEWS.
 */
package com.meldenex.common.enums;

public enum NewsType {
  NEWS(0), EVENTS(1), TUTORIALS(2), SHOWCASE(3);
  private int code;

  NewsType(int i) {
    code = i;
  }

  public static NewsType getNewsType(int typeCode) {
    switch (typeCode) {
      case 0:
        return NEWS;
      case 1:
        return EVENTS;
      case 2:
        return TUTORIALS;
      case 3:
        return SHOWCASE;
      default:
        return NEWS;
    }
  }

  public int getCode() {
    return code;
  }
}
