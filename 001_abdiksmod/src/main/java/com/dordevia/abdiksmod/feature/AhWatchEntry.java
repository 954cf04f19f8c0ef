/*
 * Plain data holder that Gson fills in; a new entry is enabled, has an empty query and a maximum
 * price of 0.
 */
package com.dordevia.abdiksmod.feature;

/**
 * One AH Tracker watch entry, stored in the config by Gson: an item query and the highest price
 * you would pay. {@code includeEqual} means "at or under" instead of strictly under.
 */
public class AhWatchEntry {
    public boolean enabled = true;
    public String query = "";
    public long maxPrice;
    public boolean includeEqual;
}
