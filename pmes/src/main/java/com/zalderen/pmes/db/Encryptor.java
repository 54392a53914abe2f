package com.zalderen.pmes.db;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;

/**
 * Salted password hashing with PBKDF2 (HMAC-SHA256). The same password and salt always give the
 * same hash, which is how checkUserPassword compares a login with the stored hash.
 */
public class Encryptor {

    // The iteration count is the fixed number that DBController passes to the trigger scripts
    static final int ITERATIONS = 2004;
    private static final int KEY_LENGTH = 256;
    private static final int SALT_LENGTH = 16;

    private static final SecureRandom random = new SecureRandom();
    private static final Logger logger = Logger.getLogger("pmes.DB");

    public static byte[] getNextSalt() {
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * Returns null when the hash cannot be computed.
     */
    public static byte[] hash(String password, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            logger.error("Error hashing password", e);
            return null;
        } finally {
            spec.clearPassword();
        }
    }
}
