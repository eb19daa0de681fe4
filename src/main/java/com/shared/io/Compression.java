package com.shared.io;

/*
 * One zlib stream for one direction of a connection; each call works in place after a header
 */
public interface Compression {
    //mode 0 inflates, 1 deflates at the given level
    void init(int mode, int level);

    //compresses from start up to length[0] and returns the buffer, with the new end in length[0]
    byte[] compress(byte[] buffer, int start, int[] length);

    //inflates length[0] bytes from start and returns the buffer, with the new length in length[0]
    byte[] uncompress(byte[] buffer, int start, int[] length);
}
