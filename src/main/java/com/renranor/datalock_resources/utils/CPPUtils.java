package com.renranor.datalock_resources.utils;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The secure session with a drive and the message crypto used on it, written in Java in place of
 * the missing native library. Every method is static; handshake state is kept per uuid (the
 * drive's MAC address string), so several drives can be secured at once from different threads.
 *
 * <p>Handshake: SRP-6a (BouncyCastle, RFC 5054 1024-bit group, SHA-256). The identity is the
 * string given to {@link #setIdentity} ("*") and the password is the drive's 8-character device
 * id. Calls, in the order DeviceScanActivity makes them:
 * {@code initSecurestate, setIdentity, composeSecureStart, printSecureState} → drive's secure-start
 * reply → {@code receiveSecureStart, setIdentitySerialNo, generateKey, computeMastersecret,
 * composeSecureFinish} (AM1 goes to the drive) → drive's M2 → {@code receiveSecureFinish} →
 * {@code computeSessionKeyIVCMD, computeSessionKeyIVRSP}.
 *
 * <p>Byte formats (hex text is upper case, no separators):
 * <ul>
 * <li>secure-start reply content: {@code 01 | salt (8) | B (128, big-endian, left-padded)} = 137 bytes</li>
 * <li>AM1: {@code A (128) | M1 (32)} = 160 bytes; M1 = SHA-256(A | B | S), each padded to 128 bytes</li>
 * <li>M2: 32 bytes = SHA-256(A | M1 | S); master key K = SHA-256(S)</li>
 * <li>session key: first 16 bytes of SHA-256(K | "CMD" or "RSP" | keyIdx as 4 bytes big-endian)</li>
 * <li>message: AES-128-GCM, nonce = 8 zero bytes | counter (4 bytes big-endian), no associated
 * data, 4-byte tag; frame = ciphertext (same length as the plaintext) | tag, so a reply of up to
 * 16 plaintext bytes fits a 20-byte notification</li>
 * </ul>
 * No Android classes are used.
 */
public class CPPUtils {

    private static final Logger LOG = Logger.getLogger("CPPUtils");

    /** First byte of the secure-start reply content. */
    public static final int SECURE_START_VERSION = 0x01;
    public static final int SALT_LENGTH = 8;
    /** Length of A and B: the size of the group's modulus. */
    public static final int PUBLIC_VALUE_LENGTH = 128;
    /** Length of M1, M2 and the master key: a SHA-256 digest. */
    public static final int PROOF_LENGTH = 32;
    public static final int SESSION_KEY_LENGTH = 16;
    public static final int TAG_LENGTH = 4;
    public static final SRP6GroupParameters SRP_GROUP = SRP6StandardGroups.rfc5054_1024;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, SecureState> STATES = new ConcurrentHashMap<>();

    private static class SecureState {
        String phase = "INIT";
        String identity;
        String password;
        byte[] salt;
        BigInteger b;
        SRP6Client client;
        BigInteger a;
        BigInteger m1;
        byte[] masterKey;
    }

    public static Digest newDigest() {
        return new SHA256Digest();
    }

    private static SecureState state(String uuid) {
        String key = uuid == null ? "" : uuid;
        SecureState s = STATES.get(key);
        if (s == null) {
            STATES.putIfAbsent(key, new SecureState());
            s = STATES.get(key);
        }
        return s;
    }

    /** Forgets everything known about the session with this drive and starts afresh. */
    public static void initSecurestate(String uuid) {
        STATES.put(uuid == null ? "" : uuid, new SecureState());
    }

    /** Sets the SRP identity ("*"). */
    public static void setIdentity(String identity, String uuid) {
        SecureState s = state(uuid);
        synchronized (s) {
            s.identity = identity;
        }
    }

    /** Sets the SRP identity ("*") and the password: the drive's 8-character device id. */
    public static void setIdentitySerialNo(String identity, String serialNo, String uuid) {
        SecureState s = state(uuid);
        synchronized (s) {
            s.identity = identity;
            s.password = serialNo;
        }
    }

    /**
     * Marks the session as waiting for the drive's secure-start reply. Nothing is sent from here:
     * the service writes the secure-start command itself. Returns whether an identity is set.
     */
    public static boolean composeSecureStart(String uuid) {
        SecureState s = state(uuid);
        synchronized (s) {
            s.phase = "START";
            return s.identity != null;
        }
    }

    /** Logs and returns a summary of the session state (public values only, no secrets). */
    public static String printSecureState(String uuid) {
        SecureState s = state(uuid);
        String text;
        synchronized (s) {
            text = "SecureState[" + uuid + "] phase=" + s.phase
                    + " identity=" + s.identity
                    + " password=" + (s.password == null ? "unset" : "set")
                    + " salt=" + (s.salt == null ? "-" : bytesString(s.salt).replace(" ", ""))
                    + " B=" + (s.b == null ? "-" : "set")
                    + " A=" + (s.a == null ? "-" : "set")
                    + " M1=" + (s.m1 == null ? "-" : "set")
                    + " key=" + (s.masterKey == null ? "-" : "set");
        }
        LOG.info(text);
        return text;
    }

    /**
     * Takes the drive's secure-start reply content as hex ({@code 01 | salt (8) | B}).
     * Returns false, storing nothing, when it is malformed.
     */
    public static boolean receiveSecureStart(String hex, String uuid) {
        byte[] data = getStringByte(hex);
        if (data.length < 1 + SALT_LENGTH + 1 || data.length > 1 + SALT_LENGTH + PUBLIC_VALUE_LENGTH
                || (data[0] & 0xFF) != SECURE_START_VERSION) {
            return false;
        }
        SecureState s = state(uuid);
        synchronized (s) {
            s.salt = Arrays.copyOfRange(data, 1, 1 + SALT_LENGTH);
            s.b = new BigInteger(1, Arrays.copyOfRange(data, 1 + SALT_LENGTH, data.length));
            s.phase = "START_RECEIVED";
        }
        return true;
    }

    /** Makes the phone's ephemeral values (a, A). Needs the salt, the identity and the password. */
    public static boolean generateKey(String uuid) {
        SecureState s = state(uuid);
        synchronized (s) {
            if (s.salt == null || s.identity == null || s.password == null) {
                return false;
            }
            s.client = new SRP6Client();
            s.client.init(SRP_GROUP, newDigest(), RANDOM);
            s.a = s.client.generateClientCredentials(s.salt, s.identity.getBytes(StandardCharsets.UTF_8),
                    s.password.getBytes(StandardCharsets.UTF_8));
            s.m1 = null;
            s.masterKey = null;
            s.phase = "KEY_GENERATED";
            return true;
        }
    }

    /** Computes the shared secret S from the drive's B, and the phone's proof M1. */
    public static boolean computeMastersecret(String uuid) {
        SecureState s = state(uuid);
        synchronized (s) {
            if (s.client == null || s.b == null) {
                return false;
            }
            try {
                s.client.calculateSecret(s.b);
                s.m1 = s.client.calculateClientEvidenceMessage();
                s.phase = "SECRET_COMPUTED";
                return true;
            } catch (CryptoException e) {
                s.phase = "FAILED";
                return false;
            }
        }
    }

    /** Returns AM1 = A (128 bytes) | M1 (32 bytes) as hex; throws when the secret was not computed. */
    public static String composeSecureFinish(String uuid) {
        SecureState s = state(uuid);
        synchronized (s) {
            if (s.a == null || s.m1 == null) {
                throw new IllegalStateException("secure session not ready for finish: " + s.phase);
            }
            s.phase = "FINISH_SENT";
            return bytesString(Arrays.concatenate(BigIntegers.asUnsignedByteArray(PUBLIC_VALUE_LENGTH, s.a),
                    BigIntegers.asUnsignedByteArray(PROOF_LENGTH, s.m1))).replace(" ", "");
        }
    }

    /**
     * Checks the drive's proof M2 (hex). True: the drive knows the device id and the master key
     * is set. False: it does not (or the state is incomplete); the session keys are then "".
     */
    public static boolean receiveSecureFinish(String m2hex, String uuid) {
        byte[] m2 = getStringByte(m2hex);
        SecureState s = state(uuid);
        synchronized (s) {
            s.masterKey = null;
            if (s.client == null || s.m1 == null || m2.length != PROOF_LENGTH) {
                s.phase = "FAILED";
                return false;
            }
            try {
                if (!s.client.verifyServerEvidenceMessage(new BigInteger(1, m2))) {
                    s.phase = "FAILED";
                    return false;
                }
                s.masterKey = BigIntegers.asUnsignedByteArray(PROOF_LENGTH, s.client.calculateSessionKey());
                s.phase = "SECURED";
                return true;
            } catch (CryptoException e) {
                s.phase = "FAILED";
                return false;
            }
        }
    }

    /** The key for commands (phone → drive) as hex, or "" when the handshake did not succeed. */
    public static String computeSessionKeyIVCMD(int keyIdx, String uuid) {
        return sessionKey(uuid, "CMD", keyIdx);
    }

    /** The key for replies (drive → phone) as hex, or "" when the handshake did not succeed. */
    public static String computeSessionKeyIVRSP(int keyIdx, String uuid) {
        return sessionKey(uuid, "RSP", keyIdx);
    }

    private static String sessionKey(String uuid, String label, int keyIdx) {
        SecureState s = state(uuid);
        synchronized (s) {
            return s.masterKey == null ? "" : deriveSessionKey(s.masterKey, label, keyIdx);
        }
    }

    /** First 16 bytes of SHA-256(masterKey | label | keyIdx as 4 bytes big-endian), as hex. */
    public static String deriveSessionKey(byte[] masterKey, String label, int keyIdx) {
        Digest digest = newDigest();
        byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
        byte[] index = intBytes(keyIdx);
        digest.update(masterKey, 0, masterKey.length);
        digest.update(labelBytes, 0, labelBytes.length);
        digest.update(index, 0, index.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return bytesString(Arrays.copyOf(out, SESSION_KEY_LENGTH)).replace(" ", "");
    }

    /**
     * Encrypts hex text (spaces allowed) under a session key with the counter as nonce.
     * Returns ciphertext | 4-byte tag as hex, or "" when the key or the text is not valid hex.
     * The uuid is not used: the key alone decides.
     */
    public static String encryptMessage(String plainHex, int counter, String sessionKey, String uuid) {
        byte[] out = gcm(true, sessionKey, counter, plainHex);
        return out == null ? "" : bytesString(out).replace(" ", "");
    }

    /**
     * Decrypts hex frame (ciphertext | tag) under a session key with the counter as nonce.
     * Returns the plaintext as hex, or "" when the tag does not match (wrong counter, wrong key,
     * damaged frame). The uuid is not used.
     */
    public static String native_decryptMessage(int counter, String encHex, String sessionKey, String uuid) {
        byte[] out = gcm(false, sessionKey, counter, encHex);
        return out == null ? "" : bytesString(out).replace(" ", "");
    }

    private static byte[] gcm(boolean encrypt, String keyHex, int counter, String inputHex) {
        byte[] key = getStringByte(keyHex);
        byte[] input = getStringByte(inputHex);
        if (key.length != SESSION_KEY_LENGTH || inputHex == null
                || (input.length == 0 && inputHex.replaceAll("\\s", "").length() > 0)
                || (!encrypt && input.length < TAG_LENGTH)) {
            return null;
        }
        byte[] nonce = new byte[12];
        System.arraycopy(intBytes(counter), 0, nonce, 8, 4);
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), TAG_LENGTH * 8, nonce));
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        try {
            int len = cipher.processBytes(input, 0, input.length, out, 0);
            len += cipher.doFinal(out, len);
            return Arrays.copyOf(out, len);
        } catch (InvalidCipherTextException e) {
            return null;
        }
    }

    private static byte[] intBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Hex text to bytes; whitespace is ignored, case does not matter. Returns an empty array for
     * null, odd-length or non-hex text.
     */
    public static byte[] getStringByte(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String clean = hex.replaceAll("\\s", "");
        if (clean.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] out = new byte[clean.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(clean.charAt(2 * i), 16);
            int lo = Character.digit(clean.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return new byte[0];
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Bytes to upper-case hex separated by single spaces ("0A 1B"); "" for null or empty. */
    public static String bytesString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0x0F, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0x0F, 16)));
        }
        return sb.toString();
    }
}
