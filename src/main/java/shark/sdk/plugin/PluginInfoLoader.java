/*
 * Reads a plugin jar's manifest, takes the hex text of its main attribute "info", and RSA-decrypts
 * it with a built-in public key to get the plugin's info bytes. readManifestInfo runs the steps in
 * order: hex decoding of the attribute and of the key, building the key, then decryptChunked. Any
 * exception becomes a PluginException naming the jar path, and an empty decrypted text counts as a
 * failure.
 */
package shark.sdk.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import shark.sdk.plugin.api.PluginInfoSource;

final class PluginInfoLoader implements PluginInfoSource {

    /**
     * Hex text of an X.509-encoded RSA public key, turned into a PublicKey on each load.
     */
    private String publicKeyHex = "30819f300d06092a864886f70d010101050003818d0030818902818100beb886"
            + "4bd92ce9036171f48d0e6de2ffdbb10bdee3c707"
            + "f2be8a28058496fb4e8aeb958c88bcf6c1b0d035"
            + "ce467c0dee0ff88d9ba09e7642ca1257c6a2bea6"
            + "5560d23e83fc2ec45e402141f6e7ad3b25081b4f"
            + "d9b871a35a6aa0133d9fde1e6acdb643bb31a1ae"
            + "1be7d18828699e33a001feb57259ea0c71fe6c97"
            + "94bc95a8950203010001";

    private final String KEY_INFO_IN_JAR = "info";

    private byte[] readManifestInfo(String jarPath) {
        // try-with-resources closes the jar on every path, including the throwing ones.
        try (JarFile jarFile = new JarFile(jarPath)) {
            Manifest manifest = jarFile.getManifest();
            Attributes.Name name = new Attributes.Name(KEY_INFO_IN_JAR);

            // getManifest returns null for a jar without a manifest, and a missing attribute gives
            // null hex text. Either way a NullPointerException follows and is reported as a
            // PluginException.
            Attributes attributes = manifest.getMainAttributes();
            String hex = attributes.getValue(name);

            //信息被加密
            byte[] data = hexToBytes(hex);
            byte[] keyBytes = hexToBytes(publicKeyHex);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            data = decryptChunked(data, publicKey);

            // Both this decoding and the re-encoding below use the platform default charset.
            String value = new String(data);
            if ("".equals(value)) {
                throw new PluginException("load plugin info fail " + jarPath);
            }

            return value.getBytes();
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException("load plugin info fail " + jarPath, e);
        }
    }

    // Decrypts the data in 128-byte RSA blocks with the given public key.
    private static byte[] decryptChunked(byte[] text, PublicKey publicKey)
            throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        int dataSize = text.length;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int offset = 0;
        int index = 0;
        int end;
        // Each pass decrypts the block starting at index * 128. For example, 256 bytes give blocks
        // at offsets 0 and 128, and the loop stops when the offset reaches 256. A last block
        // shorter than 128 bytes is passed as it is.
        while (true) {
            end = dataSize - offset;
            if (end <= 0) {
                break;
            }
            byte[] chunk;
            if (end > 128) {
                // doFinal returns the cipher to its initialized state, so the same instance can
                // decrypt every block.
                chunk = cipher.doFinal(text, offset, 128);
            } else {
                chunk = cipher.doFinal(text, offset, end);
            }
            stream.write(chunk, 0, chunk.length);
            index++;
            offset = index * 128;
        }
        byte[] result = stream.toByteArray();
        stream.close();
        return result;
    }

    /**
     * Odd-length input returns null, and the caller's next step then throws. Digits are looked up
     * in a lowercase table; for example, "a7" gives 10 shifted to 0xa0, ORed with 7, which is
     * 0xa7.
     */
    private static byte[] hexToBytes(String source) {
        if (source.length() % 2 != 0) {
            return null;
        }
        byte[] buffer = new byte[source.length() / 2];
        for (int i = 0; i < source.length(); i += 2) {
            byte b = (byte) 0;
            String hex = "0123456789abcdef";
            b = (byte) (b | (byte) (hex.indexOf(source.charAt(i)) << 4));
            b = (byte) (b | (byte) hex.indexOf(source.charAt(i + 1)));
            buffer[i / 2] = (byte) b;
        }
        return buffer;
    }

    /**
     * jarPath is a file path that is opened as a JarFile.
     */
    @Override
    public final byte[] loadInfo(String jarPath) {
        return readManifestInfo(jarPath);
    }
}
