package com.evnetia.crypto;

import com.talrania.android.utils.common.Base64;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fingerprints that tie signed content to the team room it belongs to.
 */
public final class Fingerprints {

    private Fingerprints() {
    }

    /**
     * The Base64 SHA-256 digest of the team room URL followed by the room identifier. A missing
     * URL or identifier counts as empty text.
     */
    public static String compute(URL teamroomUrl, String roomIdentifier) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((teamroomUrl != null ? teamroomUrl.toExternalForm() : "").getBytes(StandardCharsets.UTF_8));
            digest.update((roomIdentifier != null ? roomIdentifier : "").getBytes(StandardCharsets.UTF_8));
            return Base64.encode(digest.digest()).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
