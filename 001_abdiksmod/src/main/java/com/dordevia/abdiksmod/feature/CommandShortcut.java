/*
 * Gson data entry whose defaults are enabled, with empty trigger and command strings.
 */
package com.dordevia.abdiksmod.feature;

/**
 * One command shortcut, stored in the config by Gson: typing {@code /trigger args} sends
 * {@code /command args} instead.
 */
public class CommandShortcut {
    public boolean enabled = true;
    public String trigger = "";
    public String command = "";
}
