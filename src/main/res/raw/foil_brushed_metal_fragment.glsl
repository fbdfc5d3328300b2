precision mediump float;
uniform vec4 LIGHT_COLOUR_DIFFUSE, LIGHT_COLOUR_SPECULAR, diffuseColor;
uniform sampler2D tex_diffuse, tex_normal, tex_specular;
varying vec2 vUv;
varying vec3 vLight, vHalf;
uniform float LIGHT_SPECULAR_EXPONENT;
void main() {
  vec3 L = normalize(vLight);
  vec3 H = normalize(vHalf);
  vec3 n = normalize(texture2D(tex_normal, vUv).rgb * 2.0 - 1.0);
  vec3 c = texture2D(tex_diffuse, vUv).rgb * diffuseColor.rgb;
  float s = pow(max(dot(n, H), 0.0), LIGHT_SPECULAR_EXPONENT) * texture2D(tex_specular, vUv).r;
  gl_FragColor = vec4(c * LIGHT_COLOUR_DIFFUSE.rgb * (0.8 + 0.3 * max(dot(n, L), 0.0)) + LIGHT_COLOUR_SPECULAR.rgb * s, 1.0);
}
