/*
 * A plain data holder for one AI action whose public fields default to enabled, empty text, no
 * required argument and not owner-only.
 */
package com.dordevia.abdiksmod.feature.ai;

/**
 * One allow-listed AI action, stored in the config by Gson. The AI names it by
 * {@code description}; {@code command} may hold {@code %args%} for the argument it passes.
 */
public class AiCommand {
    public boolean enabled = true;
    public String description = "";
    public String command = "";
    public boolean requireArgs;
    public boolean ownerOnly;
}
