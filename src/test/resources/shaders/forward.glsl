#version 330 core
in vec3 vLocal;
in vec3 vNormal;
in vec3 vPos;
in vec2 vUv;
in float vFill;
in float vDistance;
flat in int vFlags;
out vec4 fragColor;
uniform sampler2D uAtlas;
uniform vec3 uEye;
uniform vec3 uFogColor;
uniform vec2 uFogRange;
uniform vec3 uSunDir;
uniform vec3 uSunColor;
uniform float uSunStrength;
uniform vec3 uSkyLevel;

struct Surface { vec3 albedo; vec3 normal; vec4 light; bool foliage; };
Surface resolve(vec3 c, vec3 local, vec3 normal, float fill, int flags, vec3 pos, vec3 eye) {
  Surface s;
  s.albedo = c * fill;
  s.normal = normalize(normal);
  s.light = vec4(uSkyLevel, 1.0);
  s.foliage = (flags & 1) != 0;
  return s;
}
float sunlit(vec3 p, vec3 n, vec3 eye, bool soft) { return clamp(dot(n, uSunDir) * 4.0 + (soft ? 0.5 : 0.0), 0.0, 1.0); }
vec3 shade(vec3 albedo, vec4 light, vec3 n, float sun) {
  return albedo * (light.rgb + uSunColor * uSunStrength * sun * max(dot(n, uSunDir), 0.0));
}
float fogAt(float d, vec2 range) { return smoothstep(range.x, range.y, d); }
void translucent(vec3 color, float alpha, bool fromEye) { fragColor = vec4(color * alpha, fromEye ? alpha : alpha * 0.5); }

void main() {
  vec4 tex = texture(uAtlas, vUv);
  Surface s = resolve(tex.rgb, vLocal, vNormal, vFill, vFlags, vPos, uEye);
  vec3 n = s.normal;
  float lit = sunlit(vPos, n, uEye, true);
  vec3 color = shade(s.albedo, s.light, n, lit);
  float alpha = tex.a;
  bool fromEye = dot(n, uEye - vPos) > 0.0;
  translucent(mix(color, uFogColor, fogAt(vDistance, uFogRange)), alpha, fromEye);
}
