/*
 * Converts between Minecraft usernames and UUIDs with unauthenticated HTTP GETs. Both share one
 * client, one timeout, and the status and JSON checks in lookup. resolveUsername checks the name
 * locally before any request and turns Mojang's undashed id into a UUID; resolveName removes the
 * dashes before asking. Every failure becomes an IdentityException carrying a message for the user
 * and no cause.
 */
package com.dordevia.abdiksmod.feature.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;

/**
 * Blocking name <-> UUID lookups against Mojang's public profile API (no sign-in needed).
 * Call them off the client thread.
 */
public final class MojangIdentity {

    /** Mojang's profile API and session server; the system properties only exist for pointing at a test server. */
    private static final String API_BASE_URL = System.getProperty("abdiksmod.mojangapi.url", "https://api.mojang.com");
    private static final String SESSION_BASE_URL = System.getProperty("abdiksmod.sessionserver.url", "https://sessionserver.mojang.com");

    /**
     * Used as both the connect timeout and the per-request timeout.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT).build();

    private MojangIdentity() {}

    /** The UUID of the account currently named {@code username}. */
    public static UUID resolveUsername(String username) throws IdentityException {
        // Allows 1 to 16 letters, digits or underscores. This also lets the name go into the URL
        // path without escaping.
        if (username == null || !username.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IdentityException("not a valid Minecraft username");
        }
        String id = lookup(API_BASE_URL + "/users/profiles/minecraft/" + username,
                "no Minecraft account is named " + username).get("id").getAsString();
        // The id must be exactly 32 hex digits before the regex below can split it.
        if (!id.matches("[0-9a-fA-F]{32}")) throw new IdentityException("Mojang sent an unreadable UUID");
        // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
        return UUID.fromString(id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
    }

    /** The current name of the account {@code uuid}. */
    public static String resolveName(UUID uuid) throws IdentityException {
        // The session server takes the UUID in its undashed form.
        return lookup(SESSION_BASE_URL + "/session/minecraft/profile/" + uuid.toString().replace("-", ""),
                "no Minecraft account has the UUID " + uuid).get("name").getAsString();
    }

    /** GET returning the {@code {id, name}} object; 204/404 mean no such account. */
    private static JsonObject lookup(String url, String notFoundMessage) throws IdentityException {
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(REQUEST_TIMEOUT).GET().build();
        HttpResponse<String> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // Only the message is kept; the underlying exception is not attached.
            throw new IdentityException("couldn't reach Mojang: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IdentityException("interrupted while asking Mojang");
        }
        int status = response.statusCode();
        // Mojang answers an unknown account with one of these two codes.
        if (status == 204 || status == 404) throw new IdentityException(notFoundMessage);
        if (status != 200) throw new IdentityException("Mojang answered HTTP " + status);
        try {
            JsonObject profile = JsonParser.parseString(response.body()).getAsJsonObject();
            // Both members must be present, because the callers read them without checking.
            if (!profile.has("id") || !profile.has("name")) throw new IllegalStateException("missing id or name");
            return profile;
        } catch (RuntimeException e) {
            throw new IdentityException("Mojang sent an unreadable profile");
        }
    }

    /** The lookup failed; the message is shown to the user after "Couldn't resolve ...: ". */
    public static class IdentityException extends Exception {
        public IdentityException(String message) {
            super(message);
        }
    }
}
