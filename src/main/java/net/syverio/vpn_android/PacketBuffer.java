/*
 * A growable byte array with separate write and read cursors, using big-endian ints. PacketWriter
 * frames packets in it, and readers take back ints and length-prefixed fields. Reads are not
 * checked against writePos.
 */
package net.syverio.vpn_android;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/*
 * A packet's bytes with a write position and a read position; grows when a write needs room
 */
public class PacketBuffer {
    /**
     * Public so that callers can fill it directly and then call advanceWritePos. ensureRoom may
     * replace the array, so references taken earlier can go stale.
     */
    public byte[] data;
    public int writePos = 0;
    private int readPos = 0;

    public PacketBuffer() {
        this(2048);
    }

    public PacketBuffer(int size) {
        data = new byte[size];
    }

    public void reset() {
        writePos = 0;
        readPos = 0;
    }

    void ensureRoom(int length) {
        if (writePos + length > data.length) {
            // Grows to double the size or to the exact need, whichever is larger: 2048 bytes with
            // writePos 2040 and 20 needed gives 4096.
            data = Arrays.copyOf(data, Math.max(data.length * 2, writePos + length));
        }
    }

    public void advanceWritePos(int length) {
        writePos += length;
    }

    public void writeByte(byte value) {
        ensureRoom(1);
        data[writePos++] = value;
    }

    public void writeInt(int value) {
        ensureRoom(4);
        data[writePos++] = (byte) (value >>> 24);
        data[writePos++] = (byte) (value >>> 16);
        data[writePos++] = (byte) (value >>> 8);
        data[writePos++] = (byte) value;
    }

    //a sized field: its length, then its bytes
    public void writeBytes(byte[] bytes) {
        writeInt(bytes.length);
        // writeInt only made room for its four length bytes, so the body needs its own check.
        ensureRoom(bytes.length);
        System.arraycopy(bytes, 0, data, writePos, bytes.length);
        writePos += bytes.length;
    }

    public void writeString(String value) {
        writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public byte readByte() {
        return data[readPos++];
    }

    public int readInt() {
        // Java evaluates operands left to right, so the bytes are consumed in order. Masking stops
        // sign extension: a byte of 0x80 contributes 0x80, not 0xFFFFFF80.
        return (readByte() & 0xff) << 24 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 8 | readByte() & 0xff;
    }

    public byte[] readSizedBytes() {
        int length = readInt();
        readPos += length;
        return Arrays.copyOfRange(data, readPos - length, readPos);
    }

    //reads a sized field in place: its offset and length go to the arrays, the buffer is returned
    public byte[] readFrame(int[] offset, int[] length) {
        length[0] = readInt();
        offset[0] = readPos;
        readPos += length[0];
        // Nothing is copied, so the field stays valid only until the buffer is reset, overwritten
        // or grown.
        return data;
    }

    public byte getCommand() {
        // Offset 5 is the first payload byte, after PacketWriter's four length bytes and one
        // padding-length byte.
        return data[5];
    }
}
