/*
 * Holds a subscriber and account pair with its last sync time, and writes it to a stream as two
 * modified-UTF strings followed by that time in epoch milliseconds.
 */
package com.nordenia.leaplibrary.messaging.impl.entities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class M4ULastSync
{
    public String subscriberId;
    public String accountCode;
    public Date lastSync;

    /**
     * Reads fields in the same order writeObject writes them, so any change to one method must be
     * matched in the other.
     */
    public void readObject(DataInputStream in)
            throws IOException
    {
        subscriberId = in.readUTF();
        accountCode = in.readUTF();
        lastSync = new Date(in.readLong());
    }

    public void writeObject(DataOutputStream out)
            throws IOException
    {
        out.writeUTF(subscriberId);
        out.writeUTF(accountCode);
        out.writeLong(lastSync.getTime());
    }
}
