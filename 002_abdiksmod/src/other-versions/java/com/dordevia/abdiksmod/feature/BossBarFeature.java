package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.accessor.ChatSender;
import com.dordevia.abdiksmod.accessor.DungeonState;
import com.dordevia.abdiksmod.accessor.LocalIdentity;
import com.dordevia.abdiksmod.accessor.TitleFlash;
import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.mixin.BossHealthOverlayAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Boss HUD and boss death alerts.
 *
 * <p>Bosses with a boss bar are matched by the bar title against the configured
 * {@link BossEntry} list. Bosses without a bar are followed through their name
 * tags, which carry either a health readout ("12k/12M❤") or a hit count
 * ("29 Hits").
 */
public class BossBarFeature {

	private static final int BOX_WIDTH = 160;

	// Health readouts inside a boss bar title: "12k/12M" or "186k HP" / "186k❤".
	private static final Pattern HP_SLASH_PATTERN  = Pattern.compile("([\\d,.]+[kKmMbB]?)\\s*/\\s*([\\d,.]+[kKmMbB]?)");
	private static final Pattern HP_SUFFIX_PATTERN = Pattern.compile("([\\d,.]+[kKmMbB]?)\\s*(?:HP|❤)");
	// "12k/12M❤", "186k❤" - the first readout is current, the second (if any) is the max
	private static final Pattern TAG_HP_PATTERN   = Pattern.compile("([\\d,.]+[kKmMbB]?)(?:\\s*/\\s*([\\d,.]+[kKmMbB]?))?\\s*❤");
	// A boss's hit-count tag: "Withered Maxor 29 Hits", "Storm 1 Hit"
	private static final Pattern TAG_HITS_PATTERN = Pattern.compile("(\\d+) Hits?\\b");

	// Owner name tag shown next to a summoned boss. Bosses owned by someone
	// else are not tracked.
	private static final String OWNER_TAG = "spawned by:";
	// How close an owner tag must be to a boss tag to belong to it.
	private static final double OWNER_LINK_RADIUS_SQ = 9.0; // 3 blocks
	// How far away boss name tags are scanned.
	private static final double TAG_SCAN_RADIUS_SQ = 48 * 48; // 48 blocks
	// A tag that vanishes farther away than this is forgotten by the death
	// tracker instead of being counted as a death.
	private static final double TAG_DEATH_RADIUS_SQ = 32 * 32;
	// Progress threshold handed to the death tracker for barless bosses.
	private static final float TAG_GONE_PROGRESS = 0.2f;

	/** One barless boss being followed, keyed by its name tag entity. */
	private static final class TagBoss {
		final BossEntry entry;
		String name = "";
		String hpText = "";
		String maxText = "";
		// Hit-count tags carry no HP at all: "Withered Maxor 29 Hits". There the
		// hit count IS the readout.
		String hitsText;
		double maxHp;
		float progress = 1f;
		double distSq;

		TagBoss(BossEntry entry) { this.entry = entry; }
	}
	/** Barless bosses being followed, keyed by their name tag entity. */
	private static final Map<UUID, TagBoss> tagBosses = new LinkedHashMap<>();
	// Death detection for the barless bosses.
	private static final BossDeathTracker tagDeaths = new BossDeathTracker(TAG_GONE_PROGRESS, false);
	/**
	 * Only the reference is kept, to compare against the next tick's level. It is never
	 * dereferenced.
	 */
	private static Object tagLevel; // compared by identity: detects a level change

	/** The highest max HP seen for a boss name, kept until that boss dies. */
	private record MaxSeen(BossEntry entry, double hp, String text) {}
	private static final Map<String, MaxSeen> maxByName = new HashMap<>();

	// Death entry used for a Tarantula Broodfather tier V instead of the configured one.
	private static final BossEntry FUSES_ON_DEATH = new BossEntry("Tarantula Broodfather V", "tarantula broodfather", "Slayer Bosses");
	static { FUSES_ON_DEATH.enabled = false; }

