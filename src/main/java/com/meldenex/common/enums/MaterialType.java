/*
 * Material kinds, each with a fixed integer code. Codes run from 1 to 15, and Feedback stands
 * apart at 4096; no lookup from code to constant is defined.
 */
package com.meldenex.common.enums;

public enum MaterialType {
  BasicColor(1),
  Printed(2),
  Bump(3),
  Flock(4),
  Translucent(5),
  Transparent(6),
  Glitter(7),
  BrushedMetal(8),
  Metalized(9),
  Iridescent(10),
  Carbon01(11),
  Reflex(12),
  Fluorescent(13),
  MattMetal(14),
  Carbon02(15),
  Feedback(4096);

  private int code;

  MaterialType(int material) {
    code = material;
  }

  public int getCode() {
    return code;
  }

}
