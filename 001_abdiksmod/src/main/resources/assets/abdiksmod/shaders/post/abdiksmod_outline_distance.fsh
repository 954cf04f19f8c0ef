#version 330

// Outline in the glow colour where depth steps (the silhouettes of blocks and entities); the line
// is thicker near the camera and thinner far away.

uniform sampler2D InSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform AbdiksGlowConfig {
    vec4 GlowColor;
    float GlowStrength;
};

in vec2 texCoord;

out vec4 fragColor;

const float NEAR = 0.05;
const float FAR = 1000.0;

void main() {
    vec2 texel = 1.0 / vec2(textureSize(InSampler, 0));
    vec3 scene = texture(InSampler, texCoord).rgb;
    float depth = texture(DepthSampler, texCoord).r;
    float dist = (2.0 * NEAR * FAR) / (FAR + NEAR - (depth * 2.0 - 1.0) * (FAR - NEAR));
    float radius = mix(3.0, 1.0, clamp(dist / 64.0, 0.0, 1.0));
    float edge = 0.0;
    for (int i = 0; i < 8; i++) {
        float angle = float(i) * 0.7853982;
        edge = max(edge, abs(texture(DepthSampler, texCoord + vec2(cos(angle), sin(angle)) * radius * texel).r - depth));
    }
    float outline = smoothstep(0.0005, 0.003, edge) * GlowStrength * GlowColor.a;
    fragColor = vec4(mix(scene, GlowColor.rgb, outline * 0.8), 1.0);
}
