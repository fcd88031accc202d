/*
 * Fetches license and subscription records from a remote service over HTTPS, checks their
 * signatures against an embedded public key, and rejects records whose timestamp is too far from
 * the current time. The static initializer unmasks every string, int and long constant once. Each
 * fetch method derives per-call keys from a caller-supplied number, posts through postRequest, and
 * parses the reply with SettingsParser. It then rebuilds the signed text from record fields and
 * passes it to verifySignature before the time check. Service-side errors are shown to the user
 * through showWarning rather than thrown.
 */
package app;

import app.strings.Settings;
import app.strings.parse.SettingsParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.net.ssl.HttpsURLConnection;

/**
 * Every literal the methods use is read from STRINGS by index, so the order of entries in the
 * packed blocks is fixed by these indices.
 */
public class LicenseVerifier {
    private static final String endpoint;
    private static final String tokenName;
    private static final String keyId;
    private final PublicKey publicKey;
    private static final String[] STRINGS;
    private static final long[] INT_DATA;
    /**
     * Lazily filled boxes of the unmasked values, one slot per entry in INT_DATA; null means not
     * yet computed.
     */
    private static final Integer[] INT_CACHE;
    private static final long[] LONG_DATA;
    private static final Long[] LONG_CACHE;

    static {
        try {
            // Two packed blocks of length-prefixed, XOR-masked entries
            String[] table = new String[42];
            int count = 0;
            String packed = "24H+Ei_38\005\024\011ih\034\002\004\036\004\021\022|\021\010a0F+QiO2\017\0154L JnOa8]7Ko\020a\007$%_,VxY\010%8Y,Gxc%\0071/@!Q~^\012-4L JnO\0109\022\015-4L JnOl6J<\011,\033\0154L JnOa<A6SxXa4\\ePrEa2C!\036=%))[5W'\005n1F&AsY$sN5T3^$.[\177\034)\036rrC,GxD28\005$/]*V\024\022(M6GoC1)F*J=O3/@7\036=\00411N+\015-4L JnO\036)@.As\036\0103Y$HtNa.Z'W~X(-[,Ks\01224H+Ei_38\005\024\011ih\034*))[5W'\005n1F&AsY$sN5T3^$.[\177\034)\036rr\\0FnI34_1MrD\256lp\002h\011_o\006\024aetHh\015\024leoXslp\002h\011Pl**j2}Ua.\007f?N-i\000\014v\014orp\010'Eu`\\{\"\031~\"eX~*9{0PO\001\013\021{1GKF*\034X7lw\022\0306\037s~wC66D\034\\Ey\030\031x$bJS\011>m\010s2y9\032ar\026NH\020jB|\027uk8\031g\001podq\015\0001HM\037+$x\006\017I\033&`\022h\0110\007l\030a\001\004M\177\003\021f\006\004Vo\030p\002h\0110\036))[5W'\005n1F&AsY$sN5T3^$.[\177\034)\036rr";
            int packedLength = "24H+Ei_38\005\024\011ih\034\002\004\036\004\021\022|\021\010a0F+QiO2\017\0154L JnOa8]7Ko\020a\007$%_,VxY\010%8Y,Gxc%\0071/@!Q~^\012-4L JnO\0109\022\015-4L JnOl6J<\011,\033\0154L JnOa<A6SxXa4\\ePrEa2C!\036=%))[5W'\005n1F&AsY$sN5T3^$.[\177\034)\036rrC,GxD28\005$/]*V\024\022(M6GoC1)F*J=O3/@7\036=\00411N+\015-4L JnO\036)@.As\036\0103Y$HtNa.Z'W~X(-[,Ks\01224H+Ei_38\005\024\011ih\034*))[5W'\005n1F&AsY$sN5T3^$.[\177\034)\036rr\\0FnI34_1MrD\256lp\002h\011_o\006\024aetHh\015\024leoXslp\002h\011Pl**j2}Ua.\007f?N-i\000\014v\014orp\010'Eu`\\{\"\031~\"eX~*9{0PO\001\013\021{1GKF*\034X7lw\022\0306\037s~wC66D\034\\Ey\030\031x$bJS\011>m\010s2y9\032ar\026NH\020jB|\027uk8\031g\001podq\015\0001HM\037+$x\006\017I\033&`\022h\0110\007l\030a\001\004M\177\003\021f\006\004Vo\030p\002h\0110\036))[5W'\005n1F&AsY$sN5T3^$.[\177\034)\036rr".length();
            // The first entry in the first block is 9 chars long; every later entry's length is
            // the char stored just after the previous entry.
            int entryLength = '\t';
            boolean secondBlock = false;
            // Starts at -1 because the loop increments pos before reading, so the first substring
            // begins at index 0.
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + entryLength).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    // The mask repeats every 7 characters and restarts at each entry, since k
                    // counts from 0 within the entry.
                    switch (k % 7) {
                        case 0:
                            mask = 65;
                            break;
                        case 1:
                            mask = 93;
                            break;
                        case 2:
                            mask = 47;
                            break;
                        case 3:
                            mask = 69;
                            break;
                        case 4:
                            mask = 36;
                            break;
                        case 5:
                            mask = 29;
                            break;
                        default:
                            mask = 42;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ mask);
                }
                // Interning makes each decoded literal the canonical pooled instance, as if it had
                // been written as a constant.
                table[count++] = new String(chars).intern();
                pos += entryLength;
                // Example: a 9-char entry at 0..8 leaves pos at 9, so the next length is read from
                // charAt(9), and the loop's pos++ moves to 10, where that entry starts.
                if (pos < packedLength) {
                    entryLength = packed.charAt(pos);
                    continue;
                }
                // The first time the first block runs out, the loop switches to the second block;
                // the second time, it stops.
                if (secondBlock) {
                    break;
                }
                secondBlock = true;
                // The second block keeps filling the same table after the first block's entries,
                // with its own first length of 7.
                packed = "-4L JnO\01124H+Ei_38\007$9F1MrD\032lp\002h\011_o\006\024aetHh\015\024leoXslp\002h\011\010a0F+QiO2\01154B WiK,-\011-4L JnO\0109\010%8Y,Gxc% \022(M6GoC1)F*J=K/.X V=C2}[*K=E-9\025e\017\022\025nw\021+]()G\000gYy\000\030lp\002h\011Xd\005}\177\020fQc\002}d\000}0\007lp\002\01154B WiK,-\011-4L JnO\0109\031\0103Y$HtNa1F&AsY$}\\,CsK5(] \00638A Sn\017\0154L JnOa\012N7JtD&\020-4L JnOo<_5\012iO2)\012g9J3M~O\0109\022\0142(M6GoC1)F*J\005$/]*V";
                packedLength = "-4L JnO\01124H+Ei_38\007$9F1MrD\032lp\002h\011_o\006\024aetHh\015\024leoXslp\002h\011\010a0F+QiO2\01154B WiK,-\011-4L JnO\0109\010%8Y,Gxc% \022(M6GoC1)F*J=K/.X V=C2}[*K=E-9\025e\017\022\025nw\021+]()G\000gYy\000\030lp\002h\011Xd\005}\177\020fQc\002}d\000}0\007lp\002\01154B WiK,-\011-4L JnO\0109\031\0103Y$HtNa1F&AsY$}\\,CsK5(] \00638A Sn\017\0154L JnOa\012N7JtD&\020-4L JnOo<_5\012iO2)\012g9J3M~O\0109\022\0142(M6GoC1)F*J\005$/]*V".length();
                entryLength = 7;
                pos = -1;
            }
            STRINGS = table;
            tokenName = STRINGS[16];
            endpoint = STRINGS[21];
            keyId = STRINGS[10];

            // Big-endian 8-byte values, masked with a fixed seed
            long seedMask = 20728801644389L;
            long[] intData = new long[2];
            int intSlot = 0;
            // This string is 16 chars long, so the loop yields exactly 2 values, filling both
            // slots of intData.
            String packedInts = "y\306\301\357:\371G6p0\275\364\341_\265n";
            int packedIntsLength = "y\306\301\357:\371G6p0\275\364\341_\265n".length();
            int intOffset = 0;
            do {
                int start = intOffset;
                intOffset += 8;
                // Each char here is at most 0xFF, so ISO-8859-1 turns each one into exactly one
                // byte.
                byte[] bytes = packedInts.substring(start, intOffset).getBytes("ISO-8859-1");
                // The 8 bytes are assembled most significant first, then XORed with the shared
                // seed; a second mask is applied later by decodeInt.
                intData[intSlot++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seedMask;
            } while (intOffset < packedIntsLength);
            INT_DATA = intData;
            // Boxed cache so each value is unmasked only on first use.
            INT_CACHE = new Integer[2];

            long[] longData = new long[2];
            int longSlot = 0;
            // Also 16 chars, giving exactly 2 long values.
            String packedLongs = "#\362\315\320Km\372\243\030\261!\001\003\340\305\016";
            int packedLongsLength = "#\362\315\320Km\372\243\030\261!\001\003\340\305\016".length();
            int longOffset = 0;
            do {
                int start = longOffset;
                longOffset += 8;
                byte[] bytes = packedLongs.substring(start, longOffset).getBytes("ISO-8859-1");
                longData[longSlot++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seedMask;
            } while (longOffset < packedLongsLength);
            LONG_DATA = longData;
            LONG_CACHE = new Long[2];
        } catch (Throwable thrown) {
            // Checked exceptions such as an unsupported charset escape the initializer unwrapped
            // by the compiler's checks; the JVM still wraps non-Error throwables in
            // ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Key parsing happens once per instance, so a malformed key makes the constructor throw.
     */
    public LicenseVerifier() throws Exception {
        String PUBLIC_KEY = STRINGS[20];
        this.publicKey = parsePublicKey(new Object[]{PUBLIC_KEY});
    }

    /**
     * params holds the key number as a Long, then the license id and device id as Strings; a wrong
     * type throws ClassCastException. Returns null after showing a warning when the reply reports
     * an error.
     */
    public Settings fetchLicense(Object[] params) throws Exception {
        long keynumber = (long) params[0];
        String licenseId = (String) params[1];
        String deviceId = (String) params[2];
        // Each step gets its own key by XORing the caller's number with a different constant, so
        // parser construction, the request and parsing all depend on that one number.
        long parserKey = keynumber ^ 0x33b316b3d198L;
        long requestKey = keynumber ^ 0x6d99a0846509L;
        long parseKey = keynumber ^ 0x33106e716020L;
        SettingsParser parser = new SettingsParser(parserKey);

        String URL = STRINGS[12];
        String jsonResponse = postRequest(new Object[]{URL, requestKey, licenseId, deviceId});
        Settings response = (Settings) parser.parse(new Object[]{jsonResponse, parseKey});

        // An error field in the reply is logged, shown to the user, and ends the call with null
        // instead of an exception.
        if (response.containsKey(STRINGS[13])) {
            System.err.println(STRINGS[5] + response.get(STRINGS[13]));
            String error = (String) response.get(STRINGS[13]);
            this.showWarning(new Object[]{error});
            return null;
        }
        Settings license = (Settings) response.get(STRINGS[22]);
        String signature = (String) response.get(STRINGS[0]);

        // The array length comes from decodeInt; the caller's number must make it resolve to a
        // valid slot, or an ArrayIndexOutOfBoundsException is thrown.
        CharSequence[] parts = new CharSequence[decodeInt(17435, 0x56a76495a3ebceb7L ^ keynumber)];
        parts[0] = license.get(STRINGS[28]).toString();
        parts[1] = license.get(STRINGS[27]).toString();
        parts[2] = license.get(STRINGS[7]).toString();
        parts[3] = license.get(STRINGS[8]).toString();
        parts[4] = license.get(STRINGS[6]).toString();
        parts[5] = license.get(STRINGS[24]).toString();
        // Fields are joined with no separator, so the text must match, byte for byte, what the
        // signer concatenated, in this field order.
        String dataToVerify = String.join("", parts);
        // The signature field is standard Base64; a missing field gives null and a
        // NullPointerException here.
        byte[] data = Base64.getDecoder().decode(signature);

        if (!verifySignature(new Object[]{dataToVerify.getBytes(StandardCharsets.UTF_8), data, this.publicKey})) {
            throw new SecurityException(STRINGS[35]);
        }

        // abs() makes timestamps in the future count as well: a record stamped 90 minutes ahead or
        // behind both give 90.
        long minutesDiff = Duration.between(Instant.parse(license.get(STRINGS[27]).toString()), Instant.now()).abs().toMinutes();

        // The allowed age in minutes is itself a masked constant unlocked by the caller's number;
        // a larger difference throws.
        if (minutesDiff > decodeLong(14182, 0xc9368aad27f732eL ^ keynumber)) {
            throw new SecurityException(STRINGS[11] + minutesDiff + STRINGS[4]);
        }

        return license;
    }

    /**
     * Follows the same request, parse, signature and freshness steps as fetchLicense, with its own
     * key constants, endpoint, fields and limits.
     */
    public Settings fetchSubscription(Object[] params) throws Exception {
        long keynumber = (long) params[0];
        String licenseId = (String) params[1];
        String deviceId = (String) params[2];
        long parserKey = keynumber ^ 0x6153b0170f49L;
        long requestKey = keynumber ^ 0x3f790620bbd8L;
        long parseKey = keynumber ^ 0x61f0c8d5bef1L;
        SettingsParser parser = new SettingsParser(parserKey);

        String URL = STRINGS[19];
        String jsonResponse = postRequest(new Object[]{URL, requestKey, licenseId, deviceId});
        Settings response = (Settings) parser.parse(new Object[]{jsonResponse, parseKey});

        // The presence check uses one key while the logged and shown message is read from another,
        // as written.
        if (response.containsKey(STRINGS[41])) {
            System.err.println(STRINGS[14] + response.get(STRINGS[13]));
            String error = (String) response.get(STRINGS[13]);
            this.showWarning(new Object[]{error});
            return null;
        }
        Settings license = (Settings) response.get(STRINGS[40]);
        String signature = (String) response.get(STRINGS[23]);

        // Five fields form the signed text here, again joined with no separator.
        String dataToVerify = String.join("",
                license.get(STRINGS[34]).toString(),
                license.get(STRINGS[33]).toString(),
                license.get(STRINGS[29]).toString(),
                license.get(STRINGS[15]).toString(),
                license.get(STRINGS[36]).toString());
        byte[] data = Base64.getDecoder().decode(signature);

        if (!verifySignature(new Object[]{dataToVerify.getBytes(StandardCharsets.UTF_8), data, this.publicKey})) {
            throw new SecurityException(STRINGS[17]);
        }

        long minutesDiff = Duration.between(Instant.parse(license.get(STRINGS[27]).toString()), Instant.now()).abs().toMinutes();

        if (minutesDiff > decodeLong(2250, 0x37d0d69b3c569252L ^ keynumber)) {
            throw new SecurityException(STRINGS[30] + minutesDiff + STRINGS[26]);
        }

        return license;
    }

    /**
     * params holds the endpoint URL, a key number (Long), the license id and the device id.
     * Returns the whole response body as one string.
     */
    private String postRequest(Object[] params) throws Exception {
        String endpoint = (String) params[0];
        long keynumber = (long) params[1];
        String licenseID = (String) params[2];
        String deviceId = (String) params[3];

        HttpsURLConnection conn = (HttpsURLConnection) new URL(endpoint).openConnection();
        // The connection is accepted only when the host name equals one fixed table entry; any
        // other host fails the TLS handshake.
        conn.setHostnameVerifier((hostname, session) -> STRINGS[38].equals(hostname));
        conn.setRequestMethod(STRINGS[3]);
        conn.setDoOutput(true);

        // Both ids are URL-encoded with charset names taken from the table, then sent as a
        // form-style body.
        String postData = STRINGS[9] + URLEncoder.encode(licenseID, STRINGS[18]) + STRINGS[39]
                + URLEncoder.encode(deviceId, STRINGS[1]);

        // try-with-resources closes the output stream, completing the request body before the
        // response code is read.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(postData.getBytes(StandardCharsets.UTF_8));
        }

        InputStream is;
        // Codes below the decoded threshold are read from the normal stream; higher codes are read
        // from the error stream, so error bodies still reach the parser.
        if (conn.getResponseCode() < decodeInt(14292, 0x5f517517d8c95870L ^ keynumber)) {
            is = conn.getInputStream();
        } else {
            is = conn.getErrorStream();
        }

        // readLine strips line breaks, so a multi-line body is returned with its lines run
        // together. The reader uses the platform default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }

    /**
     * params holds one encoded key string. Both patterns are regular expressions because
     * replaceAll is used.
     */
    private PublicKey parsePublicKey(Object[] params) throws Exception {
        String PUBLIC_KEY = (String) params[0];
        String publicKeyPEM = PUBLIC_KEY.replaceAll(STRINGS[25], "")
                .replaceAll(STRINGS[32], "");
        // The basic Base64 decoder rejects characters outside its alphabet, so anything the two
        // patterns leave behind, line breaks included, makes decoding throw.
        byte[] decoded = Base64.getDecoder().decode(publicKeyPEM);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
        // The key bytes are read as an X.509 SubjectPublicKeyInfo structure, using the algorithm
        // name from the table.
        return KeyFactory.getInstance(STRINGS[2]).generatePublic(keySpec);
    }

    /**
     * params holds the signed bytes, the signature bytes and the key. A fresh Signature is created
     * per call, so calls share no state.
     */
    private boolean verifySignature(Object[] params) throws Exception {
        byte[] dataToVerify = (byte[]) params[0];
        byte[] data = (byte[]) params[1];
        PublicKey publicKey = (PublicKey) params[2];
        Signature signature = Signature.getInstance(STRINGS[31]);
        signature.initVerify(publicKey);
        signature.update(dataToVerify);
        return signature.verify(data);
    }

    /**
     * Can be called from any thread: the alert is queued onto the JavaFX application thread and
     * this method returns at once.
     */
    public void showWarning(Object[] params) {
        String message = (String) params[0];
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(STRINGS[37]);
            alert.setHeaderText(null);
            // showAndWait blocks that event only until the user closes the alert; the calling
            // thread has already moved on.
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    // Lazily unmasks an int constant selected by the index/mask pair
    private static int decodeInt(int index, long mask) {
        // The low 15 bits of the mask and a fixed constant are XORed with index to choose the
        // slot; with only 2 slots, any other result throws.
        int slot = index ^ (int) (mask & 0x7fffL) ^ 0x4c4e;
        // The value is unmasked with the mask of the first call to reach this slot, and later
        // calls return that cached value whatever mask they pass.
        if (INT_CACHE[slot] == null) {
            INT_CACHE[slot] = (int) (INT_DATA[slot] ^ mask);
        }
        return INT_CACHE[slot];
    }

    // Lazily unmasks a long constant selected by the index/mask pair
    private static long decodeLong(int index, long mask) {
        // Unlike decodeInt, the XOR uses the mask's low 32 bits and the result is then cut to 15
        // bits; it must still land on slot 0 or 1.
        int slot = (index ^ (int) mask ^ 0x2aa) & 0x7fff;
        if (LONG_CACHE[slot] == null) {
            LONG_CACHE[slot] = LONG_DATA[slot] ^ mask;
        }
        return LONG_CACHE[slot];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
