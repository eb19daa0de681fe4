/*
 * Holds a Deflater or an Inflater, whichever init created for this direction. compress and
 * uncompress copy the buffer, keep the bytes before start as a header, and write their result from
 * start onward.
 */
package com.shared.io;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/*
 * zlib, flushed at the end of every packet
 */
public class DefaultCompression implements Compression {
    private Deflater deflater;
    private Inflater inflater;

    @Override
    public void init(int mode, int level) {
        if (mode == 0) {
            inflater = new Inflater();
        } else {
            deflater = new Deflater(level);
        }
    }

    @Override
    public byte[] compress(byte[] buffer, int start, int[] length) {
        // Here length[0] is an end offset: with start 5 and length[0] 105, 100 bytes are
        // compressed.
        deflater.setInput(buffer, start, length[0] - start);
        byte[] out = Arrays.copyOf(buffer, length[0] + 64);
        int end = start;
        // SYNC_FLUSH pushes out everything given so far, so the peer can inflate this packet
        // without waiting for the next one. Output that fills the array may mean more is pending,
        // so the array doubles and deflation continues.
        while ((end += deflater.deflate(out, end, out.length - end, Deflater.SYNC_FLUSH)) == out.length) {
            out = Arrays.copyOf(out, out.length * 2);
        }
        length[0] = end;
        return out;
    }

    @Override
    public byte[] uncompress(byte[] buffer, int start, int[] length) {
        // Here length[0] is a byte count, unlike in compress. Malformed input surfaces as an
        // IllegalStateException.
        inflater.setInput(buffer, start, length[0]);
        byte[] out = Arrays.copyOf(buffer, start + length[0] * 4 + 64);
        int end = start;
        try {
            while ((end += inflater.inflate(out, end, out.length - end)) == out.length) {
                out = Arrays.copyOf(out, out.length * 2);
            }
        } catch (DataFormatException e) {
            throw new IllegalStateException(e);
        }
        length[0] = end - start;
        return out;
    }
}
