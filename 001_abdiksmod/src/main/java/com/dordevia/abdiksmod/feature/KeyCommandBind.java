/*
 * Gson data entry; a new bind is enabled, has the key name NONE and an empty, mutable command
 * list.
 */
package com.dordevia.abdiksmod.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * One key command bind, stored in the config by Gson: pressing the key sends each command.
 * {@code keyName} is a {@link com.dordevia.abdiksmod.command.KeyNames} name.
 */
public class KeyCommandBind {
    public boolean enabled = true;
    public String keyName = "NONE";
    public List<String> commands = new ArrayList<>();
}
