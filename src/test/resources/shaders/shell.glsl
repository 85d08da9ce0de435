#version 330 core
#define FLAG_BAKED_FLOOR 16
in vec3 vLocal;
in vec3 vNormal;
in vec3 vPos;
in vec2 vCellWorld;
in vec3 vColour;
in float vFill;
flat in int vFlags;
layout(location = 0) out vec4 gAlbedo;
layout(location = 1) out vec4 gNormal;
layout(location = 2) out vec4 gLight;
uniform vec3 uEye;
uniform int uWireframe;

struct Surface { vec3 albedo; vec3 normal; vec4 light; bool foliage; };
Surface resolve(vec3 c, vec3 local, vec3 normal, float fill, int flags, vec3 pos, vec3 eye) {
  Surface s;
  s.albedo = c * fill;
  s.normal = normalize(normal);
  s.light = vec4(vec3(1.0), clamp(1.0 - local.y * 0.1, 0.0, 1.0));
  s.foliage = (flags & 1) != 0;
  return s;
}

void main() {
  vec3 c = vColour;
  Surface s = resolve(c, vLocal, vNormal, vFill, vFlags, vPos, uEye);
  gAlbedo = vec4(s.albedo, s.foliage ? 1.0 : 0.25);
  gNormal = vec4(s.normal, s.light.a);
  gLight = vec4(uWireframe == 2 ? vec3(1.0) : s.light.rgb, s.light.a);
}
