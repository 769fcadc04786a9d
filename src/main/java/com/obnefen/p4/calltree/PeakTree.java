/*
 * Groups peaks into a tree in which each node merges all peaks sharing an operation and loader.
 * groupPeaks buckets peaks by OperationKey, wraps each bucket in a PeakGroupNode and sorts the
 * groups. A node's children come from pooling the child peaks of its current peaks and grouping
 * them again. A node can be narrowed to a subset of its peaks by setPeaks or selectRange.
 * Narrowing restricts ancestors to the parents of the chosen peaks and built descendants to the
 * children of kept peaks, resetting cached sums along the way.
 */
package com.obnefen.p4.calltree;

import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Peak;
import com.obnefen.p4.client.P4Snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PeakTree implements ProfileView {

    /**
     * Counter shared by all nodes of this tree; getID hands out its current value and then
     * increments it.
     */
    int nextNodeId = 0;

    P4Snapshot snapshot;
    private P4Peak[] peaks;
    private final Set excludedLoaders;
    PeakGroupNode[] roots;
    private int[] loaderIDs;
    private long cachedTotalTime = -1;

    public PeakTree(P4Snapshot snapshot, Set excludedLoaders) {
        this(snapshot, snapshot.getPeaks(), excludedLoaders);
    }

    public PeakTree(P4Snapshot snapshot, P4Peak[] peaks,
            Set excludedLoaders) {
        this.peaks = peaks;
        this.snapshot = snapshot;
        this.excludedLoaders = excludedLoaders;
        // Filtering builds a new array; otherwise the array passed in is kept.
        if (!excludedLoaders.isEmpty())
            this.peaks = filterExcluded(peaks);
    }

    private P4Peak[] filterExcluded(P4Peak[] peaks) {
        ArrayList res = new ArrayList();
        for (int i = 0; i < peaks.length; i++)
            if (!excludedLoaders.contains(new Integer(peaks[i].getLoaderID())))
                res.add(peaks[i]);
        return (P4Peak[]) res.toArray(new P4Peak[res.size()]);
    }

    public ProfileView.Node[] getRoots() {
        if (roots == null) {
            // groupPeaks rejects empty input, so the empty case is answered here with an empty
            // root array.
            if (peaks.length == 0)
                roots = new PeakGroupNode[0];
            else
                roots = groupPeaks(null, peaks);
        }
        return roots;
    }

    /**
     * Precondition: peaks is non-empty, else IllegalStateException. The given parent becomes the
     * parent of every group returned.
     */
    private PeakGroupNode[] groupPeaks(PeakGroupNode parent, P4Peak[] peaks) {
        if (peaks.length == 0)
            throw new IllegalStateException();
        // Peaks are grouped by operation and loader, so each group holds one loader's peaks.
        Map peaksPerOperation = new HashMap();
        for (int i = 0; i < peaks.length; i++) {
            // Peaks whose operations are isSame and whose loader IDs match land in one list; for
            // example two peaks of one operation under loaders 1 and 2 make two groups.
            OperationKey key = new OperationKey(peaks[i].getOperation(), peaks[i].getLoaderID());
            List peakList = (List) peaksPerOperation.get(key);
            if (peakList == null) {
                peakList = new ArrayList();
                peaksPerOperation.put(key, peakList);
            }
            peakList.add(peaks[i]);
        }

        PeakGroupNode[] result = new PeakGroupNode[peaksPerOperation.size()];
        int i = 0;
        for (Iterator it = peaksPerOperation.values().iterator(); it.hasNext();) {
            List peakList = (List) it.next();
            if (peakList.size() == 0)
                throw new IllegalStateException();
            P4Peak[] peaksForOperation = (P4Peak[]) peakList.toArray(new P4Peak[peakList.size()]);
            // The node constructor sorts the array it receives by accumulated time ascending.
            result[i++] = new PeakGroupNode(parent, peaksForOperation);
        }

        // Groups are ordered by loader ID descending, then by summed accumulated time descending;
        // groups (loader 1, 80), (loader 1, 200) and (loader 2, 5) sort as loader 2 first, then
        // 200, then 80.
        class GroupComparator implements Comparator {
            private final PeakTree tree;

            GroupComparator(PeakTree tree) {
                this.tree = tree;
            }

            public int compare(Object o1, Object o2) {
                PeakGroupNode p1 = (PeakGroupNode) o1;
                PeakGroupNode p2 = (PeakGroupNode) o2;
                if (p1.getLoaderID() != p2.getLoaderID()) {
                    if (p1.getLoaderID() > p2.getLoaderID())
                        return -1;
                    else
                        return 1;
                }
                if (p1.getAccumulatedTime() > p2.getAccumulatedTime())
                    return -1;
                if (p1.getAccumulatedTime() == p2.getAccumulatedTime())
                    return 0;
                return 1;
            }
        }
        ;

        Arrays.sort(result, new GroupComparator(this));
        return result;
    }

    public P4Snapshot getSnapshot() {
        return snapshot;
    }

    public long getTotalTime() {
        if(cachedTotalTime == -1){
            long a = 0;
            for (int i = 0; i < peaks.length; i++) {
                a += peaks[i].getAccumulatedTime();
            }
            cachedTotalTime = a;
        }
        return cachedTotalTime;
    }

    public long getTimeForLoader(int loaderID) {
        long a = 0;
        for (int i = 0; i < peaks.length; i++) {
            if (peaks[i].getLoaderID() == loaderID)
                a += peaks[i].getAccumulatedTime();
        }
        return a;
    }

    public int[] getLoaderIDs() {
        if(loaderIDs == null){
            Set t_loaderIDs = new HashSet();
            for(int i=0; i<peaks.length; i++){
                t_loaderIDs.add(new Integer(peaks[i].getLoaderID()));
            }      
            int[] loaderIDs = new int[t_loaderIDs.size()];
            Iterator it = t_loaderIDs.iterator();
            for(int i=0 ; i<t_loaderIDs.size(); i++)
                loaderIDs[i] = ((Integer)it.next()).intValue();           
            this.loaderIDs = loaderIDs;
        }
        return loaderIDs;
    }



    /**
     * One node per operation and loader; below the roots, its peaks are children of the parent
     * group's peaks.
     */
    public class PeakGroupNode implements ProfileView.Node {
        /**
         * -1 until getID or setID assigns one.
         */
        private int id = -1;
        private final PeakGroupNode parent;
        /**
         * The full group, sorted ascending by accumulated time in the constructor; selectRange
         * depends on that order.
         */
        private final P4Peak[] originalPeaks;

        /**
         * Null until getChildren first runs; while null, narrowing does not recurse into this
         * subtree.
         */
        PeakGroupNode[] children;
        /**
         * -1 marks each cached sum as stale; updatePeaks and filterPeaksByParent set them back to
         * -1.
         */
        private long cachedAccumulatedTime = -1;
        private int cachedInvocationCount = -1;
        private long cachedLocalTime = -1;
        private P4Peak[] currentPeaks;

        private P4Operation operation;
        private final PeakTree tree = PeakTree.this;

        PeakGroupNode(PeakGroupNode parent, P4Peak[] peaks) {
            this.parent = parent;
            this.originalPeaks = peaks;
            // Sorts the received array itself, so originalPeaks is the sorted array.
            sortByTime(peaks);
        }

        /**
         * All peaks of a group share one loader.
         */
        public int getLoaderID() {
            // Index 0 exists because groupPeaks never creates an empty group.
            return originalPeaks[0].getLoaderID();
        }

        private void sortByTime(P4Peak[] peaks) {
            class PeakTimeComparator implements Comparator {
                private final PeakGroupNode node;

                PeakTimeComparator(PeakGroupNode node) {
                    this.node = node;
                }

                public int compare(Object o1, Object o2) {
                    P4Peak p1 = (P4Peak) o1;
                    P4Peak p2 = (P4Peak) o2;
                    if (p1.getAccumulatedTime() < p2.getAccumulatedTime())
                        return -1;
                    if (p1.getAccumulatedTime() == p2.getAccumulatedTime())
                        return 0;
                    return 1;
                }
            }
            ;

            // Ascending order lets indexAtOrAfter binary-search by accumulated time.
            Arrays.sort(peaks, new PeakTimeComparator(this));
        }

        public ProfileView.Node[] getChildren() {
            if (children == null) {
                // Uses the narrowed set when there is one, so children built later reflect the
                // current selection.
                P4Peak[] currentPeaks = getCurrentPeaks();
                List childList = new ArrayList();
                for (int i = 0; i < currentPeaks.length; i++) {
                    P4Peak[] peakChildren = currentPeaks[i].getChildren();
                    for (int m = 0; m < peakChildren.length; m++)
                        childList.add(peakChildren[m]);
                }
                // groupPeaks rejects empty input, so a group whose peaks have no children gets an
                // empty array.
                if (childList.size() == 0)
                    children = new PeakGroupNode[0];
                else {
                    P4Peak[] peakChildren = (P4Peak[]) childList.toArray(new P4Peak[childList.size()]);
                    children = tree.groupPeaks(this, peakChildren);
                }
            }
            return children;
        }

        public ProfileView getTree() {
            return tree;
        }

        public ProfileView.Node getParent() {
            return this.parent;
        }

        public ProfileView.Node getRootNode() {
            // Follows parent links until one is null and returns that node.
            ProfileView.Node cursor = this;
            while (true) {
                ProfileView.Node parentNode = cursor.getParent();
                if (parentNode == null)
                    return cursor;
                cursor = parentNode;
            }
        }

        public P4Peak[] getPeaks() {
            return originalPeaks;
        }

        public P4Peak[] getCurrentPeaks() {
            if (currentPeaks == null)
                return originalPeaks;
            else
                return currentPeaks;
        }

        public void setPeaks(P4Peak[] peaks) {
            updatePeaks(peaks, null);
        }

        /**
         * Moves upward first: the parent is narrowed to the distinct parents of the given peaks,
         * recursively up to the root, and is told to skip this node. Then this node takes the
         * peaks, drops its caches and filters its other built children. For example, selecting
         * peaks under parent peak P narrows the parent to P, and the parent's other child groups
         * keep only peaks whose parent is P.
         */
        private void updatePeaks(P4Peak[] peaks, PeakGroupNode calledBy) {
            // Make sure parent only has our peaks as children.
            if (parent != null) {
                // Transform array of children to set of parents.
                Set parentSet = new HashSet();
                for (int i = 0; i < peaks.length; i++) {
                    // The HashSet removes duplicates when several peaks share one parent.
                    parentSet.add(peaks[i].getParent());
                }
                P4Peak[] parentArray = (P4Peak[]) parentSet.toArray(new P4Peak[parentSet.size()]);
                parent.updatePeaks(parentArray, this);
            }
            // Set before children are filtered, since they are matched against currentPeaks.
            currentPeaks = peaks;
            // Reset.
            this.cachedInvocationCount = -1;
            this.cachedAccumulatedTime = -1;
            this.cachedLocalTime = -1;
            // Filter all peaks from our own node that does not have parent in the given array.
            if (children != null)
                for (int i = 0; i < children.length; i++) {
                    // The child that started the update already holds its chosen subset; filtering
                    // it would widen it back to every original peak under the new parents.
                    if (children[i] != calledBy)
                        children[i].filterPeaksByParent(currentPeaks);
                }
        }

        /**
         * Keeps the original peaks whose parent is, by identity, one of parentPeaks, resets caches
         * and recurses into built children; the work grows with the product of both array lengths.
         */
        private void filterPeaksByParent(P4Peak[] parentPeaks) {
            List newPeaks = new ArrayList();
            for (int i = 0; i < originalPeaks.length; i++)
                for (int j = 0; j < parentPeaks.length; j++)
                    if (parentPeaks[j] == originalPeaks[i].getParent())
                        newPeaks.add(originalPeaks[i]);

            currentPeaks = (P4Peak[]) newPeaks.toArray(new P4Peak[newPeaks.size()]);
            // Reset.
            this.cachedInvocationCount = -1;
            this.cachedAccumulatedTime = -1;
            this.cachedLocalTime = -1;
            // Filter all peaks from our own node that does not have parent in the given array.
            if (children != null)
                for (int i = 0; i < children.length; i++)
                    children[i].filterPeaksByParent(currentPeaks);
        }

        void setID(int id) {
            this.id = id;
        }

        /**
         * Assigned lazily, so IDs follow the order in which nodes are first asked.
         */
        public int getID() {
            if (id == -1)
                id = tree.nextNodeId++;
            return id;
        }

        private P4Operation getOperation() {
            // Resolved through the snapshot once and cached; the first peak stands for the group
            // because grouping matched all its operations with isSame.
            if (operation == null)
                operation = tree.snapshot.getOrCloneOperation(originalPeaks[0].getOperation());
            return operation;
        }

        /**
         * Selects original peaks whose accumulated time is at least start and below end. For times
         * 5, 10, 20, 30 with start 10 and end 30: lowLimit is 1, the second search returns 3, so
         * deltaIndex 2 keeps 10 and 20. If end <= start the second search returns lowLimit and the
         * selection is empty.
         */
        public void selectRange(long start, long end) {
            // Find index corresponding to low selection limit.
            int lowLimit = indexAtOrAfter(originalPeaks, start);
            // Find one index after that corresponding to high selection limit. Searching starts from lowLimit, since list of peaks is sorted.
            int deltaIndex = indexAtOrAfter(originalPeaks, lowLimit, originalPeaks.length, end) - lowLimit;

            P4Peak[] newPeaks = new P4Peak[deltaIndex];
            for (int i = lowLimit; i < (lowLimit + deltaIndex); i++)
                newPeaks[i - lowLimit] = originalPeaks[i];

            setPeaks(newPeaks);
        }

        /**
         * Returns the first index in [arrayMin, arrayMax) whose accumulated time is >= time, or
         * arrayMax if there is none; the range must be sorted ascending.
         */
        private int indexAtOrAfter(P4Peak[] peaks, int arrayMin, int arrayMax, long time) {
            if ((arrayMax - arrayMin) <= 0)
                return arrayMax;
            else {
                int arrayMiddle = arrayMin + (arrayMax - arrayMin) / 2;
                if (peaks[arrayMiddle].getAccumulatedTime() < time) {
                    // Search in latter part of array.
                    return indexAtOrAfter(peaks, arrayMiddle + 1, arrayMax, time);
                } else {
                    // Search in first part of array.
                    return indexAtOrAfter(peaks, arrayMin, arrayMiddle, time);
                }
            }
        }

        private int indexAtOrAfter(P4Peak[] peaks, long time) {
            // Handle special case of empty array.
            if (peaks.length == 0)
                return 0;

            // Call utility function for finding index to array of peaks.
            return indexAtOrAfter(peaks, 0, peaks.length, time);
        }

        public String toString() {
            return originalPeaks[0].getOperation().toString();
        }

        public boolean isRoot() {
            return parent == null;
        }

        /**
         * Sums over the current peaks, so a narrowed node reports only its selection; the sum is
         * cached until the next narrowing.
         */
        public long getAccumulatedTime() {
            if (cachedAccumulatedTime == -1) {
                long a = 0;
                P4Peak[] containedPeaks = getCurrentPeaks();
                for (int i = 0; i < containedPeaks.length; i++)
                    a += containedPeaks[i].getAccumulatedTime();
                cachedAccumulatedTime = a;
            }
            return cachedAccumulatedTime;
        }

        /**
         * Same caching as getAccumulatedTime, over local times.
         */
        public long getLocalTime() {
            if (cachedLocalTime == -1) {
                long a = 0;
                P4Peak[] containedPeaks = getCurrentPeaks();
                for (int i = 0; i < containedPeaks.length; i++)
                    a += containedPeaks[i].getLocalTime();
                cachedLocalTime = a;
            }
            return cachedLocalTime;
        }

        public int getInvocationCount() {
            if (cachedInvocationCount == -1) {
                int ic = 0;
                P4Peak[] containedPeaks = getCurrentPeaks();
                for (int i = 0; i < containedPeaks.length; i++)
                    ic += containedPeaks[i].getInvocationCount();
                cachedInvocationCount = ic;
            }
            return cachedInvocationCount;
        }

        /**
         * Without built children it inspects the current peaks directly, so asking does not build
         * the subtree.
         */
        public boolean isLeaf() {
            if (children != null)
                return children.length == 0;
            P4Peak[] containedPeaks = getCurrentPeaks();
            for (int i = 0; i < containedPeaks.length; i++)
                if (containedPeaks[i].getChildren().length != 0)
                    return false;
            return true;
        }

        public int getOperationID() {
            return getOperation().getID();
        }
    }

    /**
     * Hash key for grouping: equality needs equal loader IDs and operations that are isSame.
     */
    static class OperationKey {

        private final P4Operation operation;
        private final int loaderID;

        OperationKey(P4Operation operation, int loaderID) {
            this.operation = operation;
            this.loaderID = loaderID;
        }

        public int hashCode() {
            // HashMap grouping works only if operations that are isSame also share a hashCode.
            return operation.hashCode() + loaderID;
        }

        public boolean equals(Object o) {
            if (o instanceof OperationKey) {
                OperationKey key = (OperationKey) o;
                return key.loaderID == this.loaderID && key.operation.isSame(this.operation);
            } else
                return false;
        }
    }
}
