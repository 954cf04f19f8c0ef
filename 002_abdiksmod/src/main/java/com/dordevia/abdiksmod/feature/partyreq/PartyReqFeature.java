/*
 * Decides whether each party member meets the active requirement preset and reacts to the result.
 * reportParty and checkPartyMember first check config flags, accepted terms and the user's own
 * name. A member with a cached verdict gets that verdict again; otherwise a profile lookup runs,
 * and its result comes back on the client thread in onResult. evaluate turns the gear summary into
 * readable shortfall lines, and announceVerdict prints them and runs act at most once per player
 * to warn, leave or kick. The shared static sets are keyed by lowercase name and cleared per
 * party, and also whenever the preset's requirement stamp changes.
 */
package com.dordevia.abdiksmod.feature.partyreq;

import com.dordevia.abdiksmod.accessor.AbmChat;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.PartyIgnoreGuardFeature;
import com.dordevia.abdiksmod.feature.chat.ChatEula;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Checks party members against the active {@link PartyReqPreset}, reports the
 * verdict locally and applies the preset's action to players who fail.
 */
public final class PartyReqFeature {
    private PartyReqFeature() {}

    /**
     * Lowercase names that act already ran for, so one failing player triggers at most one warn,
     * leave or kick until the caches are cleared.
     */
    private static final Set<String> acted = ConcurrentHashMap.newKeySet();
    /**
     * Cached shortfall lists per lowercase name, valid only for the preset whose stamp is in
     * presetStamp; an empty list means the player passed.
     */
    private static final Map<String, List<String>> verdicts = new ConcurrentHashMap<>();
    /**
     * Lowercase names whose verdict has been printed; reportParty uses it to skip members it has
     * already reported.
     */
    private static final Set<String> announced = ConcurrentHashMap.newKeySet();
    /**
     * Lowercase names whose cached verdict came from an off inventory API rather than from
     * evaluate, so repeats of it are printed with the API-off wording.
     */
    private static final Set<String> apiOffNames = ConcurrentHashMap.newKeySet();
    /**
     * Stamp of the preset the caches were built against; a different stamp in checkPartyMember
     * wipes all four caches first.
     */
    private static volatile String presetStamp = "";
    /**
     * Set by a LEAVE action so the leave command goes out once even if several members fail;
     * cleared only here.
     */
    private static volatile boolean leftParty = false;
    private static volatile boolean sharedKeyNagShown = false;
    /** Clear per-party policy history. The local-chat notices are deliberately kept. */
    public static void resetPartyState() {
        // The caches are keyed by name only, so leaving them would carry one party's verdicts and
        // actions into the next.
        acted.clear();
        verdicts.clear();
        apiOffNames.clear();
        announced.clear();
        leftParty = false;
    }

