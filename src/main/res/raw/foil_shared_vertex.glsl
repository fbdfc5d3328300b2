/* Shared foil vertex shader; lighting vectors go out in tangent space. */
attribute vec3 position;
attribute vec3 normal;
attribute vec4 tangent;
attribute vec2 texCoord0;
uniform mat4 MATRIX_PROJECTION, MATRIX_VIEW, MATRIX_MODEL;
uniform mat3 SENSOR_ORIENTATION;
uniform vec4 POSITION_EYE, POSITION_LIGHT_0;
uniform vec2 TEXTURE_SCALE;
uniform float POSITION_SCALE;
varying vec2 vUv;
varying vec3 vLight, vHalf;
void main() {
  vec4 w = MATRIX_MODEL * vec4(position * POSITION_SCALE, 1.0);
  gl_Position = MATRIX_PROJECTION * MATRIX_VIEW * w;
  vUv = texCoord0 * abs(TEXTURE_SCALE);
  /* Sensor matrix: zeros before the first event, diag(-1,-1,1) at rest. */
  mat3 s = SENSOR_ORIENTATION;
  vec3 l = normalize(POSITION_LIGHT_0.xyz - w.xyz);
  if (dot(s[2], s[2]) > 0.5) l = s * l * vec3(-1.0, -1.0, 1.0);
  vec3 h = normalize(l + normalize(POSITION_EYE.xyz - w.xyz));
  mat3 tbn = mat3(tangent.xyz, cross(normal, tangent.xyz) * tangent.w, normal);
  vLight = l * tbn;
  vHalf = h * tbn;
}
