package shark.sdk.utils;

import java.security.MessageDigest;

public final class Md5Utils {



    /**
     * Computes the MD5 digest of the given bytes as a lowercase hex string.
     *
     * @param bytes the bytes to hash.
     * @return the hex digest, or null if the digest could not be computed.
     */
    public static String md5Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytes);
            // Each digest byte becomes exactly two hex characters, so the length is fixed at twice
            // the digest length.
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte digestByte : digest) {
                int value = digestByte & 0xff;
                // A leading zero is added for values below 16, so 0x0a becomes "0a" rather than
                // "a".
                if (value < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(value));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