	// ── LIVID ────────────────────────────────────────────────────────────────
	// Several Livids share the arena; the real one is named by the wool block
	// at LIVID_WOOL changing colour.
	// How long a Livid at zero must stay there before his death fires.
	private static final long LIVID_CONFIRM_MS = 3_000;
	private static final BlockPos LIVID_WOOL = new BlockPos(5, 108, 43);
	private static final Map<Block, String> LIVID_BY_WOOL = Map.of(
			Blocks.WOOL.white(), "Vendetta",
			Blocks.WOOL.magenta(), "Crossed",
			Blocks.WOOL.yellow(), "Arcade",
			Blocks.WOOL.lime(), "Smile",
			Blocks.WOOL.gray(), "Doctor",
			Blocks.WOOL.purple(), "Purple",
			Blocks.WOOL.blue(), "Scream",
			Blocks.WOOL.green(), "Frog",
			Blocks.WOOL.red(), "Hockey");

	private static Block lividWoolSeen;
	/** "Vendetta" etc, once the floor's wool change has named the real Livid. */
	private static String realLividName;
	/** Whether we are in the floor 5 boss room. */
	private static boolean inLividArena;

	/** Colour code per Livid, used to pick his tag by its text colour. */
	private static final Map<String, Character> LIVID_COLOUR = Map.of(
			"Vendetta", 'f', "Crossed", 'd', "Arcade", 'e', "Smile", 'a',
			"Doctor", '7', "Purple", '5', "Scream", '9', "Frog", '2', "Hockey", 'c');
	/** The real Livid tag last logged, so the choice is only logged when it changes. */
	private static UUID loggedLividTag;

	// Skyblock's "[Lv700]" prefix in boss names.
	private static final String LEVEL_PREFIX = "\\[Lv\\s*\\d+\\]";

	// ── death detection ──────────────────────────────────────────────────────
	private static final BossDeathTracker deaths = new BossDeathTracker();

	/** Where the bar draws when "Set Position" has not been used yet. */
	public static int defaultX(int screenWidth) {
		int x = AbdiksConfig.get().bossBarX;
		// A negative config value means no position has been set.
		return x >= 0 ? x : screenWidth / 2;
	}

	public static int defaultY(int currentY) {
		int y = AbdiksConfig.get().bossBarY;
		return y >= 0 ? y : currentY;
	}

	/**
	 * Draws the boss bar HUD at the given position. Each line is centred
	 * independently within the panel width.
	 */
	public static void drawAt(GuiGraphicsExtractor context, int x, int y) {
		AbdiksConfig cfg = AbdiksConfig.get();
		if (!cfg.bossBarEnabled) return;

		Minecraft client = Minecraft.getInstance();
		// Forced opaque: a colour picked with the alpha bar at 0 must still show.
		int color = 0xFF000000 | (cfg.bossBarColorRgb & 0xFFFFFF);

		for (String display : lines(client, cfg)) {
			Component text = Component.literal(display).withStyle(ChatFormatting.BOLD);
			int textWidth = client.font.width(text);
			// A 60-pixel-wide line is drawn at x + 80 - 30 = x + 50, so every line shares the
			// centre x + 80.
			int centeredX = x + BOX_WIDTH / 2 - textWidth / 2;
			context.text(client.font, text, centeredX, y, color);
			// The line pitch is a fixed 12 pixels.
			y += 12;
		}
	}

	/** The formatted boss lines, shared by the real HUD and the preview. */
	public static List<String> lines(Minecraft client, AbdiksConfig cfg) {
		List<String> out = new ArrayList<>();
		for (LerpingBossEvent bar : getActiveBossBars(client)) {
			String title = bar.getName().getString();
			// Unlisted bars only show if the user opted in. Inside the Livid arena
			// the Livid bar is hidden - see isLividBarInArena.
			if (!isWatchedBar(title, cfg) || isLividBarInArena(title, cfg)) continue;
			out.add(buildDisplayString(title, bar.getProgress(), cfg));
		}
		// Barless bosses followed by name tag.
		for (TagBoss boss : tagBosses.values()) {
			if (boss.entry.enabled) out.add(buildTagDisplayString(boss, cfg));
		}
		return out;
	}

