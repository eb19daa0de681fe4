/*
 * Lays out a packet in a PacketBuffer. reset reserves the five header bytes, the payload is
 * written after them, and writeHeader pads the packet and fills the header last.
 */
package net.syverio.vpn_android;

/*
 * Frames a packet in its buffer: int length, byte padding length, payload, padding
 */
public class PacketWriter {
    public final PacketBuffer buffer;

    public PacketWriter(PacketBuffer buffer) {
        this.buffer = buffer;
    }

    //leaves room for the length and the padding length
    public void reset() {
        buffer.reset();
        buffer.writePos = 5;
    }

    //pads the packet to a multiple of the block size, with at least 4 bytes, and writes the header
    public void writeHeader(int blockSize) {
        // With blockSize 16 and writePos 30, padLen is 2, which is under 4, so it becomes 18. That
        // gives end 48, a length of 44 and a padding byte of 18.
        int padLen = blockSize - buffer.writePos % blockSize;
        if (padLen < 4) {
            padLen += blockSize;
        }
        buffer.ensureRoom(padLen);
        int end = buffer.writePos + padLen;
        buffer.writePos = 0;
        // The length counts everything after its own four bytes. The padding bytes themselves are
        // not written here.
        buffer.writeInt(end - 4);
        buffer.writeByte((byte) padLen);
        buffer.writePos = end;
    }
}
