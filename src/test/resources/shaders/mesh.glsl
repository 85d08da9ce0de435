#version 330 core
#define FLAG_WATER 2048
#define PLANT_VERTICES 12
#define PLANT_TEXELS 6
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aOffset;
layout(location = 2) in vec3 aNormal;
layout(location = 3) in vec2 aUv;
layout(location = 4) in int aFlags;
uniform mat4 uViewProjection;
uniform vec3 uEye;
uniform samplerBuffer uPlantSlots;
uniform sampler2D uRelief;
uniform vec4 uReliefRect;
uniform int uPlants;
uniform int uModels;
uniform int uCards;
out vec3 vLocal;
out vec3 vNormal;
out vec3 vPos;
out vec2 vUv;
flat out int vFlags;

struct MeshVertex { vec3 pos; vec3 offset; vec3 normal; int flags; };
vec2 reliefWorld(vec3 p) { return (p.xz - uReliefRect.xy) / uReliefRect.zw; }
float relief(vec2 uv) { return texture(uRelief, uv).r; }
float reliefWater(vec2 uv) { return texture(uRelief, uv).g; }
MeshVertex meshVertex(vec3 eye) {
  MeshVertex v;
  v.pos = aPos - eye;
  v.offset = aOffset;
  v.normal = aNormal;
  v.flags = aFlags;
  v.pos.y += relief(reliefWorld(v.pos)) * 2.4494897;
  return v;
}

void main() {
  MeshVertex v = meshVertex(uEye);
  vLocal = aPos;
  vNormal = v.normal;
  vPos = v.pos + v.offset;
  vUv = aUv;
  vFlags = v.flags;
  gl_Position = uViewProjection * vec4(v.pos + v.offset, 1.0);
}