	public static void onTick() {
		Minecraft client = Minecraft.getInstance();
		AbdiksConfig cfg = AbdiksConfig.get();
		List<LerpingBossEvent> bars = getActiveBossBars(client);
		tickDeaths(bars, cfg);
		tickNameTags(client, bars, cfg);
	}

	// ── barless bosses ───────────────────────────────────────────────────────

	private static void tickNameTags(Minecraft client, List<LerpingBossEvent> bars, AbdiksConfig cfg) {
		LocalPlayer player = client.player;
		ClientLevel level = client.level;

		if (level != tagLevel) { // world changed: nothing tracked here is still valid
			tagLevel = level;
			tagBosses.clear(); tagDeaths.clear(); maxByName.clear();
		}

		// This clears tag state but keeps maxByName, which only a level change or a death empties.
		if (player == null || level == null || !cfg.bossBarEnabled) {
			tagBosses.clear(); tagDeaths.clear();
			return;
		}
		tickLivid(level);

		// Entries that already have a boss bar; their name tags are not followed.
		Set<BossEntry> barred = new HashSet<>();
		boolean watcherUp = false;
		for (LerpingBossEvent bar : bars) {
			BossEntry e = entryFor(bar.getName().getString(), cfg);
			if (e != null) barred.add(e);
			// While the Watcher's bar is up, dungeon minibosses are not followed by tag.
			if (e != null && "watcher".equals(e.match)) watcherUp = true;
		}

		// Boss tags and owner tags in range.
		List<Entity> tags = new ArrayList<>();
		List<Entity> ownerTags = new ArrayList<>();
		for (Entity entity : level.entitiesForRendering()) {
			// Only named entities within 48 blocks of the player are considered.
			if (!entity.hasCustomName() || entity.distanceToSqr(player) > TAG_SCAN_RADIUS_SQ) continue;
			String plain = plainName(entity);
			// The match is case-insensitive. Owner tags are never boss tags.
			if (plain.toLowerCase(Locale.ROOT).startsWith(OWNER_TAG)) { ownerTags.add(entity); continue; }
			// Keep a boss already being followed even once its tag no longer
			// shows health or hits.
			if (plain.indexOf('❤') < 0 && !plain.contains(" Hit") && !tagBosses.containsKey(entity.getUUID())) continue;
			tags.add(entity);
		}

		UUID realLividTag = findRealLividTag(level, tags);
		String selfName = LocalIdentity.name();
		Set<UUID> seen = new HashSet<>();
		// This tick's readings for the death detector.
		List<BossDeathTracker.Sample> samples = new ArrayList<>();
		for (Entity tag : tags) {
			UUID id = tag.getUUID();
			String plain = plainName(tag);
			TagBoss boss = tagBosses.get(id);
			BossEntry named = entryFor(plain, cfg);
			// A tag whose text no longer matches any entry keeps the entry it was first followed
			// under.
			BossEntry entry = named != null ? named : (boss != null ? boss.entry : null);
			if (entry == null) continue;

			// Only the real Livid's tag is treated as a dungeon boss.
			boolean realLivid = id.equals(realLividTag) && "livid".equals(entry.match);
			// A tag is skipped when its entry already has a bar, when it is a dungeon boss other
			// than the real Livid, when it is a miniboss while the Watcher is up, or when another
			// player owns it.
			if ((!realLivid && barred.contains(entry))
					|| (!realLivid && "Dungeon Bosses".equals(entry.category))
					|| (watcherUp && "Dungeon Minibosses".equals(entry.category))
					|| !isSelf(ownerOf(tag, ownerTags), selfName)) continue;

			Matcher hp = TAG_HP_PATTERN.matcher(plain);
			Matcher hits = TAG_HITS_PATTERN.matcher(plain);
			boolean hasHp = hp.find();
			// A hit count is looked for only when there is no health readout, so a tag showing
			// both is read as health.
			boolean hasHits = !hasHp && hits.find();
			double cur = hasHp ? parseHp(hp.group(1)) : -1;
			// An unreadable health value is skipped; a new tag needs health or hits.
			if ((hasHp && cur < 0) || (boss == null && !hasHp && !hasHits)) continue;

			// A different entry for the same tag starts over, dropping the old name, max and
			// progress.
			if (boss == null || boss.entry != entry) {
				boss = new TagBoss(entry);
				tagBosses.put(id, boss);
			}
			// The tag's own name is the display, minus its HP or hit count.
			if (named != null) {
				// hp or hits still hold the positions of the find above, so only the readout that
				// was used is cut out.
				String rest = hasHp ? plain.substring(0, hp.start()) + plain.substring(hp.end()) : (hasHits ? plain.substring(0, hits.start()) + plain.substring(hits.end()) : plain);
				// realLividName is non-null here, because findRealLividTag returns null while it
				// is null.
				boss.name = realLivid ? realLividName + " Livid" : cleanName(rest);
				// Carry over the max HP already seen under this name.
				MaxSeen carried = maxByName.get(boss.name);
				// A carried-over max can only raise this boss's max, never lower it.
				if (carried != null && carried.hp() > boss.maxHp) {
					boss.maxHp = carried.hp();
					boss.maxText = carried.text();
				}
			}
			if (hasHp) {
				boss.hitsText = null; // a later health tag outranks the hit count
				boss.hpText = hp.group(1);
				// For "12k/12M❤": cur is 12000 and max is 12000000, so progress is 0.001. With a
				// single readout the max only rises. A tag seen at 186k and later at 93k gives
				// 0.5.
				double max = hp.group(2) != null ? parseHp(hp.group(2)) : -1;
				if (max > 0) { boss.maxHp = max; boss.maxText = hp.group(2); }
				else if (cur > boss.maxHp) { boss.maxHp = cur; boss.maxText = hp.group(1); }
				// The clamp keeps progress at 1 when the current HP exceeds a max carried over
				// from an earlier, smaller reading.
				boss.progress = boss.maxHp > 0 ? (float) Math.min(1.0, cur / boss.maxHp) : 1f;
				// Stored per cleaned name so a replacement tag with the same name inherits the
				// max. Unnamed bosses are never stored.
				if (!boss.name.isEmpty()) maxByName.put(boss.name, new MaxSeen(entry, boss.maxHp, boss.maxText));
			} else if (hasHits) {
				// hpText is left as it was, but the display prefers hitsText while it is set.
				boss.hitsText = hits.group();
			}

			boss.distSq = tag.distanceToSqr(player);
			seen.add(id);
			// A Tarantula Broodfather V reports its death under FUSES_ON_DEATH.
			boolean fuses = "tarantula broodfather".equals(entry.match)
					&& boss.name.endsWith(" V");
			// FUSES_ON_DEATH is disabled, so fireDeath only logs this death with "(no alert)".
			samples.add(new BossDeathTracker.Sample(id, fuses ? FUSES_ON_DEATH : entry, boss.progress, plain));
		}

		// Followed bosses whose tag was not found this tick. Far away ones are
		// forgotten by the death tracker rather than counted as deaths.
		Iterator<Map.Entry<UUID, TagBoss>> it = tagBosses.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, TagBoss> e = it.next();
			if (seen.contains(e.getKey())) continue;
			TagBoss gone = e.getValue();
			// Nearby bosses stay known to tagDeaths and are judged from their absence in this
			// tick's samples. The entry is removed from tagBosses either way.
			if (gone.distSq > TAG_DEATH_RADIUS_SQ) tagDeaths.forget(e.getKey());
			System.out.println("[AbdiksMod] Boss tag gone: " + gone.name + " at "
					+ String.format(Locale.ROOT, "%.1f%%", gone.progress * 100) + " ("
					+ String.format(Locale.ROOT, "%.0f", Math.sqrt(gone.distSq)) + " blocks)");
			it.remove();
		}

