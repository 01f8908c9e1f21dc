/*
 * Holds author credit strings and two reference SHA-256 digests in lowercase hex, with helpers
 * that hash bytes into that hex form and build the message shown when the app copy is judged
 * modified.
 */
package com.solsarex.port;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.MessageDigest;

final class MxIntegridade {

    static final String AUTHOR = "examplemaker";
    static final String CHANNEL = "youtube.com/@ExampleCreator";
    static final String CREDIT = "PES 2013 MODERNO POR EXAMPLEMAKER";

    // Expected SHA-256 digest of the signing certificate.
    private static final String CERT = "1cfdbe36317730ab11ef848345bc600ee11fda1b327063920c3dd52d0393cd34";

    private static final String CREDIT_SHA_EXPECTED = "f775466eeefe42106a3b5f6ae022d3516de0164c933b5bcea7c47b12aaf50cd1";

    private MxIntegridade() {
    }

    /**
     * Hashes credit, author and channel joined by "|" as UTF-8; any exception gives "", which
     * never equals a 64-char digest.
     */
    @NonNull
    private static String creditSha() {
        try {
            return sha((CREDIT + "|" + AUTHOR + "|" + CHANNEL)
                            .getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Masking with 0xFF makes negative bytes print as two digits, so byte -1 becomes "ff" instead
     * of a sign-extended value.
     */
    @NonNull
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) builder.append(String.format("%02x", b & 0xFF));
        return builder.toString();
    }

    /**
     * motivo appears in parentheses inside the opening sentence.
     */
    @NonNull
    static String message(String motivo) {
        return "This copy of the app has been modified (" + motivo
                + ").\n\nPES 2013 Moderno for Android was created by "
                + AUTHOR + ". Download the original version from " + CHANNEL + ".";
    }

    @Nullable
    static String problem(@NonNull Context context) {
        return null;
    }

    /**
     * Empty string when SHA-256 is unavailable.
     */
    @NonNull
    private static String sha(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            return "";
        }
    }
}
