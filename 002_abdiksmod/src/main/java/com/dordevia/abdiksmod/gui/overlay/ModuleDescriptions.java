/*
 * Holds a fixed table of help sentences for settings rows, filled once when the class is
 * initialised and only read afterwards. The static initializer calls put for every known path,
 * which stores the sentence in a single HashMap; forPath later fetches a sentence when handed the
 * same path string. Keys are whole strings compared exactly, so a row gets its text only if its
 * path is spelled, spaced and capitalised the same as here. A path with no entry yields null
 * rather than an empty string, so any user of forPath has to cope with a row that has no
 * description.
 */
package com.dordevia.abdiksmod.gui.overlay;

import java.util.HashMap;
import java.util.Map;

/**
 * One-line descriptions for module and setting rows, keyed by their
 * "Category/Module/Setting" path.
 */
final class ModuleDescriptions {

    /**
     * The private constructor means the class is used only through its static members; nothing
     * ever creates an instance.
     */
    private ModuleDescriptions() {}

    /**
     * Keys are full paths: the category first, then the module, then optionally one or more
     * setting names, all joined by slashes. Values are the sentence shown for that row. In the
     * shown code the map is written only from the static initializer, during class initialisation.
     */
    private static final Map<String, String> TEXT = new HashMap<>();

    static {
        // ---------------- HUD modules ----------------
        put("HUD/Item Rarity Circle",
                "Draws a coloured circle behind items in your inventory and hotbar, matching the item's rarity.");
        // A module's own row uses a two-part key, and its settings extend that key with a third
        // part, as in "HUD/Boss Bar" and "HUD/Boss Bar/Show Percent".
        put("HUD/Boss Bar",
                "A cleaner boss health readout with the exact HP and percent. Drag it anywhere with the HUD Editor.");
        put("HUD/Boss Bar/Show Percent",
                "Show the boss's health as a percentage. Bosses with only a name over their head never show one.");
        put("HUD/Boss Bar/Color", "The colour of the boss bar text.");
        put("HUD/Boss Bar/Show Raw HP", "Show the boss's health as a number, like 12M / 50M.");
        put("HUD/Boss Bar/Hide Vanilla Bar", "Hide Minecraft's own boss bar at the top of the screen.");
        put("HUD/Boss Bar/Show Unlisted", "Also show bars for bosses that aren't on your boss list.");
        put("HUD/Boss Bar/Death Alerts",
                "Show each boss's death message and play its death sound when it dies. Set them in Edit Boss List.");
        put("HUD/Boss Bar/Edit Boss List",
                "Pick which bosses are shown, and set a message and sound for when each one dies.");
        put("HUD/Player Model HUD",
                "Shows your character on screen as a HUD element.");
        put("HUD/Inventory HUD", "Shows your inventory on screen, so you can see it without opening it.");
        put("HUD/Stall Indicator", "Warns you when your connection to the server freezes up.");

        // Entries are grouped by category only to make the source readable. HashMap keeps no
        // order, so where a put sits inside this block has no effect on lookups.
        put("HUD/AH Tracker", "Watches the Auction House for items you want and tells you when one is listed under your price.");
        put("HUD/AH Tracker/Display Mode", "Show every watched item as its own line, or one compact summary.");
        put("HUD/AH Tracker/Edit AH Watchlist", "Add the items you're watching and the most you'd pay for each.");

        // Text is free-form and may run to several sentences. Nothing here limits its length, so
        // wrapping or cutting it is left to whatever draws it.
        put("HUD/Price Tooltips", "Shows what an item is worth under its tooltip: lowest BIN, average BIN and Bazaar prices. Prices update every few minutes.");
        put("HUD/Price Tooltips/Lowest BIN", "The cheapest Buy It Now for this exact item right now.");
        put("HUD/Price Tooltips/Average BIN", "The item's typical lowest BIN over about the last day - handy for spotting a listing that's overpriced.");
        put("HUD/Price Tooltips/Bazaar", "What it costs to buy instantly on the Bazaar, and what you'd get selling instantly.");

        put("HUD/Bazaar Tracker", "Tells you when a Bazaar item's price hits your target.");
        put("HUD/Bazaar Tracker/Display Mode", "Show every hit as its own line, or one short summary.");
        put("HUD/Bazaar Tracker/Chat Alerts", "Send a chat message with a sound when a target is hit.");

        put("HUD/Bazaar Tracker/Edit Bazaar Watchlist", "Choose items and the buy or sell price you're waiting for.");

        put("HUD/Player Stats", "Draggable Health, Mana, Defense, Speed and more, plus options to hide the vanilla bars.");

        // Rows that open an editor instead of toggling a value, like this one, are keyed the same
        // way as ordinary modules and settings.
        put("HUD/Edit HUD Layout", "Move and resize everything the mod draws on your screen.");

        // ---------------- Render ----------------
        put("Render/Zoom",
                "Hold a key to zoom in. Scroll while zoomed to zoom further or back out. Set the key in this module's Keybind row.");
        // Setting names are matched case-sensitively, so "Zoom Level" would not match a row named
        // "Zoom level".
        put("Render/Zoom/Zoom Level", "How far it zooms in when you first press the key.");
        put("Render/Zoom/Smooth", "Ease in and out instead of snapping straight to the zoom.");
        put("Render/Deployables",
                "Shows the range of placed power orbs, flares, lanterns and Umberellas as a see-through bubble, so you know if you're inside it.");
        put("Render/Deployables/Orbs", "Bubble colour for power orbs.");
        put("Render/Deployables/Flares", "Bubble colour for flares.");
        put("Render/Deployables/Lanterns", "Bubble colour for mining lanterns.");
        put("Render/Deployables/Umberella", "Bubble colour for the Umberella.");
        put("Render/Waypoints",
                "Mark spots in the world with a box and an optional beam. Each waypoint only shows on the island it was made on.");
        put("Render/Waypoints/Through Walls", "See waypoints through blocks.");
        put("Render/Waypoints/Beam to Sky", "Draw a beam from each waypoint up into the sky.");
        put("Render/Waypoints/Show Names", "Show each waypoint's name above it.");
        put("Render/Waypoints/Temp from Chat", "When someone posts coordinates in chat, drop a temporary marker there.");
        put("Render/Waypoints/Temp Duration", "How long a marker from chat stays before it disappears.");
        put("Render/Waypoints/Edit Waypoints", "Add, rename, recolour and delete your waypoints.");
        put("Render/Fullbright", "Everything is fully lit, even in caves and at night.");
        put("Render/Custom Cape", "Wear a cape. Only you can see it.");
        put("Render/Custom Cape/Cape", "Choose which cape to wear. Put your own PNG files in the capes folder to add more.");
        put("Render/Custom Cape/Open Capes Folder", "Opens the folder for your own capes. Drop a PNG in it (a normal 64x32 cape layout) and pick it with Cape.");
        put("Render/Item Animations", "Change where your held item sits and how it swings.");
        put("Render/Item Animations/Edit Animations", "Set your held item's position, rotation, size and swing.");
        put("Render/Post-Process Glow", "A colour glow effect over your whole screen.");
        put("Render/Post-Process Glow/Shader", "Pick one of the glow colour presets.");
        put("Render/Post-Process Glow/Live Color", "Pick any colour for the glow yourself.");
        put("Render/Post-Process Glow/Screen Shader", "Turn the screen glow effect on or off.");
        put("Render/Player Outline", "A glowing outline around your own character.");
        put("Render/Player Outline/Outline Color", "The outline's colour.");
        put("Render/Player Outline/Other Players", "Outline other players too. Never shown through walls.");
        put("Render/Custom Skybox", "Change the sky, fog, sun and moon colours.");
        put("Render/Custom Skybox/Sky Color", "The colour of the sky and fog.");
        put("Render/Custom Skybox/Sun", "Replace the sun with a coloured one.");
        put("Render/Custom Skybox/Sun Color", "The sun's colour.");
        put("Render/Custom Skybox/Sun Intensity", "How bright the sun glows.");
        put("Render/Custom Skybox/Moon", "Replace the moon with a coloured one.");
        put("Render/Custom Skybox/Moon Color", "The moon's colour.");
        put("Render/Custom Skybox/Moon Intensity", "How bright the moon glows.");
        // A module needs no setting entries. "Render/Block Editor" has only its own two-part key,
        // so any setting row under it gets null from forPath.
        put("Render/Block Editor",
                "Recolour blocks or make them look like other blocks, including water and lava. Only you see it.");
        put("Render/Shape Spin", "A spinning 3D shape in your off-hand.");
        put("Render/Shape Spin/Edit Shape Spin", "Pick the shape, its size, speed and colour.");
        put("Render/Custom Mesh Projects",
                "Attach your own 3D model from Blender to your character. Only you see it.");

        // ---------------- Chat ----------------
        put("Chat/Twitch Chat",
                "Shows your Twitch chat, alerts and viewer count in game.");
        // Keys may contain spaces, ampersands and hyphens. They are never split or normalised,
        // only compared whole.
        put("Chat/Twitch Chat/Moderation Commands", "Lets you time out and ban Twitch chatters from in game.");
        put("Chat/Twitch Chat/Alert URL Saved", "Whether an alert link is saved for this account.");
        put("Chat/Twitch Chat/Account Settings", "Log in to Twitch and pick your channel.");
        put("Chat/Colour My Messages", "Colour the messages you send so they're easy to spot.");
        put("Chat/Colour My Messages/Colour", "The colour for your messages.");

        // A blank line between groups is only layout in the source; entries on either side of it
        // go into the same map.
        put("Chat/Ding on DM", "Plays a sound when someone sends you a private message.");
        put("Chat/Stack Duplicates", "Repeated chat lines become one line with a counter, like [3x].");
        put("Chat/DM Filter", "Choose who can send you mod DMs.");
        put("Chat/AI Chat Responder", "Chat with an AI using your own Gemini or ChatGPT key.");
        put("Chat/AI Chat Responder/Only Me", "The AI only answers your own messages, so nobody else can make your account reply.");
        put("Chat/AI Chat Responder/Read DMs", "Let the AI read and answer your mod DMs and group chats.");
        put("Chat/AI Chat Responder/Send Back", "On: DM answers go to whoever asked. Off: they go to your current chat.");
        put("Chat/AI Chat Responder/Unsafe", "Let the AI run commands you've set up for it. Use at your own risk.");
        put("Chat/AI Chat Responder/Edit AI Commands", "Set up the commands the AI is allowed to run.");
        put("Chat/AI Chat Responder/Memory", "How many recent messages the AI remembers for follow-up questions.");
        put("Chat/AI Chat Responder/Saved Chats", "Save a conversation and load it again later.");
        put("Chat/AI Chat Responder/Forget Conversation", "Clear what the AI remembers right now.");
        put("Chat/AI Chat Responder/Edit AI Settings", "Your API key, the AI's trigger word and other settings.");

        // ---------------- Dungeons & Kuudra ----------------
        put("Dungeons & Kuudra/Party Finder", "Marks Party Finder listings that have someone you've ignored in them.");
        // Setting keys begin with the module's exact key, here "Dungeons & Kuudra/Party Finder".
        // Renaming a module therefore means renaming every key that starts with it, or those rows
        // lose their text.
        put("Dungeons & Kuudra/Party Finder/Highlight", "Put a purple circle on those listings.");
        // "Auto Leave/Kick" is a single setting name that itself contains a slash. That gives this
        // key four slash-separated parts even though the setting is only one level below the
        // module, so splitting keys on "/" would misread it. Lookups use the whole string and
        // avoid this.
        put("Dungeons & Kuudra/Party Finder/Auto Leave/Kick", "If an ignored player joins your party, kick them (or leave, if you're not the leader).");
        put("Dungeons & Kuudra/Party Finder/Manage Ignore List", "See and edit your ignore list.");
        put("Dungeons & Kuudra/Party Finder/Party Requirements", "Checks the gear and runs of everyone who joins your party, and tells you what they're missing.");
        // Settings can nest: "Presets" sits under the "Party Requirements" setting, giving a
        // four-part key. The three-part prefix "Dungeons & Kuudra/Party Finder/Party Requirements"
        // has its own entry just above.
        put("Dungeons & Kuudra/Party Finder/Party Requirements/Presets", "Set what people need for each floor or Kuudra tier.");
        put("Dungeons & Kuudra/Death Counter", "Counts deaths in your dungeon run and shows who died.");
        put("Dungeons & Kuudra/Zone Alerts", "Boxes you draw in the world that show a message when you walk in or out.");
        put("Dungeons & Kuudra/Zone Alerts/Sound Alert", "Play a sound when you enter or leave a zone.");
        put("Dungeons & Kuudra/Zone Alerts/Show Outline", "Draw the outline of the zone you're in.");
        put("Dungeons & Kuudra/Zone Alerts/Always Show All", "Draw every zone's outline, not just the one you're in.");
        put("Dungeons & Kuudra/Zone Alerts/Edit Zones", "Make zones and set their enter and leave messages.");
        put("Dungeons & Kuudra/Drop Tracker", "Alerts you when an item on your watchlist drops near you in a dungeon.");
        put("Dungeons & Kuudra/Drop Tracker/Edit Watchlist", "Choose which drops to watch for.");
        put("Dungeons & Kuudra/Dungeon Map",
                "A map of the dungeon as your party explores it, with room names, secrets and everyone's position.");
        put("Dungeons & Kuudra/Dungeon Map/Score", "Show your live score, secrets, crypts and deaths under the map.");
        put("Dungeons & Kuudra/Dungeon Map/Hide In Boss", "Hide the map once the boss fight starts.");
        put("Dungeons & Kuudra/Dungeon Map/Force Paul", "Always count Paul's +10 score bonus. Only needed if the mayor can't be checked.");
        put("Dungeons & Kuudra/Dungeon Map/Announce Bonus", "Tell your party in chat when you kill the Mimic, a Prince or a Bat, so their score counters count it too.");
        // "270 Alert" and "300 Alert" begin with digits but are ordinary string keys; nothing
        // parses them as numbers.
        put("Dungeons & Kuudra/Dungeon Map/270 Alert", "Tell your party and show a title with a sound when the score reaches 270.");
        put("Dungeons & Kuudra/Dungeon Map/300 Alert", "Tell your party and show a title with a sound when the score reaches 300.");

        put("Dungeons & Kuudra/Wheel Leap", "F7/M7: tells you who Necron grabbed, so you know who to leap to.");
        put("Dungeons & Kuudra/Wheel Leap/Height", "How high the leap zone reaches.");
        put("Dungeons & Kuudra/Wheel Leap/Show Zones", "Draw the leap circle.");
        put("Dungeons & Kuudra/Wheel Leap/Stand Pos", "A glowing marker on the pre-mid block, visible through walls.");
        put("Dungeons & Kuudra/Wheel Leap/Stand Colour", "The marker's colour.");
        put("Dungeons & Kuudra/Wheel Leap/Say Class", "Say the player's class instead of their name.");
        put("Dungeons & Kuudra/Wheel Leap/Party Msg", "Tell your party who to leap to.");

        put("Dungeons & Kuudra/Relics", "M7: stops you dropping a relic in the wrong cauldron.");
        put("Dungeons & Kuudra/Relics/Block Wrong", "Block the click when it's the wrong cauldron.");

        put("Dungeons & Kuudra/Simon Says", "F7/M7 device: shows the button order and blocks wrong clicks.");
        put("Dungeons & Kuudra/Simon Says/Block Wrong Clicks", "Clicks on the wrong button don't go through.");
        put("Dungeons & Kuudra/Simon Says/Block Start", "Stops you restarting the device by accident halfway through.");
        put("Dungeons & Kuudra/Simon Says/Show Order", "Box the buttons in the order you need to press them.");
        put("Dungeons & Kuudra/Simon Says/Next", "Colour of the next button.");
        put("Dungeons & Kuudra/Simon Says/Second", "Colour of the button after that.");
        put("Dungeons & Kuudra/Simon Says/Rest", "Colour of the remaining buttons.");
        put("Dungeons & Kuudra/Simon Says/Bypass", "Hold this key to click through the guard.");

        // ---------------- Slayer & Events ----------------
        put("Slayer & Events/Egg Sacs", "Tarantula slayer: highlights the egg sacs through walls and shows how many hits each has left.");
        // Slayer & Events has only the Egg Sacs module here, and its settings use three-part keys
        // like those in the other categories.
        put("Slayer & Events/Egg Sacs/Through Walls", "See the sacs through blocks.");
        put("Slayer & Events/Egg Sacs/Guess Box", "Show where the next sacs will probably land.");
        put("Slayer & Events/Egg Sacs/Others' Bosses", "Also highlight sacs from other players' bosses.");
        put("Slayer & Events/Egg Sacs/Hits Left", "Show each sac's hits left in big text.");
        put("Slayer & Events/Egg Sacs/Guess Height", "How high above the boss the guess box sits.");
        put("Slayer & Events/Egg Sacs/Guess Radius", "How wide the guess box is.");
        put("Slayer & Events/Egg Sacs/Colour", "The highlight colour.");

        // ---------------- Utils ----------------
        put("Utils/Auto Updater", "Checks for new versions and asks you before installing one.");
        put("Utils/Auto Sprint", "Keeps you sprinting without holding the sprint key.");
        put("Utils/Sign Math", "Type a sum into a sign, like 3*64, 1.5m or 2k+500, and the answer is what gets sent. Great for Bazaar and Auction House amounts.");
        put("Utils/Badpixel", "Controls what your client tells servers about itself.");
        put("Utils/Badpixel/Launch Env", "Choose which launcher your client says it is when you join.");
        // Like Presets, "Env" and "Custom Name" nest one level under the Launch Env setting. Both
        // the three-part Launch Env key and these four-part keys must exist for each of those rows
        // to show text.
        put("Utils/Badpixel/Launch Env/Env", "Vanilla, Fabric, Forge or a name you type.");
        put("Utils/Badpixel/Launch Env/Custom Name", "The name sent when Env is set to Custom.");
        put("Utils/Badpixel/Hide Mods", "Stops servers reading your mod list through signs and anvils.");
        put("Utils/Badpixel/Hide Mods/Hide Channels", "Also hide your mods' plugin channels. Some other mods may stop working while this is on.");
        put("Utils/Mod-User Marker", "Shows a marker next to other players using this mod.");
        put("Utils/Mod-User Marker/Marker Colour", "The colour of your marker, as others see it.");
        put("Utils/Player Size", "Change your character's size. Other mod users see it too.");
        put("Utils/Player Size/Edit Player Size", "Set your width, height and depth.");
        put("Utils/Key Command Binds", "Run a command with a key press.");
        put("Utils/Key Command Binds/Edit Key Binds", "Choose keys and the commands they run.");

        put("Utils/Command Shortcuts", "Type a short word in chat and it becomes a full command, like /ph for /party leave.");
        put("Utils/Command Shortcuts/Edit Shortcuts", "Add and edit your shortcuts.");
        put("Utils/No Mouse Reset", "Stops your cursor jumping to the middle of the screen when one menu opens right after another.");
        // Module names need not be ASCII. Java strings are Unicode, so this key matches only a
        // path built from the identical characters.
        put("Utils/中文模块", "A just-for-fun welcome message in Chinese (\"welcome back\" with your name) at the top of the screen.");
        put("Utils/中文时钟", "A just-for-fun clock in Chinese on your screen, showing your computer's time.");
        // A setting key for a non-ASCII module repeats the module name exactly, then adds the
        // setting name after a slash.
        put("Utils/中文时钟/Display Mode", "Full Chinese writes the hours and minutes out in Chinese numbers; Half keeps normal digits.");
        // This setting belongs to No Mouse Reset, whose entries appear further up. Because map
        // order is irrelevant, a setting may be added anywhere in the block and still be found.
        put("Utils/No Mouse Reset/Window", "How quickly the next menu has to open to keep the cursor in place.");
    }

    /**
     * Returns the stored sentence for an exact path, or null when that path was never put. It does
     * no trimming, case folding or fallback to a parent path, so a setting without its own entry
     * does not inherit its module's text. For example, forPath("HUD/Boss Bar/Color") gives the
     * colour sentence, while forPath("HUD/Boss Bar/colour") gives null.
     */
    static String forPath(String path) {
        return TEXT.get(path);
    }

    /**
     * In the shown code only the static initializer calls this, so the table does not grow after
     * class initialisation. HashMap accepts a null path or a null text, so neither is rejected
     * here.
     */
    private static void put(String path, String text) {
        // The value returned by HashMap.put is ignored, so a duplicate path silently replaces the
        // earlier sentence, and the last call in the static block wins.
        TEXT.put(path, text);
    }
}
