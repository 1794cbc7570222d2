/*
 * Checks that encrypting a password gives the same result each time, so a stored hash can be
 * compared with a later login's hash, and that a changed password or the plain text does not match
 * it.
 */
package de.selnenia.ewms.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class StrongPasswordEncryptorTest {

    @Test
    void hashIsRepeatableSoLoginCanCompareIt() {
        final String stored = new StrongPasswordEncryptor().encryptPassword("s3cret");
        assertEquals(stored, new StrongPasswordEncryptor().encryptPassword("s3cret"));
        assertNotEquals(stored, new StrongPasswordEncryptor().encryptPassword("s3cret!"));
        assertNotEquals("s3cret", stored);
    }
}
