#version 330 core
in vec3 vLocal;
in vec3 vNormal;
in vec3 vPos;
out vec4 fragColor;
uniform sampler2D uTop;
uniform vec3 uEye;
uniform vec3 uFogColor;
uniform vec3 uSkyLevel;
uniform float uInterior;

vec3 shade(vec3 albedo, vec4 light, vec3 n, float sun) { return albedo * light.rgb * (0.7 + 0.3 * sun * n.y); }

void main() {
  vec3 top = texelFetch(uTop, ivec2(clamp(floor(vLocal.xz), vec2(0.0), vec2(255.0))), 0).rgb;
  vec3 n = normalize(vNormal);
  vec4 light = vec4(uSkyLevel, 1.0);
  vec3 albedo = uInterior > 0.5 ? vec3(0.07, 0.065, 0.06)
                                : top;
  vec3 color = shade(albedo, light, n, 1.0);
  fragColor = vec4(mix(color, uFogColor, smoothstep(100.0, 400.0, distance(vPos, uEye))), 1.0);
}
