#version 330 core
#define FLAG_WATER 2048
#define SQRT6 2.4494897
#define LOD_NEAR 0.0
#define LOD_FLOOR_LOW 1.0
const vec2 LIGHT_GRID = vec2(20.0, 20.0);
in vec3 vLocal;
in vec3 vNormal;
in vec3 vPos;
in vec2 vRect;
in vec2 vUv;
in float vFill;
flat in int vFlags;
flat in vec2 vLightOrigin;
layout(location = 0) out vec4 gAlbedo;
layout(location = 1) out vec4 gNormal;
layout(location = 2) out vec4 gLight;
uniform sampler2D uAtlas;
uniform sampler2D uLight;
uniform vec2 uLightAtlasSize;
uniform vec3 uEye;
uniform vec3 uSkyLevel;

struct Surface { vec3 albedo; vec3 normal; vec4 light; bool foliage; };
vec4 gridLight(vec2 origin, vec2 p) { return texture(uLight, (origin + p * 2.0) / uLightAtlasSize); }
Surface resolve(vec3 c, vec3 local, vec3 normal, float fill, int flags, vec3 pos, vec3 eye) {
  Surface s;
  s.albedo = c * fill;
  s.normal = normalize(normal);
  s.light = gridLight(vLightOrigin, clamp(local.xz, -0.99, 8.99) + 1.0);
  s.foliage = (flags & 1) != 0;
  return s;
}
float sampleSky(vec3 local, vec3 n) { return clamp(0.5 + 0.5 * n.y - local.y * 0.01, 0.0, 1.0); }
vec3 lodView(vec3 c, float lod) { return mix(c, vec3(dot(c, vec3(0.333))), lod * 0.2); }

void main() {
  vec3 c = texture(uAtlas, vUv).rgb;
  Surface s = resolve(c, vLocal, vNormal, vFill, vFlags, vPos, uEye);
  bool water = (vFlags & FLAG_WATER) != 0;
  float sky = sampleSky(vLocal, s.foliage ? vec3(0.0) : s.normal);
  bool lowFloor = vLocal.y < -SQRT6;
  float material = water ? 0.75 : s.foliage ? 1.0 : 0.25;
  gAlbedo = vec4(lodView(s.albedo, lowFloor ? LOD_FLOOR_LOW : LOD_NEAR), material);
  gNormal = vec4(water ? vec3(0.0, 1.0, 0.0) : s.normal, s.light.a);
  gLight = vec4(s.light.rgb, sky);
}
