package com.dordevia.abdiksmod.feature;

import com.dordevia.abdiksmod.config.AbdiksConfig;
import com.dordevia.abdiksmod.feature.chat.MojangCertificate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * Client-side half of the mod's auto-updater: checks the update server for a
 * newer release roughly once an hour, and when one is found, only notifies the
 * player in chat. The actual download/verify/stage only happens once the player
 * explicitly consents via `/abm update install`.
 *
 * Once consented, the download is verified twice (SHA-256 must match the
 * advertised digest, AND the Ed25519 signature must verify against the signing
 * public key compiled into this build) before anything is written to disk,
 * then staged as a sibling file of the running jar. A separate helper jar,
 * bundled inside this one as a resource, is extracted to a temp file and
 * launched as its own process; it does the actual swap once this JVM has
 * exited, since the in-use jar can't be replaced from inside the running game.
 *
 * Check failures stay silent beyond a log line - a failed check just tries
 * again next hour.
 */
public class AutoUpdaterFeature {

	// Hardcoded rather than read from config: these are server-side constants,
	// not a user preference.
	private static final String VERSION_URL = System.getProperty("abdiksmod.updates.url", "https://updates.example") + "/version";
	private static final String DOWNLOAD_URL = System.getProperty("abdiksmod.updates.url", "https://updates.example") + "/download";
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private static final String TRACK = "26.2";

	private static final long INITIAL_DELAY_SECONDS = 15;
	private static final long CHECK_INTERVAL_SECONDS = 3600; // ~1 hour

	/**
	 * The Ed25519 public key (X.509 DER form, base64) downloaded jars are
	 * checked against.
	 */
	private static final String SIGNING_PUBLIC_KEY_B64 = "MCowBQYDK2VwAyEAxNQ45HoyrB7P8cD8Lmjg5NIl3lnLTNKlvIsa7y/l/j0=";

	private static ScheduledExecutorService scheduler;

	/** True once this session has already staged an update - don't re-prompt. */
	private static final AtomicBoolean stagedThisSession = new AtomicBoolean(false);

	/** The version staged this session, if any. */
	private static volatile String stagedVersion = null;

	private record PendingUpdate(String version, String sha256Hex, String signatureB64) {
	}

	/** A newer version's been found but the player hasn't consented yet. */
	private static volatile PendingUpdate pendingUpdate = null;

	/**
	 * When the pending update was last re-surfaced (joining a world or checking an
	 * hour later), so repeated checks and rejoins don't spam the chat prompt.
	 * 0 (never re-surfaced) means the next check surfaces immediately - see
	 * REMINDER_MIN_GAP_MILLIS.
	 */
	private static volatile long lastReminderMillis = 0;
	/**
	 * 30 s between chat prompts. lastReminderMillis starts at 0, so the first reminder always
	 * passes this gap.
	 */
	private static final long REMINDER_MIN_GAP_MILLIS = 30_000;

	private AutoUpdaterFeature() {
	}

