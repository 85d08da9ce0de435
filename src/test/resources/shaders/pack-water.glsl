#version 330 core
const float MINECRAFT_WATER_ALPHA = 0.7;
in vec2 texcoord;
in vec4 glcolor;
layout(location = 0) out vec4 outColor0;
uniform sampler2D gtexture;

void main() {
  vec4 color = texture(gtexture, texcoord) * glcolor;
  outColor0 = vec4(color.rgb, MINECRAFT_WATER_ALPHA);
}
