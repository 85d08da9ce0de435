#version 330 core
#define FLAG_BAKED_FLOOR 16
in vec3 vLocal;
in vec3 vNormal;
in vec3 vPos;
in vec2 vCellWorld;
in vec3 vColour;
in float vFill;
flat in int vFlags;
out vec4 fragColor;
uniform vec3 uEye;
uniform vec3 uFogColor;
uniform vec3 uSunDir;
uniform vec3 uSunColor;
uniform float uSunStrength;
uniform float uWet;

struct Surface { vec3 albedo; vec3 normal; vec4 light; bool foliage; };
Surface resolve(vec3 c, vec3 local, vec3 normal, float fill, int flags, vec3 pos, vec3 eye) {
  Surface s;
  s.albedo = c * fill;
  s.normal = normalize(normal);
  s.light = vec4(vec3(1.0), clamp(1.0 - local.y * 0.1, 0.0, 1.0));
  s.foliage = (flags & 1) != 0;
  return s;
}
vec3 shade(vec3 albedo, vec4 light, vec3 n, float sun) {
  return albedo * (light.rgb * 0.4 + uSunColor * uSunStrength * sun * max(dot(n, uSunDir), 0.0));
}
vec3 wetGround(vec3 color, vec3 n, float open, float wet) { return color * (1.0 - 0.3 * wet * open * n.y); }

void main() {
  vec3 c = vColour;
  Surface s = resolve(c, vLocal, vNormal, vFill, vFlags, vPos, uEye);
  vec3 n = s.normal;
  float lit = 1.0;
  vec3 color = wetGround(shade(s.albedo, s.light, n, lit), s.normal, s.foliage ? 0.0 : s.light.a, uWet);
  fragColor = vec4(mix(color, uFogColor, smoothstep(200.0, 600.0, distance(vPos, uEye))), 1.0);
}
