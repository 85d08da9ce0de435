#version 330 core
#define FLAG_WATER 2048
#define PLANT_VERTICES 12
#define PLANT_TEXELS 6
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aOffset;
layout(location = 4) in int aFlags;
uniform mat4 uViewProjection;
uniform samplerBuffer uPlantSlots;
uniform sampler2D uRelief;
uniform vec4 uReliefRect;
uniform int uPlants;
uniform int uModels;
uniform int uCards;

vec2 reliefWorld(vec3 p) { return (p.xz - uReliefRect.xy) / uReliefRect.zw; }
float relief(vec2 uv) { return texture(uRelief, uv).r; }
float reliefWater(vec2 uv) { return texture(uRelief, uv).g; }

void main() {
  vec3 pos = aPos;
  vec3 offset = aOffset;
  int flags = aFlags;
  vec3 lifted = vec3(pos.x, pos.y + relief(reliefWorld(pos)) * 2.4494897,
                     pos.z);
  pos = lifted;
  gl_Position = uViewProjection * vec4(pos + offset, 1.0);
}
