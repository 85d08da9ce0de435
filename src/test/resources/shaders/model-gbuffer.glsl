#version 330 core
in vec3 vPos;
in vec3 vNormal;
in vec2 vUv;
in vec2 vFade;
in vec4 vTint;
layout(location = 0) out vec4 gAlbedo;
layout(location = 1) out vec4 gNormal;
uniform sampler2D uTexture;

void main() {
  vec4 tex = texture(uTexture, vUv);
  if (tex.a < 0.5 || vFade.x > 0.99) discard;
  vec3 colour = tex.rgb;
  gAlbedo = vec4(colour * vTint.rgb, 0.0);
  gNormal = vec4(normalize(vNormal), 1.0);
}
