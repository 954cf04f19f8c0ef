// Stand-in servers for the launcher (outside services): starts each on loopback and points the mod's
// abdiksmod.*.url properties at it before the mod loads.
package standin.launcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import standin.ai.AiStandin;
import standin.mojang.MojangServices;
import standin.relay.RelayServer;
import standin.twitch.TwitchStandIn;

/** The loopback services the launcher runs the mod against. */
final class Servers {
    private static AiStandin ai;
    private static MojangServices mojang;
    private static RelayServer relay;
    private static TwitchStandIn twitch;

    private Servers() {}

    static void start() throws Exception {
        ai = AiStandin.start();
        set("openai", ai.openAiUrl());
        set("gemini", ai.geminiUrl());

        // The session user signs in at the Mojang stand-in, whose key the relay trusts.
        mojang = MojangServices.start();
        String name = System.getProperty("standin.player", "Player");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        mojang.addPlayer(uuid, name, "standin-token-" + name);
        Minecraft.getInstance().setUser(new User(name, uuid, "standin-token-" + name));
        set("minecraftservices", mojang.url());
        set("mojangapi", mojang.url());
        set("sessionserver", mojang.url());

        relay = RelayServer.start(mojang.signingKey());
        set("chatrelay", relay.url());
        set("presencerelay", relay.url() + "/presence");
        set("sizerelay", relay.url() + "/size");
        set("inviterelay", relay.url() + "/invite");

        twitch = TwitchStandIn.shared();
        System.out.println("stand-in servers on 127.0.0.1: AI, Mojang, relay, Twitch");
    }

    static void stop() throws Exception {
        ai.stop();
        mojang.stop();
        relay.shutdown();
        twitch.stop();
    }

    private static void set(String service, String url) {
        System.setProperty("abdiksmod." + service + ".url", url);
    }
}
