precision mediump float;
uniform vec4 LIGHT_COLOUR_DIFFUSE, LIGHT_COLOUR_SPECULAR, diffuseColor;
uniform sampler2D tex_diffuse;
varying vec2 vUv;
varying vec3 vLight, vHalf;
uniform float LIGHT_SPECULAR_EXPONENT;
void main() {
  vec3 L = normalize(vLight);
  vec3 H = normalize(vHalf);
  vec3 n = vec3(0.0, 0.0, 1.0);
  vec3 c = texture2D(tex_diffuse, vUv).rgb * diffuseColor.rgb;
  float s = pow(max(dot(n, H), 0.0), LIGHT_SPECULAR_EXPONENT);
  gl_FragColor = vec4(c * LIGHT_COLOUR_DIFFUSE.rgb * (0.8 + 0.3 * max(dot(n, L), 0.0)) + LIGHT_COLOUR_SPECULAR.rgb * s, 1.0);
}
