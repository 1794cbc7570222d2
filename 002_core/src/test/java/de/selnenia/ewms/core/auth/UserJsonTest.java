/*
 * Checks the JSON form of a user: fields are written in snake case and the encrypted password is
 * left out, so reading the text back yields a user with a null hash.
 */
package de.selnenia.ewms.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selnenia.ewms.core.json.JsonUtils;

import org.junit.jupiter.api.Test;

class UserJsonTest {

    @Test
    void restAnswerCarriesTheUserButNotItsPasswordHash() {
        final User user = new User(7);
        user.setDomain("corp");
        user.setLogin("ann");
        user.setFirstName("Ann");
        user.setActive(true);
        user.setEncryptedPassword("stored-hash");

        final String json = JsonUtils.GSON.toJson(user);
        assertTrue(json.contains("\"first_name\": \"Ann\""), json);
        // The hash must not leak into the text at all, not even under a different key.
        assertFalse(json.contains("stored-hash"), json);

        final User read = JsonUtils.GSON.fromJson(json, User.class);
        assertEquals(7, read.getId());
        // The login phrase joins domain and login with a backslash, here corp\ann.
        assertEquals("corp\\ann", read.getLoginPhrase());
        assertTrue(read.isActive());
        assertNull(read.getEncryptedPassword());
    }
}
