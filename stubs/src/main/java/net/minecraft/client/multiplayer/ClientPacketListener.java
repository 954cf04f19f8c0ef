// Stand-in for the Minecraft client (host): only what the mod calls, plain bodies.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/**
 * The connection to the server. Nothing goes out: chat, commands and packets sent are recorded
 * for the launcher to print as "-> server: ...". The tab list is the list in {@link #tabList}.
 */
public class ClientPacketListener {
    /** The tab-list players, in order; the launcher adds and removes entries. */
    public final List<PlayerInfo> tabList = new ArrayList<>();

    private final List<String> sent = new ArrayList<>();

    /** Recorded as the chat text. */
    public void sendChat(String message) {
        record(message);
    }

    /** Recorded with a leading "/". */
    public void sendCommand(String command) {
        record("/" + command);
    }

    /** Recorded as "packet " and the packet. */
    public void send(Packet<?> packet) {
        record("packet " + packet);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return tabList;
    }

    private synchronized void record(String line) {
        sent.add(line);
    }

    /** Launcher side: what was sent since the last call, oldest first. */
    public synchronized List<String> takeSent() {
        List<String> out = new ArrayList<>(sent);
        sent.clear();
        return out;
    }
}