		for (BossEntry dead : tagDeaths.tick(samples, (id, what, title, progress) -> {})) {
			// In the arena a Livid at zero is only fired once he stays there
			// (see confirmLividDeath).
			if (inLividArena && "livid".equals(dead.match)) {
				// The log fires only when a confirmation starts. The timestamp is reset on every
				// zero report, so the 3 s window runs from the latest one.
				if (lividPendingSince == 0) System.out.println("[AbdiksMod] Livid at zero - confirming");
				lividPendingSince = System.currentTimeMillis();
				lividPendingEntry = dead;
				continue;
			}
			// Entries are matched by identity, so only the max values recorded for this dead entry
			// are dropped.
			maxByName.values().removeIf(m -> m.entry() == dead);
			fireDeath(dead, cfg);
		}
		confirmLividDeath(realLividTag, cfg);
	}

	/** Livid death waiting for confirmation: when the zero was last seen, and the entry. */
	private static long lividPendingSince;
	private static BossEntry lividPendingEntry;
	/** Whether the Livid death has already fired for this arena visit. */
	private static boolean lividDeathFired;

	/**
	 * Fires the Livid death once he has stayed at zero for LIVID_CONFIRM_MS,
	 * and only once per arena visit.
	 */
	private static void confirmLividDeath(UUID realLividTag, AbdiksConfig cfg) {
		if (lividPendingSince == 0) return;
		// His tag shows health again: not dead.
		TagBoss real = realLividTag == null ? null : tagBosses.get(realLividTag);
		// Any progress above 0.0005 (0.05%) on the real Livid's tag counts as healed and cancels
		// the pending death. If no real tag is known this tick, the wait simply continues.
		if (real != null && real.progress > 0.0005f) { lividPendingSince = 0; System.out.println("[AbdiksMod] Livid healed - not dead yet"); return; }
		if (System.currentTimeMillis() - lividPendingSince < LIVID_CONFIRM_MS) return;

		// The pending state is cleared even when the death already fired. A second Livid reaching
		// zero in the same visit is then dropped at the next check.
		lividPendingSince = 0;
		if (lividDeathFired) return;
		lividDeathFired = true;
		BossEntry dead = lividPendingEntry;
		maxByName.values().removeIf(m -> m.entry() == dead);
		fireDeath(dead, cfg);
	}

	/** Tracks the arena state and reads the real Livid's name off the wool block. */
	private static void tickLivid(ClientLevel level) {
		boolean inArena = DungeonState.floorNumber() == 5 && DungeonState.isInBossRoom();
		inLividArena = inArena;
		// Leaving the arena forgets the wool reading and the real name, and re-arms the
		// once-per-visit Livid death.
		if (!inArena) { lividWoolSeen = null; realLividName = null; lividDeathFired = false; return; }
		BlockState state = level.getBlockState(LIVID_WOOL);
		// Not loaded yet: keep the previous answer.
		if (state.isAir()) return;
		Block now = state.getBlock();
		// Only a change away from an earlier non-air reading names the real Livid. A wool block
		// already changed before the first reading names nobody until it changes again. Blocks
		// missing from LIVID_BY_WOOL are ignored.
		if (lividWoolSeen != null && now != lividWoolSeen) {
			String name = LIVID_BY_WOOL.get(now);
			if (name != null && !name.equals(realLividName)) {
				realLividName = name;
				System.out.println("[AbdiksMod] Real Livid: " + name);
			}
		}
		lividWoolSeen = now;
	}

	/** Whether this bar is a Livid bar while we are in the Livid arena. */
	private static boolean isLividBarInArena(String title, AbdiksConfig cfg) {
		if (!inLividArena) return false;
		BossEntry e = entryFor(title, cfg);
		return e != null && "livid".equals(e.match);
	}

	/**
	 * The name tag of the real Livid, or null. First looks for the tag just
	 * above the player entity carrying the real Livid's name; failing that,
	 * the single Livid tag drawn in his colour.
	 */
	private static UUID findRealLividTag(ClientLevel level, List<Entity> tags) {

		if (realLividName == null) return null;
		List<Entity> lividTags = new ArrayList<>();
		for (Entity t : tags) if (plainName(t).toLowerCase(Locale.ROOT).contains("livid")) lividTags.add(t);
		if (lividTags.isEmpty()) return null;

		// 1. The tag hovering over the player entity named after the real Livid.
		String wanted = realLividName + " Livid";
		for (Player p : level.players()) {
			if (!wanted.equals(plainName(p))) continue;
			// The candidate tag must be within 3 blocks horizontally (strictly) and between 1
			// below and 4 above the player entity's feet. The nearest such tag wins.
			Entity best = null; double bestSq = OWNER_LINK_RADIUS_SQ;
			for (Entity t : lividTags) {
				double dy = t.getY() - p.getY();
				if (dy < -1 || dy > 4) continue;
				double dx = t.getX() - p.getX(), dz = t.getZ() - p.getZ();
				if (dx * dx + dz * dz < bestSq) { best = t; bestSq = dx * dx + dz * dz; }
			}
			if (best != null) return noteLividTag(best, "above " + wanted);
		}

		// 2. The one Livid tag drawn in the real Livid's colour.
		Character code = LIVID_COLOUR.get(realLividName);
		ChatFormatting fmt = code == null ? null : ChatFormatting.getByCode(code);
		if (fmt == null) return null;
		int wantRgb = TextColor.fromLegacyFormat(fmt).getValue();
		Entity only = null;
		for (Entity t : lividTags) {
			if (lividTextRgb(t.getName()) != wantRgb) continue;
			// Two tags in the same colour cannot be told apart, so there is no answer rather than
			// a guess.
			if (only != null) return null; // more than one match: no answer
			only = t;
		}
		return only == null ? null : noteLividTag(only, "colour");
	}

	/** Logs which Livid tag was chosen, only when it changes. */
	private static UUID noteLividTag(Entity tag, String how) {
		if (!tag.getUUID().equals(loggedLividTag)) {
			loggedLividTag = tag.getUUID();
			System.out.println("[AbdiksMod] Real Livid tag: " + plainName(tag) + " (" + how + ")");
		}
		return tag.getUUID();
	}

	/**
	 * The RGB that {@code Livid} is rendered in inside a name tag: the nearest
	 * legacy colour code before the word, otherwise the style colour of the
	 * component part holding it. -1 when it cannot be read.
	 */
	static int lividTextRgb(Component name) {
		String raw = name.getString();
		int at = raw.indexOf("Livid");
		// The search starts at at-2 so that a '§' code sits right before "Livid" at the latest.
		// When "Livid" is absent or near the start, the loop does not run.
		for (int k = at - 2; k >= 0; k--) {
			if (raw.charAt(k) != '§') continue;
			char c = Character.toLowerCase(raw.charAt(k + 1));
			// Non-colour codes such as bold are passed over and the search continues further back.
			if ("0123456789abcdef".indexOf(c) >= 0)
				return TextColor.fromLegacyFormat(ChatFormatting.getByCode(c)).getValue();
		}
		// No legacy code before the word: use the colour of the part containing it.
		int[] rgb = { -1 };
		// Returning a value stops the visit at the first part containing "Livid". If that part has
		// no colour, the result stays -1.
		name.visit((style, text) -> {
			if (!text.contains("Livid")) return Optional.empty();
			if (style.getColor() != null) rgb[0] = style.getColor().getValue();
			return Optional.of(Boolean.TRUE);
		}, Style.EMPTY);
		return rgb[0];
	}

	/** A name tag's plain text, with formatting codes removed. */
	private static String plainName(Entity entity) {
		return ChatSender.stripFormatting(entity.getName().getString()).trim();
	}

	/** "12k" -> 12000, "2M" -> 2 000 000. -1 when it is not a number at all. */
	static double parseHp(String text) {
		if (text == null || text.isEmpty()) return -1;
		String t = text.replace(",", "");
		double mult = 1;
		// Suffixes are case-insensitive and commas are dropped. For example, "1,234.5k" gives
		// 1234500. A bare "k" leaves an empty string and gives -1.
		char last = Character.toLowerCase(t.charAt(t.length() - 1));
		if (last == 'k') { mult = 1_000; }
		else if (last == 'm') { mult = 1_000_000; }
		else if (last == 'b') { mult = 1_000_000_000; }
		if (mult != 1) t = t.substring(0, t.length() - 1);
		try { return Double.parseDouble(t) * mult; } catch (NumberFormatException e) { return -1; }
	}

	/** The owner name from the nearest owner tag within range of a boss tag, or null. */
	private static String ownerOf(Entity bossTag, List<Entity> ownerTags) {
		Entity best = null; double bestSq = OWNER_LINK_RADIUS_SQ;
		for (Entity candidate : ownerTags) {
			double distSq = candidate.distanceToSqr(bossTag);
			// The limit is 3 blocks inclusive. On equal distance the later candidate wins.
			if (distSq <= bestSq) { bestSq = distSq; best = candidate; }
		}
		if (best == null) return null;
		String plain = plainName(best);
		int colon = plain.indexOf(':');
		// The owner is everything after the first colon, trimmed. A tag with no colon has no
		// owner.
		return colon < 0 ? null : plain.substring(colon + 1).trim();
	}

	/** Ours, or unknown. Only another player's name rules a boss out. */
	private static boolean isSelf(String owner, String selfName) {
		// An unknown owner or an unknown own name counts as ours, so only a readable foreign owner
		// excludes a boss.
		if (owner == null || owner.isBlank()) return true;
		if (selfName == null || selfName.isBlank()) return true;
		return owner.equalsIgnoreCase(selfName);
	}

	/** One barless boss's line: its name, then the hit count or (if enabled) its health. */
	private static String buildTagDisplayString(TagBoss boss, AbdiksConfig cfg) {
		StringBuilder sb = new StringBuilder(boss.name);
		if (boss.hitsText != null) {
			sb.append(" ").append(boss.hitsText);
		} else if (cfg.bossBarShowRawHealth && !boss.hpText.isEmpty()) {
			sb.append(" ").append(boss.hpText);
			if (!boss.maxText.isEmpty()) sb.append(" / ").append(boss.maxText);
			sb.append(" HP");
		}
		return sb.toString();
	}

	/** Like {@link #cleanName} but also keeps '.', ',' and '/'. */
	private static String cleanTitle(String title) {
		return ChatFormatting.stripFormatting(title)
				.replaceAll(LEVEL_PREFIX, " ")            // Skyblock's own level prefix
				.replaceAll("[^\\p{IsLatin}\\p{N} .,/]+", " ")
				.replaceAll(" {2,}", " ")
				.trim();
	}

	/** Normalises a boss name: drop the Skyblock "[Lv500]" prefix and stray symbols. */
	static String cleanName(String raw) {
		return raw.replaceAll(LEVEL_PREFIX, " ")
				.replaceAll("[^\\p{IsLatin}\\p{N} ]+", " ")
				.replaceAll(" {2,}", " ")
				.trim();
	}

	/** A listed bar shows if its entry is enabled; an unlisted one if unlisted events are on. */
	private static boolean isWatchedBar(String title, AbdiksConfig cfg) {
		BossEntry entry = entryFor(title, cfg);
		if (entry != null) return entry.enabled;
		return cfg.bossBarShowUnlistedEvents;
	}

	/** Which entry a bar title or tag name belongs to, or null. */
	public static BossEntry entryFor(String title, AbdiksConfig cfg) {
		if (cfg.bossEntries == null || title == null) return null;
		String lower = ChatFormatting.stripFormatting(title).toLowerCase(Locale.ROOT)
				.replaceAll("[^\\p{L}\\p{N}]+", " ");
		// Several entries can match; the longest match wins.
		BossEntry best = null;
		for (BossEntry e : cfg.bossEntries)
			if (e != null && e.matches(lower) && (best == null || e.match.length() > best.match.length())) best = e;
		return best;
	}

	private static void tickDeaths(List<LerpingBossEvent> bars, AbdiksConfig cfg) {
		// Livid bars in the arena are left out; his death comes from the name tag path.
		List<BossDeathTracker.Sample> samples = new ArrayList<>();
		for (LerpingBossEvent bar : bars) {
			String title = bar.getName().getString();
			if (isLividBarInArena(title, cfg)) continue;
			samples.add(new BossDeathTracker.Sample(bar.getId(), entryFor(title, cfg), bar.getProgress(), title));
		}
		for (BossEntry dead : deaths.tick(samples, (id, what, title, progress) -> {})) fireDeath(dead, cfg);
	}

	/** A boss has died: log it, and play its alert if alerts and the entry are enabled. */
	private static void fireDeath(BossEntry entry, AbdiksConfig cfg) {
		boolean enabled = cfg.bossDeathAlertsEnabled && entry.enabled;
		System.out.println("[AbdiksMod] Boss died: " + entry.name + (enabled ? "" : " (no alert)"));
		if (enabled) { playDeathAlert(entry, cfg); }
	}

	/** Plays the death alert for one boss entry - its title and sound. */
	public static void playDeathAlert(BossEntry entry, AbdiksConfig cfg) {
		playDeathAlert(entry, cfg, false);
	}

	public static void playDeathAlert(BossEntry entry, AbdiksConfig cfg, boolean preview) {
		if (entry.deathText != null && !entry.deathText.isBlank()) {
			TitleFlash.show(entry.deathText, 2, 40, 8);
		}
		if (preview) entry.deathSoundChoice().playPreview(cfg.bossDeathVolume);
		else         entry.deathSoundChoice().play(cfg.bossDeathVolume);
	}

	/**
	 * Builds the display string for a boss bar. Moves any HP value in the bar
	 * title to the end (if raw health is enabled), then optionally appends the
	 * percent from the progress value.
	 */
	private static String buildDisplayString(String title, float percent, AbdiksConfig cfg) {
		StringBuilder sb = new StringBuilder();

		// Try to extract raw HP from the title before stripping it.
		Matcher slash = HP_SLASH_PATTERN.matcher(title);
		Matcher suffix = HP_SUFFIX_PATTERN.matcher(title);
		String hp = null;
		String name = title;
		// The slash form is tried first. Otherwise "12k/12M HP" would be read by the suffix
		// pattern as just "12M HP".
		if (slash.find()) {
			hp = slash.group(1) + " / " + slash.group(2) + " HP";
			name = title.substring(0, slash.start()) + title.substring(slash.end());
		} else if (suffix.find()) {
			hp = suffix.group(1) + " HP";
			name = title.substring(0, suffix.start()) + title.substring(suffix.end());
		}

		sb.append(cleanTitle(name));

		if (cfg.bossBarShowRawHealth && hp != null) {
			sb.append(" ").append(hp);
		}
		if (cfg.bossBarShowPercent) {
			// A progress of 0.4567 shows as "45.7%".
			sb.append(" ").append(String.format(Locale.ROOT, "%.1f%%", percent * 100));
		}
		return sb.toString();
	}

	private static List<LerpingBossEvent> getActiveBossBars(Minecraft client) {
		BossHealthOverlay hud = client.gui.hud.getBossOverlay();
		BossHealthOverlayAccessor accessor = (BossHealthOverlayAccessor) hud;
		// This is an immutable snapshot of the overlay's events, in the map's own order, so the
		// callers iterate a fixed list.
		return List.copyOf(accessor.abdiksmod$getEvents().values());
	}
}
