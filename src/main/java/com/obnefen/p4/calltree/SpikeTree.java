/*
 * Lists peaks flat, one root per peak, with each node's children taken from its peak as they come.
 * The constructor sorts the peaks so that each loader's peaks stay together. Loaders whose latest
 * peak started most recently come first, ties go to the higher loader ID, and within a loader
 * peaks fall by accumulated time. Root and child nodes are built lazily and cached.
 */
package com.obnefen.p4.calltree;

import com.obnefen.p4.client.P4Peak;
import com.obnefen.p4.client.P4Snapshot;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SpikeTree implements ProfileView {

    P4Snapshot snapshot;
    private P4Peak[] peaks;
    SpikeNode[] roots;

    /**
     * Asks the snapshot for its peaks given the excluded loaders.
     */
    public SpikeTree(P4Snapshot snapshot, Set excludedLoaders) {
        this(snapshot, snapshot.getPeaks(excludedLoaders));
    }

    public SpikeTree(P4Snapshot snapshot, P4Peak[] peaks) {
        this.peaks = peaks;
        this.snapshot = snapshot;

        // Maps each loader ID, boxed as Long, to the largest start time among its peaks; every
        // peak's loader gets an entry, so lookups in the comparator never return null.
        final SortedMap latestStartPerLoader = new TreeMap();
        for (int i = 0; i < peaks.length; i++) {
            long startTime = peaks[i].getStartTime();
            Long key = new Long(peaks[i].getLoaderID());
            Object old = latestStartPerLoader.get(key);
            if (old == null || startTime > ((Long) old).longValue())
                latestStartPerLoader.put(key, new Long(startTime));
        }

        // For example, loader 1 has peaks starting at 100 and 500 and loader 2 has one starting at
        // 300. Loader 1's latest start of 500 beats 300, so every loader 1 peak comes first,
        // including the one that started at 100.
        class PeakComparator implements Comparator {
            private final SpikeTree tree;
            private final SortedMap latestStartByLoader;

            PeakComparator(SpikeTree tree, SortedMap latestStartByLoader) {
                this.tree = tree;
                this.latestStartByLoader = latestStartByLoader;
            }

            public int compare(Object o1, Object o2) {
                P4Peak p1 = (P4Peak) o1;
                P4Peak p2 = (P4Peak) o2;

                Long key1 = new Long(p1.getLoaderID());
                Long key2 = new Long(p2.getLoaderID());

                Long startTime1 = (Long) latestStartByLoader.get(key1);
                Long startTime2 = (Long) latestStartByLoader.get(key2);

                if (startTime1.longValue() > startTime2.longValue())
                    return -1;
                if (startTime1.longValue() < startTime2.longValue())
                    return 1;

                // If start times are equal, order by loader ID.
                if (p1.getLoaderID() != p2.getLoaderID()) {
                    if (p1.getLoaderID() > p2.getLoaderID())
                        return -1;
                    else
                        return 1;
                }
                // If loader IDs are equal, order by descending accumulated time.
                if (p1.getAccumulatedTime() > p2.getAccumulatedTime())
                    return -1;
                if (p1.getAccumulatedTime() == p2.getAccumulatedTime())
                    return 0;
                return 1;

            }
        }
        ;

        // Sorts the array passed in, in place; it is the same array as the peaks field.
        Arrays.sort(this.peaks, new PeakComparator(this, latestStartPerLoader));
    }

    public ProfileView.Node[] getRoots() {
        // Built once and cached, so the same node objects are returned later.
        if (roots == null)
            roots = buildRoots(null, peaks);
        return roots;
    }

    private SpikeNode[] buildRoots(SpikeNode parent, P4Peak[] rawRoots) {
        // Makes one node per entry of the sorted peaks field, each with the given parent.
        SpikeNode[] roots = new SpikeNode[peaks.length];
        for (int i = 0; i < roots.length; i++)
            roots[i] = new SpikeNode(parent, peaks[i]);
        return roots;
    }

    public class SpikeNode implements ProfileView.Node {
        private final SpikeNode parent;
        private final P4Peak peak;

        SpikeNode[] children;
        private final SpikeTree tree = SpikeTree.this;

        SpikeNode(SpikeNode parent, P4Peak peak) {
            this.parent = parent;
            this.peak = peak;
        }

        public ProfileView.Node[] getChildren() {
            if (children == null) {
                // Children keep the order the peak returns; unlike the roots, they are not sorted
                // here.
                P4Peak[] rawChildren = peak.getChildren();
                children = new SpikeNode[rawChildren.length];
                for (int i = 0; i < children.length; i++)
                    children[i] = new SpikeNode(this, rawChildren[i]);
            }
            return children;
        }

        public ProfileView getTree() {
            return tree;
        }

        public ProfileView.Node getParent() {
            return parent;
        }

        public P4Peak getPeak() {
            return peak;
        }

        public String toString() {
            return "acc:" + peak.getAccumulatedTime() + " " + peak.getOperation().toString();
        }

        public String getLoaderID() {
            return "" + peak.getLoaderID();
        }

        public Map getExtraInfo() {
            return peak.getExtraInfo();
        }

        public boolean isRoot() {
            return parent == null;
        }

        public int getOperationID() {
            // Resolves the operation through the snapshot on every call, with no caching.
            return tree.snapshot.getOrCloneOperation(getPeak().getOperation()).getID();
        }
    }

    public P4Snapshot getSnapshot() {
        return snapshot;
    }

    public String getTitle() {
        // After sorting, peaks[0] is the peak with the highest accumulated time in the first
        // loader of the sort order.
        if (peaks.length == 0)
            return "No peaks recorded";
        else
            return "Spikes for " + peaks[0].getOperation().toString();
    }

}
