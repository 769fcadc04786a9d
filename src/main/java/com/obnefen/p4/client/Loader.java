/*
 * Holds a loader entry from the snapshot stream: its parent loader, a number and a name.
 */
package com.obnefen.p4.client;

import java.io.IOException;

public class Loader
{
    private Loader parent;
    private int id;
    private String name;

    public void readFrom (SnapshotReader is) throws IOException
    {
        parent = is.readLoader();
        id = is.readInt();
        name = is.readString();
    }
}
