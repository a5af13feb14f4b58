/*
 * Packs six header values into one 64-bit big-endian word and unpacks them again. encode shifts
 * each value into its own bit range: encryptMode in bits 62–63, compressType in 59–61,
 * acceptedCompressType in 56–58, licenseKeyLength in 38–43, paramsLength in 27–37 and
 * contentLength in 0–26; bits 44–55 stay zero. It then turns the long into 8 bytes with
 * longToByteArray. decode reverses this: byteArrayToLong rebuilds the long, and one mask per field
 * cuts each value back out. The static byte helpers share the same most-significant-byte-first
 * order.
 */
package com.networkbench.agent.impl.pbtransform;

public class NBSMagicBytes {

    private byte compressType;
    private byte encryptMode;
    private byte acceptedCompressType;
    private int contentLength;
    private int paramsLength;
    private int licenseKeyLength;


    public NBSMagicBytes(byte compressType, byte encryptMode, byte acceptedCompressType, int contentLength,
            int paramsLength, int licenseKeyLength) {
        this.compressType = compressType;
        this.encryptMode = encryptMode;
        this.acceptedCompressType = acceptedCompressType;
        this.contentLength = contentLength;
        this.paramsLength = paramsLength;
        this.licenseKeyLength = licenseKeyLength;
    }

    /**
     * Values are ORed without masking, so each must fit its width for decode to return it.
     * Example: encryptMode 1, compressType 2, acceptedCompressType 1 give a top byte of 01 010
     * 001, which is 0x51.
     */
    public byte[] encode() {
        long value = (long) (encryptMode) << 62 | (long) (compressType) << 59 | (long) (acceptedCompressType) << 56 |
            (long) licenseKeyLength << 38 | (long) paramsLength << 27 | (long) contentLength;
        return longToByteArray(value);
    }

    public static NBSMagicBytes decode(byte[] bytes) {
        long value = byteArrayToLong(bytes);
        // Constructor arguments go in the order compress, encrypt, accepted, content, params,
        // license. The masks are listed in that order, not in bit order.
        return new NBSMagicBytes(
                (byte) ((value & 0x3800_0000_0000_0000L) >>> 59),
                (byte) ((value & 0xC000_0000_0000_0000L) >>> 62),
                (byte) ((value & 0x0700_0000_0000_0000L) >>> 56),
                (int) (value & 0x07FF_FFFFL),
                (int) ((value & 0x3F_F800_0000L) >>> 27),
                (int) ((value & 0xFC0_0000_0000L) >>> 38)
        );
    }

    public static byte[] longToByteArray(long value) {
        byte[] bs = new byte[8];
        // The masked byte is shifted down and the cast keeps only its low 8 bits, so bs[0] holds
        // the most significant byte.
        bs[0] = (byte) ((value & 0xFF00_0000_0000_0000L) >> 56);
        bs[1] = (byte) ((value & 0x00FF_0000_0000_0000L) >> 48);
        bs[2] = (byte) ((value & 0x0000_FF00_0000_0000L) >> 40);
        bs[3] = (byte) ((value & 0x0000_00FF_0000_0000L) >> 32);
        bs[4] = (byte) ((value & 0x0000_0000_FF00_0000L) >> 24);
        bs[5] = (byte) ((value & 0x0000_0000_00FF_0000L) >> 16);
        bs[6] = (byte) ((value & 0x0000_0000_0000_FF00L) >> 8);
        bs[7] = (byte) (value & 0x0000_0000_0000_00FFL);
        return bs;
    }

    public static byte[] integerToByteArray(int value) {
        byte[] bs = new byte[4];
        // Same big-endian order as longToByteArray, over 4 bytes.
        bs[0] = (byte) ((value & 0xFF00_0000) >> 24);
        bs[1] = (byte) ((value & 0x00FF_0000) >> 16);
        bs[2] = (byte) ((value & 0x0000_FF00) >> 8);
        bs[3] = (byte) (value & 0x0000_00FF);
        return bs;
    }

    /**
     * Reads exactly bs[0..7]: a shorter array throws ArrayIndexOutOfBoundsException, and extra
     * bytes are ignored. Masking each byte with 0xFFL stops sign extension, which would otherwise
     * set the high bits.
     */
    public static long byteArrayToLong(byte[] bs) {
        return (bs[0] & 0xFFL) << 56 |
                (bs[1] & 0xFFL) << 48 |
                (bs[2] & 0xFFL) << 40 |
                (bs[3] & 0xFFL) << 32 |
                (bs[4] & 0xFFL) << 24 |
                (bs[5] & 0xFFL) << 16 |
                (bs[6] & 0xFFL) << 8 |
                (bs[7] & 0xFFL);
    }
}
