/*
 * Presents a snapshot's root calls as a lazily built tree. The constructor may drop calls from
 * excluded loaders, then sorts the remaining roots. Each CallNode builds and sorts its own
 * children only when first asked, and caches them. Totals and loader IDs come from the filtered,
 * sorted root array, with the total and the ID list cached on first use.
 */
package com.obnefen.p4.calltree;

import com.obnefen.p4.client.P4Call;
import com.obnefen.p4.client.P4Snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CallTree implements ProfileView {
    /**
     * A tree of calls as opposed to a tree of peaks.
     */

    P4Snapshot snapshot;
    /**
     * Root calls after loader filtering; sorted by the constructor and not replaced afterwards.
     */
    private P4Call[] calls;
    /**
     * Holds boxed loader IDs; membership is tested with Integer values, so entries of another
     * boxed type would never match.
     */
    private final Set excludedLoaders;
    CallNode[] roots;
    /**
     * -1 means the total has not been summed yet.
     */
    private long cachedTotalTime = -1;
    private int[] loaderIDs;

    public CallTree(P4Snapshot snapshot, Set excludedLoaders) {
        // Uses the snapshot's root calls as the top level of the tree.
        this(snapshot, snapshot.getRoots(), excludedLoaders);
    }

    public CallTree(P4Snapshot snapshot, P4Call[] calls,
            Set excludedLoaders) {
        this.calls = calls;
        this.snapshot = snapshot;
        this.excludedLoaders = excludedLoaders;
        // Filtering builds a new array; with no exclusions the array passed in is kept and is
        // sorted in place below.
        if (!excludedLoaders.isEmpty())
            this.calls = filterCalls(calls);

        // Orders roots by loader ID descending, then by accumulated time descending; for example a
        // loader 2 call with time 50 sorts before a loader 1 call with time 900, and within loader
        // 1 time 900 comes before time 40.
        class CallComparator implements Comparator {
            private final CallTree tree;

            CallComparator(CallTree tree) {
                this.tree = tree;
            }

            public int compare(Object o1, Object o2) {
                P4Call c1 = (P4Call) o1;
                P4Call c2 = (P4Call) o2;
                if (c1.getLoaderID() < c2.getLoaderID())
                    return 1;
                if (c1.getLoaderID() > c2.getLoaderID())
                    return -1;
                if (c1.getAccumulatedTime() > c2.getAccumulatedTime())
                    return -1;
                if (c1.getAccumulatedTime() == c2.getAccumulatedTime())
                    return 0;
                else
                    return 1;
            }
        }
        ;

        Arrays.sort(this.calls, new CallComparator(this));

    }

    /**
     * Keeps calls whose loader ID is not in excludedLoaders, in input order.
     */
    private P4Call[] filterCalls(P4Call[] calls) {
        ArrayList res = new ArrayList();
        for (int i = 0; i < calls.length; i++)
            if (!excludedLoaders.contains(new Integer(calls[i].getLoaderID())))
                res.add(calls[i]);
        return (P4Call[]) res.toArray(new P4Call[res.size()]);
    }

    public ProfileView.Node[] getRoots() {
        // Nodes are made once, so later calls return the same objects and their cached children.
        if (roots == null) {
            P4Call[] rawRoots = calls;
            this.roots = new CallNode[rawRoots.length];
            for (int i = 0; i < roots.length; i++)
                roots[i] = new CallNode(null, rawRoots[i]);
        }
        return roots;
    }

    /**
     * Wraps one call; its parent link is null for roots.
     */
    public class CallNode implements ProfileView.Node {

        private final CallNode parent;
        private final P4Call call;
        CallNode[] children;
        private final CallTree tree = CallTree.this;

        CallNode(CallNode parent, P4Call call) {
            this.parent = parent;
            this.call = call;
        }

        public ProfileView.Node[] getChildren() {
            // Sorts the call's child array in place by accumulated time descending, then wraps
            // each child; caching means the sort runs once per node.
            if (children == null) {
                P4Call[] rawChildren = call.getChildren();
                Arrays.sort(rawChildren, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        P4Call c1 = (P4Call) o1;
                        P4Call c2 = (P4Call) o2;
                        if (c1.getAccumulatedTime() > c2.getAccumulatedTime())
                            return -1;
                        if (c1.getAccumulatedTime() == c2.getAccumulatedTime())
                            return 0;
                        else
                            return 1;
                    }
                });
                children = new CallNode[rawChildren.length];
                for (int i = 0; i < children.length; i++)
                    children[i] = new CallNode(this, rawChildren[i]);
            }
            return children;
        }

        public ProfileView getTree() {
            return tree;
        }

        public ProfileView.Node getParent() {
            return parent;
        }

        public P4Call getCall() {
            return call;
        }

        public String toString() {
            return 
                "loc:" + call.getLocalTime() +
                "; inv:" + call.getInvocationCount() + 
                " " + call.getOperation().toString();
        }

        public String getLoaderID() {
            // Converts the numeric loader ID to its decimal string.
            return "" + call.getLoaderID();
        }
    }

    public P4Snapshot getSnapshot() {
        return snapshot;
    }

    public long getTotalTime() {
        // Sums accumulated time over the filtered roots only, so excluded loaders do not count.
        if(cachedTotalTime == -1){
            long a = 0;
            for (int i = 0; i < calls.length; i++) {
                a += calls[i].getAccumulatedTime();
            }
            cachedTotalTime = a;
        }
        return cachedTotalTime;
    }

    public long getTimeForLoader(int loaderID) {
        // Recomputed on every call; for example roots of loader 3 with times 10 and 25 give 35.
        long a = 0;
        for (int i = 0; i < calls.length; i++) {
            if (calls[i].getLoaderID() == loaderID)
                a += calls[i].getAccumulatedTime();
        }
        return a;
    }
    
    public int[] getLoaderIDs() {
        // Collects distinct loader IDs; their order follows HashSet iteration, not the sort order
        // of the calls.
        if(loaderIDs == null){
            Set t_loaderIDs = new HashSet();
            for(int i=0; i<calls.length;i++){
                t_loaderIDs.add(new Integer(calls[i].getLoaderID()));
            }      
            int[] loaderIDs = new int[t_loaderIDs.size()];
            Iterator it = t_loaderIDs.iterator();
            for(int i=0 ; i<t_loaderIDs.size(); i++)
                loaderIDs[i] = ((Integer)it.next()).intValue();           
            this.loaderIDs = loaderIDs;
        }
        return loaderIDs;
    }

    public NodeFormatter getFormatter() {
        return null;
    }
    
    public NodeFormatter[] getFormatters() {
        // An empty array rather than null.
        return new NodeFormatter[0];
    }

}
