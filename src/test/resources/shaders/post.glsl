#version 330 core
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uColor;
uniform sampler2D uAlbedo;
uniform sampler2D uDepth;
uniform sampler2D uVolume;
uniform mat4 uInvViewProjection;
uniform vec3 uEye;
uniform vec3 uFogColor;
uniform float uBloomStrength;
uniform float uExposure;

vec3 scenePos(vec2 uv, float depth) {
  vec4 p = uInvViewProjection * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
  return p.xyz / p.w;
}
float ign(vec2 p) { return fract(52.9829189 * fract(dot(p, vec2(0.06711056, 0.00583715)))); }
vec3 shoulder(vec3 c) { return c / (1.0 + c); }

void main() {
  vec3 color = texture(uColor, vUv).rgb;
  float depth = texture(uDepth, vUv).r;
  vec3 pos = scenePos(vUv, depth);
  vec4 volume = texture(uVolume, vUv);
  color = color * volume.a + volume.rgb;
  if (uBloomStrength > 0.0 && depth < 1.0) color += max(color - 1.0, 0.0) * uBloomStrength;
  color = shoulder(color * uExposure);
  fragColor = vec4(color, 1.0);
}
