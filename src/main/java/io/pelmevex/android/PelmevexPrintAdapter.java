package io.pelmevex.android;

import android.content.Context;

/**
 * A printer transport: open() finds and connects the printer, write() sends raw ESC/POS bytes,
 * release() frees the connection.
 */
public abstract class PelmevexPrintAdapter {

    protected Context context;

    public PelmevexPrintAdapter(Context context) {
        this.context = context;
    }

    /** Returns whether a printer was found and connected. */
    public abstract boolean open();

    /** Returns the number of bytes sent, or -1 on failure. */
    public abstract int write(byte[] data);

    public abstract void release();
}
