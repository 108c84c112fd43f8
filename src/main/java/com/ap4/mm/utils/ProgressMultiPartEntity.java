/*
 * Multipart entity whose writeTo sends its parts through a counting stream, so the listener hears
 * the running total of bytes written, not each write's size, after every write.
 */
package com.ap4.mm.utils;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart entity that reports to its listener the number of bytes written so far while it is
 * sent.
 */
public class ProgressMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public interface ProgressListener {
        void transferred(long num);
    }

    public ProgressMultiPartEntity(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter is made on each call, so a second writeTo reports from zero again.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * FilterOutputStream would otherwise pass a block on byte by byte, calling the listener
         * once per byte; here the block goes out whole and is counted once, after out.write
         * returns, so bytes of a failing write are not reported.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
