/*
 * Decodes the tagged binary snapshot format from a DataInputStream for P4Snapshot, P4Peak and
 * Loader. Strings, operation infos and loaders use back-references: a positive id is followed by
 * the full value, which is cached under that id; a negative id returns a value already cached; and
 * zero means null. The caches are supplied by the caller. Each operation info met is turned once
 * into a P4Operation, numbered in order of first appearance and registered with the snapshot.
 */
package com.obnefen.p4.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

class SnapshotReader
{
    private final DataInputStream stream;
    private final Map infoById;
    private final Map infoCache;
    private final Map stringCache;
    private final Map loaderCache;
    private final P4Snapshot snapshot;
    /**
     * Keyed by object identity; a repeated info comes back from infoCache as the same object, so
     * it finds its operation again.
     */
    private final Map operationsByInfo = new IdentityHashMap();
    private int nextId = 0;

    public SnapshotReader(P4Snapshot snapshot, DataInputStream is, Map infoById,
                          Map infoCache, Map stringCache, Map loaderCache)
    {
        this.snapshot = snapshot;
        this.stream = is;
        this.infoById = infoById;
        this.infoCache = infoCache;
        this.stringCache = stringCache;
        this.nextId = 0;
        this.loaderCache = loaderCache;
    }

    /**
     * After tag S, an id of 7 is followed by the UTF text, which is cached as 7; a later -7
     * returns that text without reading more.
     */
    public String readString() throws IOException
    {
        expectByte('S');

        int id = readInt();

        if (id == 0)
        {
            return null;
        }
        else if (id < 0)
        {
            return (String) stringCache.get(new Integer( -id));
        }

        String str = stream.readUTF();

        stringCache.put(new Integer(id), str);

        return str;
    }

    /**
     * Reads no tag byte; readOperation reads it. The new info is cached before its fields are
     * read, so a back-reference to its id met while reading those fields already finds it.
     */
    private Operation readOperationInfo () throws IOException
    {
        int id = readInt();

        if (id == 0)
        {
            return null;
        }
        else if (id < 0)
        {
            id = -id;

            Operation oi = (Operation) infoCache.get(new Integer(id));

            if (oi == null)
            {
                throw new IOException("unknown opearion info, id=" + id);
            }

            return oi;
        }

        Operation oi = new Operation();

        infoCache.put(new Integer(id), oi);

        oi.readFrom(this);

        return oi;
    }

    public long readLong() throws IOException
    {
        return stream.readLong();
    }

    public int readInt() throws IOException
    {
        return stream.readInt();
    }

    /**
     * Operation ids count up from 1 for each reader: the first new info gets 1, the next gets 2.
     */
    public P4Operation readOperation() throws IOException
    {
        expectByte('O');

        Operation oi = readOperationInfo();

        if (oi == null)
        {
            return null;
        }

        P4Operation op = (P4Operation) operationsByInfo.get(oi);

        if(op == null)
        {
            op = new P4Operation(snapshot, oi);
            op.setID(operationsByInfo.size()+1);
            operationsByInfo.put(oi, op);
            snapshot.addOperation(op);
        }

        return op;
    }

    public int available() throws IOException
    {
        return stream.available();
    }

    public Loader readLoader () throws IOException
    {
        expectByte('L');

        int id = readInt();

        if (id == 0)
        {
            return null;
        }
        else if (id < 0)
        {
            id = -id;

            Loader l = (Loader) loaderCache.get(new Integer(id));

            if (l == null)
            {
                throw new IOException("unknown loader, id=" + id);
            }

            return l;
        }

        // Cached before its fields are read, so a parent reference back to this id inside them
        // already resolves.
        Loader l = new Loader();

        loaderCache.put(new Integer(id), l);

        l.readFrom(this);

        return l;
    }

    /**
     * Any byte other than c stops decoding with an IOException that shows both bytes.
     */
    private void expectByte (int c) throws IOException
    {
        byte b = stream.readByte();

        if (b != c)
        {
            throw new IOException("Bad Stream format.  Read '"+(char)b+"' 0x"+ Integer.toString(b)+" expeced '"+((char)c)+"' 0x"+Integer.toString(c));
        }
    }

    /**
     * After tag M come a count and that many entries, each a back-referenced string key and a
     * plain UTF value. A count of zero returns null rather than an empty map, and a negative count
     * returns an empty map.
     */
    public Map readInfoMap() throws IOException
    {
        expectByte('M');
        int n = stream.readInt();

        if(n == 0)
        {
            return null;
        }

        Map tmp = new HashMap();
        for(int i = 0; i < n; i++)
        {
            String key = readString();
            String value = stream.readUTF();

            tmp.put(key,value);
        }
        return tmp;
    }

    public P4Snapshot getSnapshot()
    {
        return snapshot;
    }
}