    /** Checks every listed party member that has not been announced yet. */
    public static void reportParty(List<String> names) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.partyIgnoreGuardEnabled) return;
        if (!cfg.partyReqEnabled) return;
        PartyReqPreset preset = activePreset(cfg);
        if (preset == null || !preset.enabled) return;

        // Skip members that were already announced.
        for (String name : names) {
            // Names are lowercased with Locale.ROOT to match the keys announceVerdict stores, so
            // "Steve" and "steve" count as one member.
            if (name == null || name.isBlank() || announced.contains(name.toLowerCase(Locale.ROOT))) continue;
            checkPartyMember(name);
        }
    }

    /**
     * Not reset with the party state, so the terms notice shows once while the class is loaded,
     * however many checks are refused.
     */
    private static boolean termsNoticeShown = false;

    /** Looks up a party member and announces the verdict against the active preset. */
    public static void checkPartyMember(String playerName) {
        AbdiksConfig cfg = AbdiksConfig.get();
        if (!cfg.partyIgnoreGuardEnabled) return;
        if (!cfg.partyReqEnabled) return;
        PartyReqPreset preset = activePreset(cfg);
        if (preset == null || !preset.enabled) return;
        if (playerName == null || playerName.isBlank()) return;

        // Without accepted terms the external API is never contacted.
        if (!ChatEula.isAccepted()) {
            if (!termsNoticeShown) {
                termsNoticeShown = true;
                local("§e" + ChatEula.requiredNoticeText());
            }
            return;
        }

        String key = playerName.toLowerCase(Locale.ROOT);
        // Never police the user themselves.
        String selfName = LocalIdentity.name();
        // The self check comes before the stamp comparison, so checking the user's own name never
        // clears the caches.
        if (selfName != null && selfName.equalsIgnoreCase(playerName)) return;
        // The stamp covers only requirement fields, so changing the action or announce flags keeps
        // cached verdicts and the record of who was acted on.
        String stamp = stampOf(preset);
        if (!stamp.equals(presetStamp)) {
            // Requirements changed — cached verdicts were measured against the old rules.
            presetStamp = stamp;
            verdicts.clear();
            apiOffNames.clear();
            acted.clear();
            announced.clear();
        }

        // Already checked for the current preset: repeat the verdict without acting again.
        List<String> known = verdicts.get(key);
        if (known != null) {
            // Passing mayAct false means a repeated check only prints; the original action, if
            // any, was already taken when the verdict was first cached.
            announceVerdict(preset, playerName, known, apiOffNames.contains(key), /* mayAct */ false);
            return;
        }

        // The lookup completes asynchronously; Minecraft.execute moves onResult onto the client
        // thread before it touches chat or sends commands. The preset captured here is the one
        // used, even if the user switches presets meanwhile.
        ProfileClient.lookup(playerName, result ->
                Minecraft.getInstance().execute(() -> onResult(preset, result)));
    }

    /**
     * Returns the first preset whose name equals the configured active name ignoring case. It
     * returns null when either feature flag is off, the list is empty, or no name matches, and
     * also when the active name is null, since equalsIgnoreCase(null) is false.
     */
    public static PartyReqPreset activePreset(AbdiksConfig cfg) {
        if (!cfg.partyIgnoreGuardEnabled || !cfg.partyReqEnabled) return null;
        if (cfg.partyReqPresets.isEmpty()) return null;
        for (PartyReqPreset preset : cfg.partyReqPresets) {
            if (preset != null && preset.name != null
                    && preset.name.equalsIgnoreCase(cfg.partyReqActivePreset)) {
                return preset;
            }
        }
        return null;
    }

    private static void onResult(PartyReqPreset preset, ProfileClient.Result result) {
        // The shared-key notice is handled before the ok check, so it can appear even when the
        // lookup then fails.
        if (result.usedSharedKey()) noteSharedKeyUse();
        if (!result.ok()) {
            local("§eCould not check " + result.playerName() + ": " + result.errorMessage());
            // The user needs a key of their own; tell them once, not every time.
            String reason = result.errorMessage() == null ? "" : result.errorMessage();
            // The hint depends on this exact substring of the error text, so changing the lookup's
            // error wording silently stops it.
            if (reason.contains("your own Hypixel API key")) noteOwnKeyRequired();
            return;
        }
        ProfileClient.GearSummary summary = result.summary();
        String key = result.playerName().toLowerCase(Locale.ROOT);
        // An off API is cached as a one-line shortfall. announceVerdict then reports it as a
        // failure only when the preset's kickOnApiOff is set, and otherwise just prints a notice.
        if (summary.apiOff) {
            apiOffNames.add(key);
            verdicts.put(key, List.of("inventory API is off"));
            announceVerdict(preset, result.playerName(), verdicts.get(key), true, true);
            return;
        }
        List<String> missing = evaluate(preset, summary);
        // Stored as an unmodifiable copy, and only while the cache is built against this preset.
        if (stampOf(preset).equals(presetStamp)) verdicts.put(key, List.copyOf(missing));
        announceVerdict(preset, result.playerName(), missing, false, true);
    }

    /**
     * Lists every requirement the player misses, with item shortfalls grouped
     * by kind. An empty list means the player meets the preset.
     */
    public static List<String> evaluate(PartyReqPreset preset, ProfileClient.GearSummary summary) {
        // Item shortfalls are gathered into four buckets first, so each kind becomes one combined
        // line instead of one line per requirement.
        List<String> missing = new ArrayList<>();
        List<String> dontHave = new ArrayList<>();
        List<String> needStars = new ArrayList<>();
        List<String> needEnchant = new ArrayList<>();
        List<String> needReforge = new ArrayList<>();

        // Requirements are checked independently, and any matching item may satisfy each one, so
        // one item can cover several requirements.
        for (PartyReqPreset.ItemReq req : preset.itemReqs) {
            if (req == null || req.itemNames == null) continue;
            switch (shortfallOf(req, summary)) {
                case NO_SUCH_ITEM -> dontHave.add(namesOf(req));
                case STARS -> needStars.add(starsWanted(req) + " (" + namesOf(req) + ")");
                case ENCHANT -> needEnchant.add(enchantsWanted(req) + " (" + namesOf(req) + ")");
                case REFORGE -> needReforge.add(reforgesWanted(req) + " (" + namesOf(req) + ")");
                case NONE -> { }
            }
        }
        if (!dontHave.isEmpty()) {
            missing.add("Item: " + String.join(", ", dontHave));
        }
        if (!needStars.isEmpty()) {
            missing.add("Missing stars: " + String.join(", ", needStars));
        }
        if (!needEnchant.isEmpty()) {
            missing.add("Missing enchant: " + String.join(", ", needEnchant));
        }
        if (!needReforge.isEmpty()) {
            missing.add("Wrong reforge: " + String.join(", ", needReforge));
        }

        // Each numeric threshold is skipped at 0. For example, minSelectedCompletions 50 with 32
        // runs on the selected floor adds "Floor 7 runs 32/50", using the preset's target label.
        if (preset.minSelectedCompletions > 0) {
            int have = selectedCompletions(preset, summary);
            if (have < preset.minSelectedCompletions) {
                missing.add(preset.targetLabel() + " runs " + have + "/" + preset.minSelectedCompletions);
            }
        }
        if (preset.minTotalCompletions > 0 && summary.totalCompletions < preset.minTotalCompletions) {
            missing.add("Dungeon runs " + summary.totalCompletions + "/" + preset.minTotalCompletions);
        }
        if (preset.minTotalKuudraCompletions > 0) {
            // Sums the per-tier counters looked up by each tier's apiName; a tier missing from the
            // map adds nothing, so no Kuudra data counts as 0 runs.
            int have = 0;
            for (PartyReqPreset.KuudraTier tier : PartyReqPreset.KuudraTier.values()) {
                Integer count = summary.kuudraCompletions.get(tier.apiName);
                if (count != null) have += count;
            }
            if (have < preset.minTotalKuudraCompletions) {
                missing.add("Kuudra runs " + have + "/" + preset.minTotalKuudraCompletions);
            }
        }
        if (preset.minCataLevel > 0 && summary.cataLevel < preset.minCataLevel) {
            missing.add("Cata level " + summary.cataLevel + "/" + preset.minCataLevel);
        }
        if (preset.minClassLevel > 0) {
            // Only the best class counts. With levels {30, 42, 18} and a minimum of 40, best is 42
            // and the requirement passes.
            int best = 0;
            for (Integer level : summary.classLevels.values()) if (level != null) best = Math.max(best, level);
            if (best < preset.minClassLevel) {
                missing.add("Class level " + best + "/" + preset.minClassLevel);
            }
        }
        return missing;
    }

    private static int selectedCompletions(PartyReqPreset preset, ProfileClient.GearSummary summary) {
        // KUUDRA mode reads the tier counter by apiName, and every other mode reads the floor
        // counter by completionKey; an absent key counts as 0 completions.
        Map<String, Integer> source = preset.mode == PartyReqPreset.Mode.KUUDRA
                ? summary.kuudraCompletions : summary.completions;
        String key = preset.mode == PartyReqPreset.Mode.KUUDRA
                ? preset.kuudraTier.apiName : preset.floor.completionKey;
        Integer value = source.get(key);
        return value == null ? 0 : value;
    }

    /**
     * Declaration order matters: shortfallOf treats a higher ordinal as closer to passing, so
     * REFORGE (stars and enchant fine) beats ENCHANT, which beats STARS.
     */
    private enum Shortfall { NONE, NO_SUCH_ITEM, STARS, ENCHANT, REFORGE }

    /**
     * The shortfall of the matching item that comes closest to meeting the
     * requirement, or NO_SUCH_ITEM when no item matches by name.
     */
    private static Shortfall shortfallOf(PartyReqPreset.ItemReq req, ProfileClient.GearSummary summary) {
        // Starts at NO_SUCH_ITEM so that a name match with any shortfall replaces it. For example,
        // item A lacks stars (STARS) and item B has only the wrong reforge (REFORGE), so REFORGE
        // is reported because ordinal 4 beats 2.
        Shortfall best = Shortfall.NO_SUCH_ITEM;
        for (ProfileClient.GearItem item : summary.items) {
            if (!nameMatches(req, item)) continue;
            boolean starsOk = starLevel(item) >= req.minStars && item.masterStars >= req.minMasterStars;
            boolean reforgeOk = reforgeMatches(req, item);
            boolean enchantOk = ultimateMatches(req, item);
            // Returns as soon as one matching item passes every check; later items are not
            // examined.
            if (starsOk && reforgeOk && enchantOk) return Shortfall.NONE;
            // Only the first failing check per item is reported, in the order stars, enchant,
            // reforge.
            Shortfall thisOne = !starsOk ? Shortfall.STARS
                    : !enchantOk ? Shortfall.ENCHANT : Shortfall.REFORGE;
            if (best == Shortfall.NO_SUCH_ITEM || thisOne.ordinal() > best.ordinal()) best = thisOne;
        }
        return best;
    }

    private static String namesOf(PartyReqPreset.ItemReq req) {
        // An empty name list matches every item (see nameMatches), so it is shown as "any item".
        return req.itemNames.isEmpty() ? "any item" : String.join(", ", req.itemNames);
    }

    /** The higher of the upgrade level and the summed star counts. */
    private static int starLevel(ProfileClient.GearItem item) {
        // Example: upgrade 5, stars 5, masterStars 2 gives max(5, 7) = 7, so either way of
        // counting can satisfy minStars.
        return Math.max(item.upgrade, item.stars + item.masterStars);
    }

    private static String starsWanted(PartyReqPreset.ItemReq req) {
        StringBuilder sb = new StringBuilder();
        // Example: minStars 5 and minMasterStars 2 give five ✪ followed by the two-master-star
        // symbol; with both at 0 the generic word "stars" is used.
        if (req.minStars > 0) sb.append("✪".repeat(req.minStars));
        if (req.minMasterStars > 0) sb.append(PartyReqPreset.masterStarText(req.minMasterStars));
        return sb.length() == 0 ? "stars" : sb.toString();
    }

    private static String enchantsWanted(PartyReqPreset.ItemReq req) {
        List<String> parts = new ArrayList<>();
        for (String raw : req.ultimates) {
            if (raw == null || raw.isBlank()) continue;
            String pretty = titleCase(raw);
            // Example: "ultimate_wise" with minUltimateLevel 5 becomes "Ultimate Wise V"; a level
            // of 0 leaves out the numeral.
            parts.add(req.minUltimateLevel > 0 ? pretty + " " + roman(req.minUltimateLevel) : pretty);
        }
        return parts.isEmpty() ? "an ultimate enchant" : String.join(" / ", parts);
    }

    private static String reforgesWanted(PartyReqPreset.ItemReq req) {
        List<String> parts = new ArrayList<>();
        for (String raw : req.reforges) if (raw != null && !raw.isBlank()) parts.add(titleCase(raw));
        return parts.isEmpty() ? "a reforge" : String.join(" / ", parts);
    }

    private static String titleCase(String raw) {
        // Underscores become spaces before trimming, and each character after a space is
        // uppercased, so "soul_eater" gives "Soul Eater".
        String cleaned = raw.replace('_', ' ').trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(cleaned.length());
        boolean startOfWord = true;
        for (char c : cleaned.toCharArray()) {
            sb.append(startOfWord ? Character.toUpperCase(c) : c);
            startOfWord = c == ' ';
        }
        return sb.toString();
    }

    private static String roman(int level) {
        // The level is clamped to 1..10 first, so 0 prints "I" and 12 prints "X".
        return switch (Math.max(1, Math.min(level, 10))) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            default -> "X";
        };
    }

    private static boolean satisfies(PartyReqPreset.ItemReq req, ProfileClient.GearSummary summary) {
        for (ProfileClient.GearItem item : summary.items) if (matches(req, item)) return true;
        return false;
    }

    private static boolean matches(PartyReqPreset.ItemReq req, ProfileClient.GearItem item) {
        return nameMatches(req, item)
                && starLevel(item) >= req.minStars
                && item.masterStars >= req.minMasterStars
                && reforgeMatches(req, item)
                && ultimateMatches(req, item);
    }

    private static boolean nameMatches(PartyReqPreset.ItemReq req, ProfileClient.GearItem item) {
        // No names listed means any item qualifies.
        if (req.itemNames.isEmpty()) return true;
        // Both the display name and the item id are normalised with ItemAliases.loose, and every
        // alias of each typed name is tried. A match is containment in the name or containment in
        // the id.
        String haystack = ItemAliases.loose(item.name);
        String id = ItemAliases.loose(item.id);
        for (String typed : req.itemNames) {
            if (typed == null || typed.isBlank()) continue;
            for (String wanted : ItemAliases.expand(typed)) {
                String needle = ItemAliases.loose(wanted);
                // Skipping empty needles matters, because an empty string is contained in every
                // name and would match any item.
                if (needle.isEmpty()) continue;
                if (haystack.contains(needle) || id.equals(needle) || id.contains(needle)) return true;
            }
        }
        return false;
    }

    private static boolean reforgeMatches(PartyReqPreset.ItemReq req, ProfileClient.GearItem item) {
        // An empty reforge list accepts any reforge; otherwise the item's reforge must equal one
        // entry ignoring case, and a null item reforge never matches.
        if (req.reforges.isEmpty()) return true;
        for (String reforge : req.reforges) {
            if (reforge != null && reforge.equalsIgnoreCase(item.reforge)) return true;
        }
        return false;
    }

    private static boolean ultimateMatches(PartyReqPreset.ItemReq req, ProfileClient.GearItem item) {
        if (req.ultimates.isEmpty()) return true;
        for (String wanted : req.ultimates) {
            if (wanted == null || wanted.isBlank()) continue;
            // Both wanted and owned names go through enchantKey, so different spellings of one
            // enchant compare equal.
            String key = ItemAliases.enchantKey(wanted);
            if (key.isEmpty()) continue;
            for (var owned : item.ultimates.entrySet()) {
                if (!ItemAliases.enchantKey(owned.getKey()).equals(key)) continue;
                Integer level = owned.getValue();
                // Math.max(1, ...) turns a minimum of 0 into "any level of at least 1", so an
                // owned entry with level 0 or null never counts.
                if (level != null && level >= Math.max(1, req.minUltimateLevel)) return true;
            }
        }
        return false;
    }

    private static void announceVerdict(PartyReqPreset preset, String playerName,
                                        List<String> missing, boolean apiOff, boolean mayAct) {
        String key = playerName.toLowerCase(Locale.ROOT);
        // The name is marked announced before any branch returns, so API-off and passing players
        // are skipped by later reportParty calls too.
        announced.add(key);

        // Without kickOnApiOff, an off API is only reported here and never reaches act, even
        // though its cached list is not empty.
        if (apiOff && !preset.kickOnApiOff) {
            local("§e" + playerName + " has their inventory API turned off, so their gear can't be checked.");
            return;
        }
        if (missing.isEmpty()) {
            local("§a" + playerName + " meets " + preset.name + ".");
            return;
        }
        // Acting does not depend on announceLocal; a silent preset still warns, leaves or kicks.
        if (preset.announceLocal) {
            local("§c" + playerName + " fails " + preset.name + ": §f" + String.join(" §8|§f ", missing));
        }
        // acted.add returns false for a name already present, so act runs once per player until
        // the caches are cleared.
        if (mayAct && acted.add(key)) act(preset, playerName, missing);
    }

    private static String stampOf(PartyReqPreset preset) {
        // Fields are joined with '|' so that changing any threshold, the mode, the target or an
        // item requirement's description gives a different stamp.
        StringBuilder sb = new StringBuilder(preset.name).append('|')
                .append(preset.mode).append('|')
                .append(preset.targetLabel()).append('|')
                .append(preset.minSelectedCompletions).append('|')
                .append(preset.minTotalCompletions).append('|')
                .append(preset.minTotalKuudraCompletions).append('|')
                .append(preset.minCataLevel).append('|')
                .append(preset.minClassLevel);
        for (PartyReqPreset.ItemReq req : preset.itemReqs) sb.append('|').append(req.describe());
        return sb.toString();
    }

    private static void act(PartyReqPreset preset, String playerName, List<String> missing) {
        // Example: shortfalls ["Item: Terminator", "Cata level 38/40"] produce the reason "Item:
        // Terminator - Cata level 38/40".
        String reason = String.join(" - ", missing);
        boolean isLeader = PartyIgnoreGuardFeature.isSelfPartyLeader();
        switch (preset.action) {
            case WARN -> {
                if (preset.announceParty) send("pc " + playerName + " is missing: " + reason);
            }
            case LEAVE -> {
                // Returns before sending anything, so a second failing member after a leave gets
                // no party-chat line either.
                if (leftParty) return;
                leftParty = true;
                if (preset.announceParty) send("pc Leaving - " + playerName + " is missing: " + reason);
                send("party leave");
            }
            case KICK -> {
                // Kicking is only attempted as leader; otherwise the user sees a local notice. The
                // name is still in acted, so the kick is not retried later in this party.
                if (!isLeader) {
                    local("§e" + playerName + " fails the requirements, but you are not the party leader.");
                    return;
                }
                if (preset.announceParty) send("pc Kicked " + playerName + " for: " + reason);
                send("party kick " + playerName);
            }
        }
    }

    private static void noteSharedKeyUse() {
        // The flag is never reset, so the notice shows once while the class is loaded.
        if (sharedKeyNagShown) return;
        sharedKeyNagShown = true;
        // Shown once per session.
        local("§7Using the mod's built-in Hypixel API key.");
    }

    /** Asked the user to set up their own key at most once per session. */
    private static volatile boolean ownKeyHintShown = false;

    private static void noteOwnKeyRequired() {
        if (ownKeyHintShown) return;
        ownKeyHintShown = true;
        // Reached only from onResult when the error text asks for the user's own key; the flag
        // above keeps it to one showing.
        local("§eParty gear checks need your own Hypixel API key. Run §f/abm apikey§e for the three steps to get one (it's free).");
    }

    private static void local(String message) {
        // All user-facing feedback from this class goes through here and is shown only in the
        // user's own chat.
        AbmChat.info(message);
    }

    private static void send(String command) {
        // Commands are given without a leading slash, such as "party leave" or "pc ..." for party
        // chat.
        PartyIgnoreGuardFeature.sendSpacedCommand(command);
    }
}
