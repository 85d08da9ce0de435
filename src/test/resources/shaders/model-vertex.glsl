#version 330 core
#define RECORD 7
#define FADE 5
layout(location = 0) in vec3 aPos;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aUv;
uniform samplerBuffer uDraws;
uniform mat4 uViewProjection;
uniform int uDraw;
out vec3 vPos;
out vec3 vNormal;
out vec2 vUv;
out vec2 vFade;
out vec4 vTint;

vec3 reliefStood(vec3 p, vec3 stand, bool upright, bool placed) { return placed || !upright ? p : p + vec3(0.0, stand.y, 0.0); }

void main() {
  int record = (uDraw + gl_InstanceID) * RECORD;
  mat4 model = mat4(texelFetch(uDraws, record), texelFetch(uDraws, record + 1),
                    texelFetch(uDraws, record + 2), texelFetch(uDraws, record + 3));
  vec4 stand = texelFetch(uDraws, record + 4);
  bool upright = stand.w > 0.5;
  bool placed = stand.w > 1.5;
  vec4 p = vec4(aPos, 1.0);
  vFade = texelFetch(uDraws, record + FADE).xy;
  vec4 world = vec4(reliefStood((model * p).xyz, stand.xyz, upright, placed), 1.0);
  vPos = world.xyz;
  vNormal = mat3(model) * aNormal;
  vUv = aUv;
  vTint = vec4(1.0);
  gl_Position = uViewProjection * world;
}
