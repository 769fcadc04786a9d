/*
 * Represents one node of a tree of timed operation records, called peaks, inside a profile
 * snapshot. Each peak carries its operation, invocation count, accumulated time, finish position
 * and loader number. A tree is built from the binary stream by readFrom or from saved XML by
 * initFrom; both recurse into children that point back to their parent, and writeXML writes the
 * form that initFrom reads. Equality compares the numbers and the child trees, which lets subtract
 * use a hash set to drop peaks also found in another snapshot and then move the survivors'
 * operations into the result snapshot.
 */
package com.obnefen.p4.client;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class P4Peak
{
    P4Operation operation;
    /**
     * Accumulated time; getStartTime subtracts it from finish.
     */
    long time;

    private final P4Peak parent;
    /**
     * Set only by readFrom or initFrom, and the methods that walk the tree expect it to be set.
     */
    private transient P4Peak[] children;
    /**
     * -1 marks the local time as not yet computed.
     */
    private transient long localTime = -1;

    private int invocationCount;
    private int loaderID;
    private Map info;
    private long finish;

    /**
     * Sums only the loader number, time and finish, which equals also compares, so equal peaks
     * hash alike. For example, loader 2, time 30 and finish 100 give 132.
     */
    public int hashCode()
    {
        return (int) (loaderID + time + finish);
    }

    public boolean equals(Object peak)
    {

        if(peak instanceof P4Peak)
        {
            P4Peak other = (P4Peak) peak;

            // Children must agree in presence and length, and then pair by pair in order through
            // equals. Operation and extra info are not compared.
            if(  finish == other.finish
              && time == other.time
              && loaderID == other.loaderID
              && invocationCount == other.invocationCount
              && (children == null) == (other.children == null)
              && (children == null || children.length == other.children.length)
              ) {
                for (int i = 0; children != null && i < children.length; i++)
                {
                    if(!children[i].equals(other.children[i])) {
                        return false;
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public P4Peak( P4Peak parent)
    {
        this.parent = parent;
    }

    /**
     * Sets finish to the given position and copies the loader number from the call. Time,
     * operation and children are left unset.
     */
    public P4Peak( P4Call call, long pos)
    {
        parent = null;
        finish = pos;
        loaderID = call.getLoaderID();
    }

    private boolean eq(Object a, Object b)
    {
        if (a == b)
        {
            return true;
        }

        if (a == null)
        {
            return false;
        }

        try
        {
            return a.equals(b);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Prints this peak, then each child one level deeper with two more spaces of indent. The peak
     * that is the same object as focus is tagged, and a missing operation prints cid -1 and NULL.
     */
    public void print(PrintStream os, String indent, P4Peak focus)
    {
        os.print(indent);
        os.print("time:");
        os.print(time);

        os.print(" cid:");
        os.print(operation == null ? -1 : operation.getID());
        os.print(" ");

        if (this == focus)
        {
            os.print("**FOCUS** ");
        }

        if (getOperation() == null)
        {
            os.println("NULL");
        }
        else
        {
            getOperation().println(os);
        }

        for (int i = 0; i < children.length; i++)
        {
            children[i].print(os, indent + "  ", focus);
        }
    }

    public P4Peak[] getChildren()
    {
        return children;
    }

    public long getAccumulatedTime()
    {
        return time;
    }

    public P4Operation getOperation()
    {
        return operation;
    }

    public int getLoaderID()
    {
        return loaderID;
    }

    /**
     * Subtracts each direct child's accumulated time from this peak's and caches the result. For
     * example, time 100 with children of 30 and 20 gives 50.
     */
    public long getLocalTime()
    {
        if (localTime == -1)
        {
            long tmp = time;
            P4Peak[] children = getChildren();

            for (int i = 0; i < children.length; i++)
            {
                tmp -= children[i].time;
            }
            localTime = tmp;
        }
        return localTime;
    }

    public int getInvocationCount()
    {
        return invocationCount;
    }

    public Map getExtraInfo()
    {
        return info;
    }

    /**
     * Writes a self-closing element when there are no children; otherwise it writes an opening
     * tag, each child one space deeper and a closing tag. The operation must be set, because its
     * id is written.
     */
    public void writeXML(String indent, PrintWriter os)
    {
        P4Peak[] children = getChildren();

        os.println(indent
                   + "<peak operation=\""
                   + getOperation().getID() + "\" "
                   + "invocations=\""
                   + getInvocationCount() + "\" "

                   + "time=\""
                   + getAccumulatedTime() + "\" "
                   + "finishtime=\""
                   + this.finish + "\" "

                   +"context=\""
                   + getLoaderID() + "\" " + (children.length == 0 ? "/"
                                              : "") + ">");

        if (children.length != 0)
        {
            for (int i = 0; i < children.length; i++)
            {
                children[i].writeXML(indent + " ", os);
            }

            os.println(indent + "</peak>");
        }
    }

    /**
     * Reads, in stream order, the operation, invocation count, time, info map and a child count,
     * then that many children, each read recursively with this peak as parent. Finish and loader
     * number are not read here. A negative count throws an IOException.
     */
    public void readFrom( SnapshotReader is) throws IOException
    {
        operation = is.readOperation();
        invocationCount = is.readInt();
        time = is.readLong();
        info = is.readInfoMap();

        int n = is.readInt();

        if (n < 0)
        {
            throw new IOException("bad peak count: " + n);
        }

        List cl = new ArrayList();

        for (int i = 0; i < n; i++)
        {
            P4Peak child = new P4Peak(this);
            child.readFrom(is);
            cl.add(child);
        }

        children = (P4Peak[]) cl.toArray(new P4Peak[cl.size()]);
    }

    /**
     * For example, finish 500 and time 120 give a start of 380.
     */
    public long getStartTime()
    {
        return finish-time;
    }

    public P4Peak getParent()
    {
        return parent;
    }

    /**
     * Reads the attributes that writeXML writes and looks up the operation by its id text, which
     * gives null if the id is not in opIDMap. Only child elements named peak become children, so
     * text nodes are skipped. A missing numeric attribute makes the parse throw.
     */
    public void initFrom (Map opIDMap, Node n)
    {
        invocationCount = Integer.parseInt(getAttributeText(n, "invocations"));
        loaderID = Integer.parseInt(getAttributeText(n,"context"));
        time = Long.parseLong(getAttributeText(n, "time"));
        finish = Long.parseLong(getAttributeText(n, "finishtime"));
        operation = (P4Operation)opIDMap.get(getAttributeText(n, "operation"));

        List cl = new ArrayList();
        NodeList nl = n.getChildNodes();
        for(int i = 0; i < nl.getLength(); i++ ) {
            Node child = nl.item(i);
            if("peak".equals(child.getNodeName())) {
                P4Peak peak = new P4Peak(this);
                peak.initFrom(opIDMap, child);
                cl.add(peak);
            }
        }
        children = (P4Peak[]) cl.toArray(new P4Peak[cl.size()]);

    }

    private String getAttributeText(Node context, String attrName) {
        Node node = context.getAttributes().getNamedItem(attrName);
        if(node == null)
        {
            return null;
        }
        return node.getNodeValue();
    }

    /**
     * Only the root ancestor's loader number decides the result: the peak is hidden when that
     * number is in the set. A null or empty set hides nothing.
     */
    public boolean isHidden(Set hidden_ids)
    {
        if(hidden_ids == null || hidden_ids.isEmpty()) {
            return false;
        }
        if(parent == null)
        {
            return hidden_ids.contains(new Integer(getLoaderID()));
        }
        else
        {
            return parent.isHidden(hidden_ids);
        }
    }

    /**
     * Replaces the operation throughout this subtree with the matching one owned by snap, which
     * creates it there if it is absent.
     */
    private void rebuildOpReferences( P4Snapshot snap)
    {
        this.operation = snap.getOrCloneOperation(this.operation);
        for(int i = 0; i < children.length;i++)
        {
            children[i].rebuildOpReferences(snap);
        }
    }

    /**
     * Keeps the peaks of aa that have no equal peak in bb. Duplicates within aa collapse to one,
     * and the result order follows the set. The kept peak objects themselves are changed so that
     * their operations belong to snap.
     */
    public static P4Peak[]subtract( P4Snapshot snap, P4Peak[] aa, P4Peak[]bb)
    {
        HashSet res = new HashSet();
        for(int a = 0; a < aa.length; a ++)
        {
            res.add(aa[a]);
        }
        for(int b = 0; b < bb.length; b++)
        {
            res.remove(bb[b]);
        }

        // Now rebuild the operation references to point into snap
        for (Iterator it = res.iterator(); it.hasNext();)
        {
            P4Peak peak = (P4Peak)it.next();
            peak.rebuildOpReferences(snap);
        }

        return (P4Peak[]) res.toArray(new P4Peak[res.size()]);
    }
}
