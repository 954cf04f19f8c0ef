/*
 * Starts the Mojang services and the relay server once per JVM and shares them among test classes,
 * since the endpoint properties are read only once. start registers Alice, Bob and Carol with
 * access tokens of the form token-Name, builds the relay with the services' signing key, and
 * points every Mojang and relay URL property at these servers. signIn and signOut swap the
 * client's session user. identity builds a signed relay identity for a player and then restores
 * whoever was signed in.
 */
package com.dordevia.abdiksmod.feature.chat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import standin.mojang.MojangServices;
import standin.relay.RelayServer;

/**
 * The Mojang and relay stand-ins, started once per test JVM (the endpoint constants are read
 * once), with three players Mojang knows: Alice, Bob and Carol.
 */
public final class RelayStandIns {
    public static final UUID ALICE = UUID.fromString("a11ce000-0000-4000-8000-000000000001");
    public static final UUID BOB = UUID.fromString("b0b00000-0000-4000-8000-000000000002");
    public static final UUID CAROL = UUID.fromString("ca201000-0000-4000-8000-000000000003");
    /**
     * Fixed by Map.of; signIn and identity look names up here, so only these three UUIDs have a
     * name.
     */
    private static final Map<UUID, String> NAMES = Map.of(ALICE, "Alice", BOB, "Bob", CAROL, "Carol");

    private static MojangServices mojang;
    private static RelayServer relay;
    /**
     * Session user captured on the first start, before any signIn, and put back by signOut.
     */
    private static User original;

    private RelayStandIns() {}

    public static synchronized RelayServer start() throws Exception {
        // Later calls return the running relay without starting anything or touching the
        // properties again.
        if (relay != null) return relay;
        original = Minecraft.getInstance().getUser();
        mojang = MojangServices.start();
        NAMES.forEach((uuid, name) -> mojang.addPlayer(uuid, name, "token-" + name));
        relay = RelayServer.start(mojang.signingKey());
        System.setProperty("abdiksmod.minecraftservices.url", mojang.url());
        System.setProperty("abdiksmod.mojangapi.url", mojang.url());
        System.setProperty("abdiksmod.sessionserver.url", mojang.url());
        System.setProperty("abdiksmod.chatrelay.url", relay.url());
        // Presence, size and invite all use the one relay, told apart only by a path suffix.
        System.setProperty("abdiksmod.presencerelay.url", relay.url() + "/presence");
        System.setProperty("abdiksmod.sizerelay.url", relay.url() + "/size");
        System.setProperty("abdiksmod.inviterelay.url", relay.url() + "/invite");
        return relay;
    }

    /** Signs the client in as {@code player}. */
    public static void signIn(UUID player) {
        String name = NAMES.get(player);
        Minecraft.getInstance().setUser(new User(name, player, "token-" + name));
    }

    /** Gives the client back the session user it had before these tests. */
    public static void signOut() {
        Minecraft.getInstance().setUser(original);
    }

    /**
     * The relay identity query of {@code player} for {@code purpose}, made through the mod's
     * certificate code; the signed-in user is restored afterwards.
     */
    public static Map<String, String> identity(UUID player, String purpose) throws Exception {
        // Saved so that finally restores the caller's user, which may be a signed-in test player
        // rather than the original.
        User before = Minecraft.getInstance().getUser();
        signIn(player);
        try {
            MojangCertificate.Held cert = MojangCertificate.getOrFetch();
            // The challenge is signed over the purpose and this timestamp, and the same ts goes
            // into the identity alongside it.
            long ts = System.currentTimeMillis();
            Base64.Encoder b64 = Base64.getEncoder();
            return RelaySocket.identity(player.toString(), NAMES.get(player), cert.expiresAt().toEpochMilli(),
                    b64.encodeToString(cert.publicKeyDer()), b64.encodeToString(cert.keySignatureV2()), ts,
                    b64.encodeToString(MojangCertificate.signChallenge(cert.privateKey(), purpose, ts)));
        } finally {
            Minecraft.getInstance().setUser(before);
        }
    }

    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(met, "timed out waiting for " + what);
    }
}
