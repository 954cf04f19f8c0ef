#version 330

// Screen glow: bright parts of the frame bloom in the glow colour and the edges of geometry
// (steps in depth) light up. GlowColor.a and GlowStrength scale the effect.

uniform sampler2D InSampler;
uniform sampler2D DepthSampler;

layout(std140) uniform AbdiksGlowConfig {
    vec4 GlowColor;
    float GlowStrength;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / vec2(textureSize(InSampler, 0));
    vec3 scene = texture(InSampler, texCoord).rgb;
    float depth = texture(DepthSampler, texCoord).r;
    float bloom = 0.0;
    float edge = 0.0;
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            vec2 at = texCoord + vec2(x, y) * texel * 2.0;
            vec3 c = texture(InSampler, at).rgb;
            bloom += max(max(c.r, c.g), c.b);
            edge = max(edge, abs(texture(DepthSampler, at).r - depth));
        }
    }
    float glow = clamp(bloom / 25.0 * 0.35 + smoothstep(0.0005, 0.005, edge) * 0.5, 0.0, 1.0) * GlowStrength * GlowColor.a;
    fragColor = vec4(mix(scene, scene + GlowColor.rgb * 0.6, glow), 1.0);
}
