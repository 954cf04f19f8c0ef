// Stand-in servers for the launcher (outside services): starts each on loopback and points the mod's
// abdiksmod.*.url properties at it before the mod loads.
package standin.launcher;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import standin.ai.AiStandin;
import standin.market.MarketStandIn;
import standin.mojang.MojangServices;
import standin.relay.RelayServer;
import standin.twitch.TwitchStandIn;
import standin.updates.UpdateServer;

/** The loopback services the launcher runs the mod against. */
final class Servers {
    private static AiStandin ai;
    private static MojangServices mojang;
    private static RelayServer relay;
    private static MarketStandIn market;
    private static TwitchStandIn twitch;
    private static UpdateServer updates;

    private Servers() {}

    static void start() throws Exception {
        // The session user (-Dstandin.player, default Player) signs in at the Mojang stand-in,
        // whose key the relay and the update server trust.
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

        market = MarketStandIn.launch();
        set("marketrelay", market.relayUrl());
        set("ahquery", market.queryUrl());

        ai = AiStandin.start();
        set("openai", ai.openAiUrl());
        set("gemini", ai.geminiUrl());

        // Sets the abdiksmod.twitch.* properties itself; Helix calls carry the client id "standin-client".
        // It knows one streamer (token tok-streamer), live with 42 viewers, and a viewer.
        twitch = TwitchStandIn.shared();
        twitch.addToken("tok-streamer", "streamer");
        twitch.setLive("streamer", 42);
        twitch.addUser("viewer");

        // Offers a newer release, which the mod's signature check refuses: the stand-in cannot sign as the maker.
        updates = UpdateServer.start();
        updates.serve("1.0.0.1", "stand-in release".getBytes(StandardCharsets.UTF_8));
        set("updates", updates.url());
        System.out.println("stand-in servers on 127.0.0.1: Mojang, relay, market, AI, Twitch, updates");
    }

    /** Twitch sends an EventSub notification of this type (e.g. channel.follow) for the streamer. */
    static void twitchEvent(String type, JsonObject event) {
        event.addProperty(type.equals("channel.raid") ? "to_broadcaster_user_id" : "broadcaster_user_id", twitch.addUser("streamer"));
        System.out.println("  sent to " + twitch.notify(type, event) + " subscriber(s)");
    }

    static void stop() throws Exception {
        updates.stop();
        twitch.stop();
        ai.stop();
        market.shutdown();
        relay.shutdown();
        mojang.stop();
    }

    private static void set(String service, String url) {
        System.setProperty("abdiksmod." + service + ".url", url);
    }
}
