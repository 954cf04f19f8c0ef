/*
 * Immutable record of one Twitch alert or status message, made only through the static factories
 * so that each Type fills just its own fields. A consumer switches on type to know which fields
 * carry data: username for every type except STATUS, isGift for SUBSCRIBE and GIFT_SUB, giftCount
 * for GIFT_SUB, viewerCount for RAID, bits for CHEER, rewardTitle and userInput for REDEMPTION,
 * and statusText for STATUS. All fields are final and set once in the private constructor.
 */
package com.dordevia.abdiksmod.feature.twitch;

/**
 * One EventSub alert or status change, built on the socket thread and read on the client thread.
 * Fields a type does not use keep their defaults.
 */
public final class TwitchAlertEvent {

    public enum Type { FOLLOW, SUBSCRIBE, GIFT_SUB, RAID, CHEER, REDEMPTION, STATUS }

    public final Type type;
    /** The user behind the event; for a raid, the raiding channel. */
    public final String username;
    /**
     * Always true for GIFT_SUB, true for SUBSCRIBE only when the caller passes true, and false for
     * every other type.
     */
    public final boolean isGift;
    /**
     * Only giftSub sets this, from its total argument; every other type leaves it at 0.
     */
    public final int giftCount;
    public final int viewerCount;
    public final int bits;
    public final String rewardTitle;
    public final String userInput;
    public final String statusText;

    private TwitchAlertEvent(Type type, String username, boolean isGift, int giftCount, int viewerCount,
                             int bits, String rewardTitle, String userInput, String statusText) {
        this.type = type;
        this.username = username;
        this.isGift = isGift;
        this.giftCount = giftCount;
        this.viewerCount = viewerCount;
        this.bits = bits;
        this.rewardTitle = rewardTitle;
        this.userInput = userInput;
        this.statusText = statusText;
    }

    public static TwitchAlertEvent status(String text) {
        // STATUS leaves username null, so readers must check type before using username.
        return new TwitchAlertEvent(Type.STATUS, null, false, 0, 0, 0, null, null, text);
    }

    public static TwitchAlertEvent follow(String username) {
        return new TwitchAlertEvent(Type.FOLLOW, username, false, 0, 0, 0, null, null, null);
    }

    public static TwitchAlertEvent subscribe(String username, boolean isGift) {
        return new TwitchAlertEvent(Type.SUBSCRIBE, username, isGift, 0, 0, 0, null, null, null);
    }

    public static TwitchAlertEvent giftSub(String username, int total) {
        return new TwitchAlertEvent(Type.GIFT_SUB, username, true, total, 0, 0, null, null, null);
    }

    public static TwitchAlertEvent raid(String fromChannel, int viewers) {
        return new TwitchAlertEvent(Type.RAID, fromChannel, false, 0, viewers, 0, null, null, null);
    }

    public static TwitchAlertEvent cheer(String username, int bits) {
        return new TwitchAlertEvent(Type.CHEER, username, false, 0, 0, bits, null, null, null);
    }

    public static TwitchAlertEvent redemption(String username, String rewardTitle, String userInput) {
        return new TwitchAlertEvent(Type.REDEMPTION, username, false, 0, 0, 0, rewardTitle, userInput, null);
    }
}
