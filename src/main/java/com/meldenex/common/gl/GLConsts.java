/*
 * Shared constants for the GL code: scroller sizes as floats and the string names of material
 * textures. Code that uses these names gets one spelling for each. Two of the strings differ from
 * their constant names: NORMAL is "normal_map" and ANISOTROPIC_DIRECTION is "aniso".
 */
package com.meldenex.common.gl;

public class GLConsts {

  public static final float SCROLLER_WIDTH = 30.0f;
  public static final float SCROLLER_HEIGHT = 404.0f;
  public static final float SCROLLER_SCREEN_BORDER_OFFSET = 10.0f;
  public static final float SCROLLER_WIDTH_WITH_SHADOWS = 66.0f;

  public static final String MATERIAL_TEXTURE_NAME_DIFFUSE = "diffuse";
  public static final String MATERIAL_TEXTURE_NAME_SPECULAR = "specular";
  public static final String MATERIAL_TEXTURE_NAME_GLITTER = "glitter";
  public static final String MATERIAL_TEXTURE_NAME_IRIDESCENT = "iridescent";
  public static final String MATERIAL_TEXTURE_NAME_NORMAL = "normal_map";
  public static final String MATERIAL_TEXTURE_NAME_DIFFUSE_2 = "diffuse_2";
  public static final String MATERIAL_TEXTURE_NAME_GLOSSY = "glossy";
  public static final String MATERIAL_TEXTURE_NAME_ANISOTROPIC_DIRECTION = "aniso";
}
