package com.tata.skycore.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the SDK maker's core library: the key of a licence, here the SHA-256 of its text
 * in hex ("" for none), not the maker's own derivation.
 */
public class SkyStringUtil {

    public static String getNMLicence(String licence) {
        if (licence == null || licence.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(licence.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
