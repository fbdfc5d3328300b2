precision mediump float;
uniform vec4 LIGHT_COLOUR_DIFFUSE, LIGHT_COLOUR_SPECULAR, diffuseColor;
uniform sampler2D tex_diffuse, tex_normal, tex_specular, tex_anisotropic_direction, tex_diffuse_2;
uniform float HAS_GLOSS_MAP;
varying vec2 vUv;
varying vec3 vLight, vHalf;
uniform float LIGHT_SPECULAR_EXPONENT;
void main() {
  vec3 L = normalize(vLight);
  vec3 H = normalize(vHalf);
  vec3 n = normalize(texture2D(tex_normal, vUv).rgb * 2.0 - 1.0);
  float d = dot(texture2D(tex_anisotropic_direction, vUv).rg * 2.0 - 1.0, H.xy);
  float s = pow(max(1.0 - d * d, 0.0), 0.5 * LIGHT_SPECULAR_EXPONENT);
  vec3 c = mix(texture2D(tex_diffuse, vUv).rgb, texture2D(tex_diffuse_2, vUv).rgb, s) * diffuseColor.rgb;
  s *= mix(1.0, texture2D(tex_specular, vUv).r, HAS_GLOSS_MAP);
  gl_FragColor = vec4(c * LIGHT_COLOUR_DIFFUSE.rgb * (0.8 + 0.3 * max(dot(n, L), 0.0)) + LIGHT_COLOUR_SPECULAR.rgb * s, 1.0);
}
