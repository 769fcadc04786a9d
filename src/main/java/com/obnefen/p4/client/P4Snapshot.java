/*
 * Holds one profile snapshot: VM id, origin label, end time and span, root call trees, loaders,
 * operations keyed by their info, and a set of peaks. It is filled from the binary protocol
 * through a SnapshotReader by readFrom or readVMinfo, or from XML by readXML, and writeXML writes
 * the layout that readXML parses. Subtracting one snapshot from another yields a new snapshot
 * whose calls and peaks are the differences and whose operations are re-created inside it. Derived
 * arrays and totals are computed lazily and cached; addPeaks, removePeaks and addOperation clear
 * the matching array cache.
 */
package com.obnefen.p4.client;

import com.obnefen.p4.api.P4Timestamp;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class P4Snapshot implements P4Timestamp
{
    private String serverVMID;
    private String origin = "unknown";
    private P4Call[] roots;

    /**
     * Maps each operation info to the P4Operation that represents it here; operationsCache holds
     * the values as an array.
     */
    private Map operations = new HashMap();
    private P4Operation[] operationsCache;

    private long snapTime;
    private long timeSpan;
    /**
     * -1 means the roots have not yet been summed.
     */
    private long totalTime = -1;
    private Loader[] loaders;

    /**
     * As a hash set, this stores peaks that are equal under P4Peak.equals only once.
     */
    private Set peaksSet = new HashSet();
    private P4Peak[] peaksCache;

    private Set loader_ids;
    private Set lastHidden;
    private long hiddenTotalTime = -1;

    private String agentName;

    public P4Snapshot() {

    }

    /**
     * Reads, in order, a start marker, the VM id, snapshot time, time span, a root count and that
     * many calls, a loader count and that many loaders, and an end marker. A wrong marker or a
     * negative count throws an IOException. Bytes left over afterwards are only reported on
     * standard output.
     */
    public void readFrom(SnapshotReader is) throws IOException
    {
        int magic = is.readInt();

        if (magic != 0xCAFEBABE)
        {
            throw new IOException("bad magic");
        }

        serverVMID = is.readString();
        snapTime = is.readLong();
        timeSpan = is.readLong();
        int numTraces = is.readInt();

        if (numTraces < 0)
        {
            throw new IOException("bad trace count: " + numTraces);
        }

        List rootList = new ArrayList();

        for (int i = 0; i < numTraces; i++)
        {
            P4Call root = new P4Call(null);
            root.readFrom(is);
            rootList.add(root);
        }

        roots = (P4Call[]) rootList.toArray(new P4Call[rootList.size()]);

        int numLoaders = is.readInt();

        if (numLoaders < 0)
        {
            throw new IOException("bad loader count: " + numLoaders);
        }

        List loaderList = new ArrayList();

        for (int i = 0; i < numLoaders; i++)
        {
            loaderList.add(is.readLoader());
        }

        loaders = (Loader[]) loaderList.toArray(new Loader[loaderList.size()]);

        magic = is.readInt();

        if (magic != 0xEBABEFAC)
        {
            throw new IOException("bad end-of-stream marker");
        }

        int left = is.available();

        if (left != 0)
        {
            System.out.println("P4: Protocol error, #" + left
                               + "bytes leftover...");
        }
    }

    public void addPeaks(P4Peak[] ps) {
        for (int i = 0; i < ps.length; i++)
        {
            peaksSet.add(ps[i]);
        }

        peaksCache = null;
    }

    public void removePeaks(P4Peak[] ps) {
        for (int i = 0; i < ps.length; i++)
        {
            peaksSet.remove(ps[i]);
        }

        peaksCache = null;
    }

    public P4Call[] getRoots()
    {
        return roots;
    }

    public String getServerVMID()
    {
        return serverVMID;
    }

    public String getOrigin()
    {
        return origin;
    }

    public void setOrigin(String origin)
    {
        this.origin = origin;
    }

    void addOperation(P4Operation op)
    {
        operations.put(op.getInfo(), op);
        operationsCache = null;
    }

    /**
     * The array follows the map's iteration order, not the operation ids.
     */
    public P4Operation[] getOperations()
    {
        if (operationsCache == null)
        {
            operationsCache = (P4Operation[]) operations.values()
                    .toArray(new P4Operation[operations.size()]);
        }

        return operationsCache;
    }

    /**
     * Builds a new array on each call, keeping the operations that their own isHidden test does
     * not hide.
     */
    public P4Operation[] getOperations(Set hidden_ids)
    {
        P4Operation[] all = getOperations();
        List resList = new ArrayList();
        for(int i = 0; i < all.length;i++) {
            if(!all[i].isHidden(hidden_ids))
            {
                resList.add(all[i]);
            }
        }
        return (P4Operation[]) resList.toArray(new P4Operation[resList.size()]);
    }

    public void print(PrintStream os)
    {
        os.println("PROFILE FOR " + serverVMID + " @ " + new Date(snapTime));

        P4Call[] roots = getRoots();

        for (int i = 0; i < roots.length; i++)
        {
            roots[i].print(os, "");
        }
    }

    public long getSnapTime()
    {
        return snapTime;
    }

    public long getTimeSpan()
    {
        return timeSpan;
    }

    /**
     * Sums the accumulated time of every root call on the first call and keeps that sum from then
     * on.
     */
    public long getTotalTime()
    {
        if (totalTime == -1)
        {
            long tmp = 0;
            P4Call[] roots = getRoots();

            for (int i = 0; i < roots.length; i++)
            {
                tmp += roots[i].getAccumulatedTime();
            }

            totalTime = tmp;
        }

        return totalTime;
    }

    /**
     * Unlike getTotalTime(), this sum is recomputed on each call because it depends on the hidden
     * set.
     */
    public long getTotalTime(Set hidden_ids)
    {
        long tmp = 0;
        P4Call[] roots = getRoots();

        for (int i = 0; i < roots.length; i++)
        {
            tmp += roots[i].getAccumulatedTime(hidden_ids);
        }

        return tmp;
    }


    public P4Snapshot subtract(P4Snapshot bb)
    {
        return subtract(bb, true);
    }

    /**
     * The result keeps this snapshot's end time and takes the difference of the spans, for example
     * 60000 minus 20000 gives 40000. The VM id and origin are kept when both snapshots agree and
     * joined otherwise, as in a:b and a-cmp-b. Calls and peaks are subtracted with the new
     * snapshot passed in, so their operations are re-created inside it.
     */
    public P4Snapshot subtract(P4Snapshot bb, boolean bHumanMode)
    {
        P4Snapshot res = new P4Snapshot();
        res.timeSpan = timeSpan - bb.timeSpan;
        res.snapTime = this.snapTime;


        if(this.serverVMID.equals(bb.serverVMID) ) {
            res.serverVMID = this.serverVMID;
        } else {
            res.serverVMID = this.serverVMID+":" + bb.serverVMID;
        }

        res.roots = P4Call.subtract(res, null, this.getRoots(),
                                    bb.getRoots(),
                                    bHumanMode);

        res.addPeaks(P4Peak.subtract(res, this.getPeaks(),bb.getPeaks()));

        if(this.origin.equals(bb.origin)) {
            res.setOrigin(this.origin);
        } else {
            res.setOrigin(this.origin+"-cmp-"+bb.origin);
        }

        return res;
    }

    /**
     * A new operation gets its id from the map size after insertion, so the third distinct info
     * added to an empty map gets 3. A null operation stays null.
     */
    public P4Operation getOrCloneOperation(P4Operation operation) {
        if (operation == null)
            return null;
        // Operations are matched by info, so an operation from another snapshot maps to the one
        // here that has an equal info.
        Operation op = operation.getInfo();
        P4Operation resOp = (P4Operation)operations.get(op);
        if(resOp == null) {
            resOp = new P4Operation(this, op);
            operations.put(op, resOp);
            resOp.setID(operations.size());
        }
        return resOp;
    }

    /**
     * Reads a short VM description rather than a full profile: VM id, agent name, one long that is
     * read and dropped, the snapshot time and an end marker. The span is set to zero and the roots
     * to an empty array, so the other methods see an empty profile.
     */
    public void readVMinfo(DataInputStream is) throws IOException
    {
        this.serverVMID = is.readUTF();      // VM ID of agent
        this.agentName = is.readUTF();       // Name of agent

        is.readLong();
        this.snapTime = is.readLong();
        this.timeSpan = 0;

        int magic = is.readInt();

        if (magic != 0xEBABEFAC)
        {
            throw new IOException("bad magic end-of-vminfo");
        }

        this.roots = new P4Call[0];

    }

    /**
     * Writes the start as end minus span, so end 10000 with span 4000 writes start 6000.
     * Operations, root calls and peaks follow in separate sections, each written by its own
     * writeXML. Only the VM id and origin are escaped here. The writer is flushed but not closed,
     * so the caller's stream stays open.
     */
    public void writeXML(OutputStream o) throws IOException
    {
        BufferedOutputStream bos = new BufferedOutputStream(o);
        OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");
        PrintWriter os = new PrintWriter(osw);

        os.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        os.println("<snapshot start=\"" + (this.snapTime - this.timeSpan)
                   +"\" end=\""
                   +this.snapTime
                   + "\" vmid=\""
                   +escapeXML(this.serverVMID)
                   + "\" origin=\""
                   + escapeXML(getOrigin())
                   + "\">" );

        //
        // Write operations
        //
        os.println(" <operations>");

        P4Operation[] ops = getOperations();

        for (int i = 0; i < ops.length; i++)
        {
            ops[i].writeXML("  ",os);
        }

        os.println(" </operations>");

        //
        // Write Calls
        //
        os.println(" <calls>");

        P4Call[] roots = getRoots();

        for (int i = 0; i < roots.length; i++)
        {
            roots[i].writeXML("  ",os);
        }

        os.println(" </calls>");

        //
        // Write Peaks
        //
        os.println(" <peaks>");

        P4Peak[] peaks = getPeaks();

        for (int i = 0; i < peaks.length; i++)
        {
            peaks[i].writeXML("  ",os);
        }

        os.println(" </peaks>");
        os.println("</snapshot>");

        os.flush();
    }

    /**
     * Operations are read first and indexed by their id text, so that calls and peaks can resolve
     * their operation attributes against that map. Only the first calls element and the first
     * peaks element are used, and within each only direct children named call or peak.
     */
    public void readXML( InputStream is) throws FactoryConfigurationError  , ParserConfigurationException, IOException, SAXException{
        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();

        // Do not resolve external entities
        df.setFeature("http://xml.org/sax/features/external-general-entities", false);
        df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        DocumentBuilder db = df.newDocumentBuilder();

        // Load in DOM
        Document doc = db.parse(is);

        // Snapshot
        Node snapshotRoot;
        NodeList nl;

        // find the snapshot element
        for (snapshotRoot = doc.getFirstChild(); snapshotRoot != null && !"snapshot".equals(snapshotRoot.getNodeName()); snapshotRoot = snapshotRoot.getNextSibling())
        {
            ;
        }

        // If no snapshot element is found, the header fields keep their previous values.
        if (snapshotRoot != null)
        {
            serverVMID = getAttributeText(snapshotRoot, "vmid");
            snapTime = Long.parseLong(getAttributeText(snapshotRoot, "end"));
            // Recovers the span as end minus start, the reverse of writeXML.
            timeSpan = snapTime - Long.parseLong(getAttributeText(snapshotRoot, "start"));
            origin = getAttributeText(snapshotRoot, "origin");
        }

        // OP ROOT
        NodeList opsRoot = doc.getElementsByTagName("operation");
        // Calls ROOT
        NodeList callsRoot = doc.getElementsByTagName("calls");
        // Peaks ROOT
        NodeList peaksRoot = doc.getElementsByTagName("peaks");

        // Read Operations
        Map opCloneMap = new HashMap();

        // Because getElementsByTagName is used, every element named operation anywhere in the
        // document is read. Each operation keeps the id from the file instead of getting a new
        // one.
        for (int i = 0; i < opsRoot.getLength(); i++)
        {
            Node op = opsRoot.item(i);
            Operation opinfo = new Operation();

            opinfo.readAttributes(op);

            P4Operation o =
                new P4Operation(this,opinfo);
            o.setID(Integer.parseInt(getAttributeText(op, "id")));
            operations.put(opinfo, o);

            opCloneMap.put(getAttributeText(op, "id"), o);
        }

        // Read calls

        List cl = new ArrayList();
        // A document with no calls element gives an empty roots array.
        if (callsRoot.getLength() != 0)
        {
            nl = callsRoot.item(0).getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node call = nl.item(i);

                if ("call".equals(call.getNodeName()))
                {
                    P4Call c = new P4Call(null);
                    c.initFrom(opCloneMap, call);
                    cl.add(c);
                }
            }
        }

        roots = (P4Call[]) cl.toArray(new P4Call[cl.size()]);

        // Read Peaks
        List peaksList = new ArrayList();
        if(peaksRoot.getLength() != 0)
        {
            Node n = peaksRoot.item(0);
            nl = n.getChildNodes();

            for(int i = 0; i < nl.getLength(); i++)
            {
                Node peak = nl.item(i);
                if("peak".equals(peak.getNodeName()))
                {
                    // Peaks enter the set through equals, so equal peaks in the file are kept
                    // once.
                    P4Peak p = new P4Peak(null);
                    p.initFrom(opCloneMap, peak);
                    peaksSet.add(p);
                }
            }
        }
    }

    /**
     * Escapes an attribute value; null is written as "null", as before.
     */
    static String escapeXML(String value) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Returns null for a missing attribute, which makes the number parsing in readXML throw.
     */
    private String getAttributeText(Node context, String attrName) {
        Node node = context.getAttributes().getNamedItem(attrName);
        if(node == null) {
            return null;
        }

        return node.getNodeValue();
    }

    public P4Peak[] getPeaks()
    {
        if(peaksCache == null)
        {
            peaksCache = (P4Peak[]) peaksSet.toArray(new P4Peak[peaksSet.size()]);
        }
        return peaksCache;
    }

    /**
     * Keeps, in getPeaks order, the peaks whose operation equals op.
     */
    public P4Peak[] computeSpikes( P4Operation op)
    {
        P4Peak peaks[] = getPeaks();
        ArrayList peakList = new ArrayList();
        for(int i = 0; i < peaks.length; i++)
        {
            if (op.equals(peaks[i].operation))
            {
                peakList.add(peaks[i]);
            }
        }
        return (P4Peak[]) peakList.toArray(new P4Peak[peakList.size()]);
    }

    /**
     * Collects the root calls' loader numbers on the first call and caches them as an unmodifiable
     * set.
     */
    public Set getLoaderIDs()
    {

        if (loader_ids == null)
        {
            Set ids = new HashSet();
            for(int i = 0; i < roots.length; i++)
            {
                ids.add(new Integer(roots[i].getLoaderID()));
            }
            loader_ids = Collections.unmodifiableSet(ids);
        }

        return loader_ids;
    }

    static SimpleDateFormat exportFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

    public String getSaveName() {
        return getSaveName(false);
    }

    /**
     * Joins profile-, the origin, the start time (end minus span) in the shared format, the span
     * from howlong, and .p4z or .p4. For example, origin x with span 65000 ends in -1m5s.p4.
     */
    public String getSaveName(boolean compressed) {
        return "profile-"+getOrigin()+"-"+exportFormatter.format(new Date(getSnapTime()- getTimeSpan()))+"-"+howlong(getTimeSpan()) + (compressed ? ".p4z" : ".p4");
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds and prints from the first non-zero
     * unit down, so zero units below it still appear. Leftover milliseconds are printed only when
     * the whole value is under a second. For example, 3723000 gives 1h2m3s, 3600000 gives 1h0m0s,
     * 1500 gives 1s and 450 gives 450ms.
     */
    public static String howlong(long howmuch)
    {
        long x;
        x           = howmuch / 1000;
        long sc          = x % 60;
        x           = x / 60;
        long min         = x % 60;
        x           = x / 60;
        long h           = x % 24;
        x           = x / 24;
        long d           = x;
        long ms       = howmuch  % 1000;
        StringBuffer str = new StringBuffer();

        if (d != 0)
        {
            str.append(d).append('d');
        }

        if ((h != 0) || (str.length() > 0))
        {
            str.append(h).append('h');
        }

        if ((min != 0) || (str.length() > 0))
        {
            str.append(min).append('m');
        }
        if ((sc != 0) || (str.length() > 0))
        {
            str.append(sc).append('s');
        }

        if (str.length() == 0)
        {
            str.append(ms).append("ms");
        }

        return str.toString();
    }

    /**
     * A peak is dropped when P4Peak.isHidden finds its root loader number in hidden_ids.
     */
    public P4Peak[] getPeaks(Set hidden_ids)
    {
        P4Peak[] all = getPeaks();

        ArrayList resList = new ArrayList();
        for(int i = 0; i < all.length; i++)
        {
            if(!all[i].isHidden(hidden_ids))
            {
                resList.add(all[i]);
            }
        }
        return (P4Peak[]) resList.toArray(new P4Peak[resList.size()]);
    }

    public P4Peak[] computeSpikes( P4Operation op, Set hidden_ids)
    {
        P4Peak peaks[] = getPeaks(hidden_ids);
        ArrayList peakList = new ArrayList();
        for(int i = 0; i < peaks.length; i++)
        {
            if (op.equals(peaks[i].operation))
            {
                peakList.add(peaks[i]);
            }
        }
        return (P4Peak[]) peakList.toArray(new P4Peak[peakList.size()]);
    }

    public String getAgentName() { return this.agentName; }


    /**
     * The argument must be a P4Snapshot, or the cast throws a ClassCastException.
     */
    public P4Timestamp subtract(P4Timestamp bb)
    {
        return subtract((P4Snapshot) bb);
    }
}
