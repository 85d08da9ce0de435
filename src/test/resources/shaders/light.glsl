#version 330 core
in vec2 vUv;
out vec4 fragColor;
uniform sampler2D uAlbedo;
uniform sampler2D uNormal;
uniform sampler2D uDepth;
uniform sampler2DShadow uShadow;
uniform mat4 uInvViewProjection;
uniform mat4 uShadowMatrix;
uniform vec3 uEye;
uniform vec3 uFogColor;
uniform vec3 uSunDir;
uniform vec3 uSunColor;
uniform float uSunStrength;
uniform vec3 uSkyLevel;
uniform float uEngineLight;
uniform int uDebugView;

vec3 scenePos(vec2 uv, float depth) {
  vec4 p = uInvViewProjection * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
  return p.xyz / p.w;
}
float sunlit(vec3 p, vec3 n, vec3 eye, bool soft) {
  vec4 s = uShadowMatrix * vec4(p + n * (soft ? 0.05 : 0.02), 1.0);
  return texture(uShadow, s.xyz / s.w * 0.5 + 0.5);
}
vec3 shade(vec3 albedo, vec4 light, vec3 n, float sun) {
  float lambert = max(dot(n, normalize(uSunDir)), 0.0);
  return albedo * (light.rgb * uEngineLight + uSunColor * uSunStrength * lambert * sun);
}

void main() {
  float depth = texture(uDepth, vUv).r;
  if (depth >= 1.0) discard;
  vec4 albedo = texture(uAlbedo, vUv);
  vec4 normal = texture(uNormal, vUv);
  vec3 n = normalize(normal.xyz);
  vec3 p = scenePos(vUv, depth);
  fragColor = vec4(shade(albedo.rgb, vec4(uSkyLevel, normal.a), n, sunlit(p, n, uEye, true)), 1.0);
  if (uDebugView == 1) fragColor = vec4(albedo.rgb, 1.0);
}