	/**
	 * Starts the hourly check if the config toggle is on. Nothing is ever
	 * staged, verified, or written to disk without explicit player consent
	 * through a /abm update command.
	 */
	public static void init() {
		if (!AbdiksConfig.get().autoUpdaterEnabled) {
			return;
		}
		// Makes init idempotent, so a second call never starts a second schedule.
		if (scheduler != null) {
			return;
		}
		scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "abdiksmod-autoupdater");
			// Daemon, so the scheduler never blocks JVM shutdown.
			t.setDaemon(true);
			return t;
		});
		// checkNowSafely catches everything, so one failed check never cancels
		// the rest of the schedule.
		scheduler.scheduleAtFixedRate(AutoUpdaterFeature::checkNowSafely,
				INITIAL_DELAY_SECONDS, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	private static void checkNowSafely() {
		try {
			checkForUpdate();
		} catch (Throwable t) {
			String reason = t.getMessage() != null ? t.getMessage() : "unknown error";
			System.out.println("[AbdiksMod] AutoUpdater: check failed (" + reason
					+ ") - will retry on the normal schedule.");
		}
	}

	/**
	 * Re-surfaces the chat notice whenever the player (re)joins a world.
	 * remindIfPending still only does something once per
	 * REMINDER_MIN_GAP_MILLIS, so frequent world transfers don't turn this
	 * into spam.
	 */
	public static void onWorldJoined() {
		remindIfPending();
	}

	/**
	 * Surfaces the click-to-install offer once per REMINDER_MIN_GAP_MILLIS at
	 * most, so the hourly check and frequent world-joins never turn into chat
	 * spam.
	 */
	private static void remindIfPending() {
		// Read the volatile field once, so a concurrent dismiss can't null it between the check
		// and promptPlayer.
		PendingUpdate offer = pendingUpdate;
		if (offer == null) {
			return;
		}
		if (!AbdiksConfig.get().autoUpdaterEnabled) {
			// Turning the toggle off drops the offer the next time a reminder is attempted.
			pendingUpdate = null;
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastReminderMillis < REMINDER_MIN_GAP_MILLIS) {
			return;
		}
		// No loaded player means nowhere to display this - don't burn the
		// reminder window on a no-op.
		if (Minecraft.getInstance().player == null) {
			return;
		}
		// Stamped only after a player is known to exist, so a reminder during loading isn't lost.
		lastReminderMillis = now;
		promptPlayer(offer.version());
	}

	/**
	 * Builds the common identity-proof body both /version and /download
	 * require: a fresh signature over a per-request timestamp, signed by this
	 * client's own certificate private key, plus the matching certificate
	 * itself.
	 *
	 * @throws MojangCertificate.IdentityException if no logged-in session exists
	 *         yet, or the certificate itself couldn't be fetched/signed at all.
	 */
	private static JsonObject buildIdentityBody(String roomId) throws MojangCertificate.IdentityException {
		User user = Minecraft.getInstance().getUser();
		if (user == null) {
			throw new MojangCertificate.IdentityException("No active Minecraft session (not logged in?)");
		}
		MojangCertificate.Held cert = MojangCertificate.getOrFetch();
		long timestamp = System.currentTimeMillis();
		// The roomId differs per endpoint ("-version" vs "-download") and is signed together with
		// the fresh timestamp.
		byte[] challengeSignature = MojangCertificate.signChallenge(cert.privateKey(), roomId, timestamp);

		JsonObject body = new JsonObject();
		body.addProperty("uuid", user.getProfileId().toString());
		body.addProperty("expiresAtMillis", cert.expiresAt().toEpochMilli());
		body.addProperty("publicKeyB64", Base64.getEncoder().encodeToString(cert.publicKeyDer()));
		body.addProperty("keySignatureV2B64", Base64.getEncoder().encodeToString(cert.keySignatureV2()));
		body.addProperty("timestampMillis", timestamp);
		body.addProperty("challengeSignatureB64", Base64.getEncoder().encodeToString(challengeSignature));
		return body;
	}

	private static void checkForUpdate() {
		if (!AbdiksConfig.get().autoUpdaterEnabled) {
			return;
		}
		// Once a jar is staged, no further checks run this session.
		if (stagedThisSession.get()) {
			return;
		}
		// Still waiting on the player to act on a previous offer - just remind
		// them again (remindIfPending enforces its own minimum gap).
		if (pendingUpdate != null) {
			// No network request is made while an offer is pending. The existing offer is only
			// re-shown.
			remindIfPending();
			return;
		}

		String currentVersion = currentModVersion();
		if (currentVersion == null) {
			// Can't establish "already newest" without knowing what's actually
			// running - don't guess.
			System.out.println("[AbdiksMod] AutoUpdater: could not determine the currently-running version - skipping update check.");
			return;
		}

		try {
			JsonObject versionIdentity;
			try {
				versionIdentity = buildIdentityBody("abdiksmod-update-version");
			} catch (MojangCertificate.IdentityException e) {
				System.out.println("[AbdiksMod] AutoUpdater: could not establish identity for update check ("
						+ e.getMessage() + ") - will retry on the normal schedule.");
				return;
			}
			HttpResponse<String> versionResp = HTTP.send(
					HttpRequest.newBuilder()
							.uri(URI.create(VERSION_URL + "?track=" + TRACK))
							.timeout(Duration.ofSeconds(10))
							.header("Content-Type", "application/json")
							.POST(HttpRequest.BodyPublishers.ofString(versionIdentity.toString(), StandardCharsets.UTF_8))
							.build(),
					HttpResponse.BodyHandlers.ofString());
			if (versionResp.statusCode() != 200) {
				System.out.println("[AbdiksMod] AutoUpdater: /version returned HTTP " + versionResp.statusCode() + " - no update available right now.");
				return;
			}
			// Malformed JSON, or a body that isn't an object, throws here and lands in the catch
			// below.
			JsonObject meta = JsonParser.parseString(versionResp.body()).getAsJsonObject();
			if (!meta.has("version") || !meta.has("sha256Hex") || !meta.has("signatureB64")) {
				System.out.println("[AbdiksMod] AutoUpdater: /version response missing required fields - treating as no update.");
				return;
			}
			String latestVersion = meta.get("version").getAsString();
			// Lowercased because HexFormat.of() produces lowercase hex, and the later comparison
			// uses case-sensitive equals.
			String expectedSha256Hex = meta.get("sha256Hex").getAsString().toLowerCase();
			String signatureB64 = meta.get("signatureB64").getAsString();

			// isNewer is also false for any unparseable version, so a malformed server version
			// reads as "up to date".
			if (!isNewer(latestVersion, currentVersion)) {
				// Already up to date - the normal outcome, deliberately not
				// logged so the hourly check doesn't fill the log with noise.
				return;
			}

			System.out.println("[AbdiksMod] AutoUpdater: newer version " + latestVersion + " found (running "
					+ currentVersion + ") - waiting for player consent before downloading.");
			// Deliberately no download yet - just surface the offer and let the
			// player decide, click-to-install via /abm update install.
			pendingUpdate = new PendingUpdate(latestVersion, expectedSha256Hex, signatureB64);
			remindIfPending();
		} catch (Exception e) {
			// Errors (non-Exception throwables) propagate up to checkNowSafely's
			// broader catch instead.
			String reason = e.getMessage() != null ? e.getMessage() : "unknown error";
			System.out.println("[AbdiksMod] AutoUpdater: update check failed (" + reason + ").");
		}
	}

	/**
	 * Sends a clickable in-chat prompt (/abm update install, /abm update dismiss)
	 * instead of silently downloading.
	 */
	private static void promptPlayer(String newVersion) {
		Minecraft client = Minecraft.getInstance();
		// Chat must be sent on the client thread. This runs on the scheduler thread, so it is
		// handed over via execute.
		client.execute(() -> {
			if (client.player == null) {
				return;
			}
			client.player.sendSystemMessage(Component.literal("[AbdiksMod] Update " + newVersion + " is available - ")
					.append(Component.literal("[Download & Install]")
							.withStyle(ChatFormatting.GREEN, ChatFormatting.UNDERLINE)
							.withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand("/abm update install"))))
					.append(Component.literal(" "))
					.append(Component.literal("[Not now]")
							.withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE)
							.withStyle(style -> style.withClickEvent(new ClickEvent.RunCommand("/abm update dismiss")))));
		});
	}

	/**
	 * Called by /abm update install - kicks off the actual download/verify/stage
	 * on a background thread (it's a blocking network call) and reports the
	 * outcome back via an in-game message when it finishes. Does nothing (and
	 * says so) if there's no pending offer to act on yet.
	 */
	public static String installPendingUpdate() {
		// Captured once; the install thread works on this snapshot even if the offer is dismissed
		// meanwhile.
		PendingUpdate offer = pendingUpdate;
		if (offer == null) {
			return "No update is currently pending - the mod checks automatically about once an hour.";
		}
		Thread t = new Thread(() -> downloadVerifyAndStage(offer), "abdiksmod-autoupdater-install");
		t.setDaemon(true);
		t.start();
		return "Downloading and verifying update " + offer.version()
				+ " - you'll get a message here once it's ready.";
	}

	/**
	 * Called by /abm update dismiss - clears the pending offer so a later
	 * check can offer it again.
	 */
	public static String dismissPendingUpdate() {
		PendingUpdate offer = pendingUpdate;
		pendingUpdate = null;
		if (offer == null) {
			return "No update was pending.";
		}
		return "Dismissed the offer for update " + offer.version()
				+ " - it'll be offered again on a later check.";
	}

	private static void downloadVerifyAndStage(PendingUpdate offer) {
		try {
			JsonObject downloadIdentity;
			try {
				downloadIdentity = buildIdentityBody("abdiksmod-update-download");
			} catch (MojangCertificate.IdentityException e) {
				notifyPlayer("[AbdiksMod] AutoUpdater: could not establish identity for download ("
						+ e.getMessage() + ") - try again in a moment.");
				return;
			}
			HttpResponse<byte[]> downloadResp = HTTP.send(
					HttpRequest.newBuilder()
							.uri(URI.create(DOWNLOAD_URL + "?track=" + TRACK + "&version=" + offer.version()))
							.timeout(Duration.ofMinutes(2))
							.header("Content-Type", "application/json")
							.POST(HttpRequest.BodyPublishers.ofString(downloadIdentity.toString(), StandardCharsets.UTF_8))
							.build(),
					HttpResponse.BodyHandlers.ofByteArray());
			byte[] jarBytes = downloadResp.body();

			// The digest is computed once and reused. The Ed25519 signature covers these 32 digest
			// bytes, not the raw jar bytes.
			byte[] actualDigest = MessageDigest.getInstance("SHA-256").digest(jarBytes);
			String actualSha256Hex = HexFormat.of().formatHex(actualDigest);
			if (!actualSha256Hex.equals(offer.sha256Hex())) {
				notifyPlayer("[AbdiksMod] AutoUpdater: downloaded jar's sha256 does not match /version's advertised digest - refusing to install.");
				// A rejected jar drops the offer, so the next hourly check fetches fresh metadata
				// and offers again.
				pendingUpdate = null;
				return;
			}

			// Second, independent gate: even if SHA-256 matched, the jar must
			// carry a valid Ed25519 signature from the signing key this build was
			// compiled with before a single byte hits disk.
			if (!signatureValid(actualDigest, offer.signatureB64())) {
				notifyPlayer("[AbdiksMod] AutoUpdater: downloaded jar's Ed25519 signature did not verify - refusing to install. Update server may be compromised or misconfigured; if this persists, contact support@updates.example.");
				pendingUpdate = null;
				return;
			}

			// Both verified - only now does anything actually touch disk, and it's
			// a staged sibling file (.staged-update), never the currently-running jar.
			Path currentJarPath = currentJarPath();
			if (currentJarPath == null) {
				notifyPlayer("[AbdiksMod] AutoUpdater: could not determine the currently-running jar's own file path - cannot stage an update.");
				// The offer stays pending here, so the player can retry the install.
				return;
			}
			Path stagedJar = stagedUpdatePath(currentJarPath);
			// CREATE plus TRUNCATE_EXISTING replaces any leftover staged file from an earlier
			// session.
			Files.write(stagedJar, jarBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

			// Set before the helper launches, because tryLaunchHelper logs stagedVersion.
			stagedVersion = offer.version();
			stagedThisSession.set(true);
			pendingUpdate = null;
			notifyPlayer("[AbdiksMod] Update " + offer.version() + " downloaded and verified - restart the game to install it.");
			System.out.println("[AbdiksMod] AutoUpdater: update to " + offer.version()
					+ " verified and staged - will install next time the game is closed and reopened.");

			// First launch attempt. If it fails, helperLaunched is reset and
			// launchHelperIfStagedOnShutdown tries again at exit.
			tryLaunchHelper(currentJarPath, stagedJar);
		} catch (Exception e) {
			String reason = e.getMessage() != null ? e.getMessage() : "unknown error";
			// pendingUpdate is not cleared on this path, so /abm update install can be rerun.
			notifyPlayer("[AbdiksMod] AutoUpdater: download failed (" + reason + ") - the update offer is still pending, run /abm update install to retry.");
		}
	}

	/** Sends a message back to the player's own chat from a background thread. */
	private static void notifyPlayer(String message) {
		Minecraft client = Minecraft.getInstance();
		client.execute(() -> {
			if (client.player != null) {
				client.player.sendSystemMessage(Component.literal(message));
			}
		});
	}

	/**
	 * Shutdown fallback in case tryLaunchHelper's immediate launch (see
	 * downloadVerifyAndStage) didn't succeed - the last chance to hand off an
	 * already-staged jar before this JVM exits.
	 */
	public static void launchHelperIfStagedOnShutdown() {
		// Skips when nothing was staged, or a helper process has already started.
		if (!stagedThisSession.get() || helperLaunched.get()) {
			return;
		}
		Path currentJarPath = currentJarPath();
		if (currentJarPath == null) {
			return;
		}
		Path stagedJar = stagedUpdatePath(currentJarPath);
		tryLaunchHelper(currentJarPath, stagedJar);
	}

	/** Guards against double-launching a helper if both paths above race. */
	private static final AtomicBoolean helperLaunched = new AtomicBoolean(false);

	private static void tryLaunchHelper(Path currentJarPath, Path stagedJar) {
		// Claims the single launch. Every failure path below resets the flag, so the shutdown
		// fallback can still try.
		if (!helperLaunched.compareAndSet(false, true)) {
			return;
		}
		if (!Files.isRegularFile(stagedJar)) {
			helperLaunched.set(false);
			return;
		}
		Path helperJarPath = extractHelperJar();
		if (helperJarPath == null) {
			System.out.println("[AbdiksMod] AutoUpdater: could not extract updater-helper.jar - update will retry next session.");
			helperLaunched.set(false);
			return;
		}
		boolean launched = launchHelper(helperJarPath, currentJarPath, stagedJar);
		if (launched) {
			System.out.println("[AbdiksMod] AutoUpdater: swap-helper launched for version " + stagedVersion
					+ " - waiting in the background for this process to exit.");
		} else {
			helperLaunched.set(false);
		}
	}

	/**
	 * Confirms the embedded Ed25519 public key (SIGNING_PUBLIC_KEY_B64) verifies
	 * signatureB64 against the downloaded jar's raw SHA-256 bytes, using the
	 * JDK's own KeyFactory("Ed25519")/Signature("Ed25519").
	 */
	private static boolean signatureValid(byte[] digest, String signatureB64) {
		try {
			// Invalid base64 throws IllegalArgumentException, which the catch below turns into
			// false.
			byte[] sigBytes = Base64.getDecoder().decode(signatureB64);
			byte[] pubKeyDer = Base64.getDecoder().decode(SIGNING_PUBLIC_KEY_B64);
			PublicKey publicKey = KeyFactory.getInstance("Ed25519")
					.generatePublic(new X509EncodedKeySpec(pubKeyDer));
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(publicKey);
			verifier.update(digest);
			return verifier.verify(sigBytes);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Compares full 4-part "major.minor.patch.build" versions: true only if
	 * candidate is strictly newer than current (compared across all four
	 * numeric parts, major first). Returns false on any unparseable input
	 * rather than guessing.
	 */
	private static boolean isNewer(String candidate, String current) {
		long[] c = parseVersion(candidate);
		long[] cur = parseVersion(current);
		if (c == null || cur == null) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (c[i] != cur[i]) {
				return c[i] > cur[i];
			}
		}
		return false;
	}

	/** Splits a "major.minor.patch.build" string into its four numeric parts, or null on any parse failure. */
	private static long[] parseVersion(String v) {
		String[] parts = v.split("\\.");
		if (parts.length != 4) {
			return null;
		}
		try {
			return new long[] {
				Long.parseLong(parts[0]), Long.parseLong(parts[1]),
				Long.parseLong(parts[2]), Long.parseLong(parts[3])
			};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Reads this mod's own current version from Fabric Loader's parsed
	 * metadata. Returns null if the container isn't available - see
	 * checkForUpdate for why that skips the check entirely rather than guess.
	 */
	private static String currentModVersion() {
		Optional<ModContainer> container = FabricLoader.getInstance().getModContainer("abdiksmod");
		if (container.isEmpty()) {
			return null;
		}
		return container.get().getMetadata().getVersion().getFriendlyString();
	}

	/** The staged-jar sibling path, always derived from the one real jar path so both places agree. */
	private static Path stagedUpdatePath(Path jarPath) {
		// For example, mods/abdiksmod.jar becomes mods/abdiksmod.jar.staged-update in the same
		// directory.
		return jarPath.resolveSibling(jarPath.getFileName() + ".staged-update");
	}

	/**
	 * Resolves the jar file path this process is running the mod from, using
	 * the mod container's own root path. Returns null if it can't be
	 * determined, or if this environment isn't a plain single-jar install
	 * (e.g. the root isn't inside a jar) - no swap launches in that case.
	 */
	private static Path currentJarPath() {
		Optional<ModContainer> container = FabricLoader.getInstance().getModContainer("abdiksmod");
		if (container.isEmpty()) {
			return null;
		}
		List<Path> roots = container.get().getRootPaths();
		// More than one root means the mod isn't running from a single jar, so there is nothing to
		// swap.
		if (roots.size() != 1) {
			return null;
		}
		Path root = roots.get(0);
		String scheme = root.toUri().getScheme();
		if (!"jar".equals(scheme)) {
			return null;
		}
		// The raw part keeps its percent-encoding (a space stays "%20"), so the cut below is still a
		// valid URI.
		String uriStr = root.toUri().getRawSchemeSpecificPart();
		// The scheme-specific part looks like "file:/.../mods/x.jar!/". Cutting at "!/" leaves the
		// jar's file URI.
		int bang = uriStr.indexOf("!/");
		String jarUriStr = bang >= 0 ? uriStr.substring(0, bang) : uriStr;
		try {
			return Path.of(URI.create(jarUriStr));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies the bundled updater-helper.jar resource out of this jar to a fresh
	 * temp file. Returns null if the resource is missing or can't be written.
	 */
	private static Path extractHelperJar() {
		try (InputStream in = AutoUpdaterFeature.class.getClassLoader().getResourceAsStream("updater-helper.jar")) {
			if (in == null) {
				return null;
			}
			// A fresh temp name each call, so repeated launch attempts never collide on one file.
			Path tempJar = Files.createTempFile("abdiksmod-updater-helper-", ".jar");
			try (OutputStream out = Files.newOutputStream(tempJar)) {
				in.transferTo(out);
			}
			return tempJar;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Launches the extracted helper jar as a separate `java -jar` process,
	 * passing it this process's PID plus the current and staged jar paths.
	 * Returns true if the process started at all (not whether the helper itself
	 * later succeeds - it runs asynchronously and has no way to call back).
	 */
	private static boolean launchHelper(Path helperJarPath, Path targetJarPath, Path stagedJarPath) {
		try {
			// Uses the same java executable as this JVM. Plain "java" (resolved via PATH) is used
			// only when the command is unknown.
			String javaBin = ProcessHandle.current().info().command().orElse("java");
			// The helper receives this PID to know which process to wait on before swapping.
			long thisPid = ProcessHandle.current().pid();
			ProcessBuilder pb = new ProcessBuilder(
					javaBin,
					"-jar", helperJarPath.toAbsolutePath().toString(),
					Long.toString(thisPid),
					targetJarPath.toAbsolutePath().toString(),
					stagedJarPath.toAbsolutePath().toString());
			// Output is discarded so the child never blocks writing to a pipe nobody reads.
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			// The process is started and never awaited. It outlives this JVM on its own.
			pb.start();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
