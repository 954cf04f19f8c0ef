/*
 * Saves a key through /abm apikey, makes HypixelSecretStore load it again from storage, checks
 * that the fallback secrets file in the config directory does not hold the key as plain text, and
 * then confirms that clear leaves nothing to load.
 */
package com.dordevia.abdiksmod.feature.partyreq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dordevia.abdiksmod.command.AbmCommand;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** {@code /abm apikey <key>} and {@code /abm apikey clear}: the key store with its fallback file, since no keychain tool runs here. */
class HypixelSecretStoreTest {

    @Test
    void abmApikeySavesAKeyAFreshLoadReadsAndClearRemovesIt() throws Exception {
        assertTrue(AbmCommand.tryExecute("abm apikey my-hypixel-key"));
        // invalidateCache makes the next load read storage instead of returning a value held since
        // the save.
        HypixelSecretStore.invalidateCache();
        assertEquals("my-hypixel-key", HypixelSecretStore.loadApiKey());
        Path secrets = FabricLoader.getInstance().getConfigDir().resolve("abdiksmod_hypixel.secrets");
        // The file is read as UTF-8 and searched for the key text, so it passes only if the key is
        // stored in some other form.
        assertFalse(new String(Files.readAllBytes(secrets), StandardCharsets.UTF_8).contains("my-hypixel-key"));

        AbmCommand.tryExecute("abm apikey clear");
        HypixelSecretStore.invalidateCache();
        // After clear and a fresh load, the store has no key and returns null.
        assertNull(HypixelSecretStore.loadApiKey());
    }
}
