#version 330 core
#define RECORD 7
layout(location = 0) in vec3 vaPosition;
uniform samplerBuffer uDraws;
uniform mat4 uViewProjection;
uniform int uIrisUntinted;
uniform int uDraw;
out vec4 vp_Color;
out vec4 vTint;
out vec3 vPos;

void main() {
  int record = (uDraw + gl_InstanceID) * RECORD;
  mat4 model = mat4(texelFetch(uDraws, record), texelFetch(uDraws, record + 1),
                    texelFetch(uDraws, record + 2), texelFetch(uDraws, record + 3));
  vec4 world = model * vec4(vaPosition, 1.0);
  vPos = world.xyz;
  vTint = texelFetch(uDraws, record + 4);
  vp_Color = uIrisUntinted == 1 ? vec4(1.0) : vec4(vTint.rgb, 1.0);
  gl_Position = uViewProjection * world;
}
