/* Anisotropic foil vertex shader (material never drawn); tangent space is world space for the flat quad. */
attribute vec3 position;
attribute vec3 normal;
attribute vec4 tangent;
attribute vec2 texCoord0;
uniform mat4 MATRIX_PROJECTION, MATRIX_VIEW, MATRIX_MODEL;
uniform vec4 POSITION_EYE, POSITION_LIGHT_0;
uniform vec2 TEXTURE_SCALE;
varying vec2 vUv;
varying vec3 vLight, vHalf;
void main() {
  vec4 w = MATRIX_MODEL * vec4(position, 1.0);
  gl_Position = MATRIX_PROJECTION * MATRIX_VIEW * w;
  vUv = texCoord0 * abs(TEXTURE_SCALE);
  vLight = normalize(POSITION_LIGHT_0.xyz - w.xyz);
  vHalf = normalize(vLight + normalize(POSITION_EYE.xyz - w.xyz));
}
