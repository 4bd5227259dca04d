// Stand-in: the simulated drive's half of the secure session, for the drive stand-in (test scope only).
package stubs.drive;

import com.renranor.datalock_resources.utils.CPPUtils;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The drive's side of the SRP-6a handshake and message crypto described in {@link CPPUtils}.
 * One instance per simulated drive; {@link #start()} begins a new session.
 */
public class DriveCrypto {

    /** The SRP identity the phone uses. */
    public static final String IDENTITY = "*";
    /** Length of AM1 = A | M1. */
    public static final int AM1_LENGTH = CPPUtils.PUBLIC_VALUE_LENGTH + CPPUtils.PROOF_LENGTH;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String deviceId;
    private SRP6Server server;
    private byte[] masterKey;
    private String keyC = "";
    private String keyS = "";

    public DriveCrypto(String deviceId) {
        this.deviceId = deviceId;
    }

    /** New session: returns the secure-start reply content 01 | salt (8) | B (128) = 137 bytes. */
    public byte[] start() {
        byte[] salt = new byte[CPPUtils.SALT_LENGTH];
        RANDOM.nextBytes(salt);
        SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
        generator.init(CPPUtils.SRP_GROUP, CPPUtils.newDigest());
        BigInteger v = generator.generateVerifier(salt, IDENTITY.getBytes(StandardCharsets.UTF_8),
                deviceId.getBytes(StandardCharsets.UTF_8));
        server = new SRP6Server();
        server.init(CPPUtils.SRP_GROUP, v, CPPUtils.newDigest(), RANDOM);
        BigInteger b = server.generateServerCredentials();
        masterKey = null;
        keyC = "";
        keyS = "";
        return Arrays.concatenate(new byte[]{(byte) CPPUtils.SECURE_START_VERSION}, salt,
                BigIntegers.asUnsignedByteArray(CPPUtils.PUBLIC_VALUE_LENGTH, b));
    }

    /**
     * Rebuilds AM1 from what the phone writes: the 9-byte payloads of its 0x11 frames
     * concatenated (opcode bytes removed) and the 8 bytes after 0x2A.
     */
    public static byte[] assembleAM1(byte[] appended, byte[] last8) {
        return Arrays.concatenate(Arrays.copyOf(appended, AM1_LENGTH - 8), last8);
    }

    /** Checks AM1 (A | M1, 160 bytes); returns M2 (32 bytes), or null when A or M1 is wrong. */
    public byte[] finish(byte[] am1) {
        if (server == null || am1 == null || am1.length != AM1_LENGTH) {
            return null;
        }
        try {
            server.calculateSecret(new BigInteger(1, Arrays.copyOf(am1, CPPUtils.PUBLIC_VALUE_LENGTH)));
            BigInteger m1 = new BigInteger(1, Arrays.copyOfRange(am1, CPPUtils.PUBLIC_VALUE_LENGTH, AM1_LENGTH));
            if (!server.verifyClientEvidenceMessage(m1)) {
                return null;
            }
            byte[] m2 = BigIntegers.asUnsignedByteArray(CPPUtils.PROOF_LENGTH, server.calculateServerEvidenceMessage());
            masterKey = BigIntegers.asUnsignedByteArray(CPPUtils.PROOF_LENGTH, server.calculateSessionKey());
            return m2;
        } catch (CryptoException e) {
            return null;
        }
    }

    /**
     * Derives and keeps the session keys for the key index the phone reads from the 0x2C reply
     * (byte 5's hex text read as decimal). Returns {keyCMD, keyRSP} as hex, or null before finish.
     */
    public String[] sessionKeys(int keyIdx) {
        if (masterKey == null) {
            return null;
        }
        keyC = CPPUtils.deriveSessionKey(masterKey, "CMD", keyIdx);
        keyS = CPPUtils.deriveSessionKey(masterKey, "RSP", keyIdx);
        return new String[]{keyC, keyS};
    }

    /** Encrypts a reply with the RSP key: ciphertext | 4-byte tag. */
    public byte[] encrypt(int counter, byte[] plain) {
        return CPPUtils.getStringByte(CPPUtils.encryptMessage(CPPUtils.bytesString(plain), counter, keyS, ""));
    }

    /** Decrypts a command with the CMD key; null when the counter or the key does not match. */
    public byte[] decrypt(int counter, byte[] frame) {
        String plain = CPPUtils.native_decryptMessage(counter, CPPUtils.bytesString(frame), keyC, "");
        return plain.isEmpty() ? null : CPPUtils.getStringByte(plain);
    }
}
