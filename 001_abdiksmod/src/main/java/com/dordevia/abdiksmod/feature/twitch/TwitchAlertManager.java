/*
 * Turns events from one EventSub client into short alert strings for a HUD and tracks the latest
 * status text. connect replaces any previous client through stop before starting a new one. Each
 * pump drains that client's queue, formats every event, and prunes alerts older than the display
 * window. All state is static and shared, and recentAlerts is a plain ArrayDeque, unlike the
 * client's concurrent queue.
 */
package com.dordevia.abdiksmod.feature.twitch;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Holds the EventSub client instance, drains its event queue when pumped,
 * and exposes the currently-visible alerts for HUD rendering.
 */
public class TwitchAlertManager {

    /**
     * Cap on stored alerts: addAlert drops the oldest once it is exceeded, so the 21st alert
     * evicts the first.
     */
    private static final int MAX_ALERTS = 20;
    /** How long an alert text stays on screen after it arrives. */
    private static final long ALERT_DISPLAY_MILLIS = 8000;

    private static TwitchEventSubClient client;
    private static final Deque<DisplayedAlert> recentAlerts = new ArrayDeque<>();
    private static String lastStatus = "Not connected";

    /**
     * Visibility depends on the current time, so it lapses without any call: an alert shown at
     * 1000 ms is visible through 8999 ms.
     */
    public record DisplayedAlert(String text, long shownAtMillis) {
        public boolean stillVisible() {
            return System.currentTimeMillis() - shownAtMillis < ALERT_DISPLAY_MILLIS;
        }
    }

    /** Drains pending EventSub events into alerts and drops expired alerts. */
    public static void pump() {
        if (client == null) return;

        TwitchAlertEvent event;
        // Polls until the queue is empty, so one pump handles everything queued so far.
        while ((event = client.getEventQueue().poll()) != null) {
            switch (event.type) {
                case FOLLOW -> addAlert(event.username + " followed!");
                case SUBSCRIBE -> addAlert(event.username + (event.isGift ? " received a gifted sub!" : " subscribed!"));
                // The plural "s" is left off only for a count of exactly 1, so 0 reads "0 subs".
                case GIFT_SUB -> addAlert(event.username + " gifted " + event.giftCount + " sub" + (event.giftCount == 1 ? "" : "s") + "!");
                case RAID -> addAlert(event.username + " raided with " + event.viewerCount + " viewer" + (event.viewerCount == 1 ? "" : "s") + "!");
                case CHEER -> addAlert(event.username + " cheered " + event.bits + " bit" + (event.bits == 1 ? "" : "s") + "!");
                case REDEMPTION -> addAlert(event.username + " redeemed " + event.rewardTitle + (event.userInput != null && !event.userInput.isBlank() ? ": " + event.userInput : "") + "!");
                // Status events update lastStatus instead of adding an alert.
                case STATUS -> {
                    lastStatus = event.statusText;
                    System.out.println("[AbdiksMod] Twitch EventSub status: " + event.statusText);
                }
            }
        }

        // This pruning is skipped while client is null, so getVisibleAlerts filters by time again.
        recentAlerts.removeIf(a -> !a.stillVisible());
    }

    private static void addAlert(String text) {
        recentAlerts.addLast(new DisplayedAlert(text, System.currentTimeMillis()));
        while (recentAlerts.size() > MAX_ALERTS) recentAlerts.removeFirst();
    }

    public static List<String> getVisibleAlerts() {
        return recentAlerts.stream()
                .filter(DisplayedAlert::stillVisible)
                .map(DisplayedAlert::text)
                .toList();
    }

    public static String getStatusText() {
        return lastStatus;
    }

    public static boolean isConnected() {
        // This only tells whether a client exists, not whether its socket opened; the status text
        // carries that.
        return client != null;
    }

    public static void connect(String broadcasterUserId) {
        // Stopping first closes any older client and clears its alerts and status before the new
        // one starts.
        stop();
        client = new TwitchEventSubClient(broadcasterUserId);
        client.start();
    }

    public static void stop() {
        if (client != null) {
            client.stop();
            client = null;
        }
        recentAlerts.clear();
        lastStatus = "Not connected";
    }
}
