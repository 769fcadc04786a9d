/*
 * Wraps another input stream and keeps a running count of the bytes read or skipped through it,
 * which callers read back with getCount. Every operation is passed to the wrapped stream. Reads
 * and skips add to the count, and mark and reset save and restore the count together with the
 * wrapped stream's own position.
 */
package com.obnefen.p4.client;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream
{
    private InputStream is;
    private long count;

    protected CountingInputStream (InputStream is)
    {
        this.is = is;
    }

    public int read() throws IOException
    {
        int i = is.read();

        if (i != -1)
        {
            count++;
        }

        return i;
    }

    public int read(byte[] buf, int off, int len) throws IOException
    {
        int i = is.read(buf, off, len);

        // A return of -1 at end of stream, or of 0, leaves the count unchanged.
        if (i > 0)
        {
            count += i;
        }

        return i;
    }

    public void close() throws IOException
    {
        is.close();
    }

    public int available() throws IOException
    {
        return is.available();
    }

    public long skip(long n) throws IOException
    {
        long i = is.skip(n);
        count += i;

        return i;
    }

    long getCount ()
    {
        return count;
    }

    public boolean markSupported ()
    {
        return is.markSupported();
    }

    long markCount = 0;
    public synchronized void mark(int readlimit)
    {
        is.mark(readlimit);
        markCount = count;
    }

    public synchronized void reset() throws IOException
    {
        is.reset();
        // Restoring the saved count keeps it in step with the rewound stream: mark at 100, read
        // 40, and reset gives 100 again.
        count = markCount;
    }
}
