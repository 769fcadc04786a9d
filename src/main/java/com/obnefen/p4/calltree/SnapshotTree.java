/*
 * Builds a callee-direction view of a profiler snapshot: each node groups calls to one operation,
 * and its children group those calls' child calls by operation. The constructor seeds a single
 * root from the pseudoroot operation's calls under the filter set, and nodes expand on the first
 * getChildren call. While expanding, a callee already held by the parent or a further ancestor is
 * skipped, which keeps recursive call chains from repeating down the tree. Children are ordered by
 * accumulated time, largest first, and per-node times and invocation counts are summed over the
 * grouped calls and cached.
 */
package com.obnefen.p4.calltree;

import com.obnefen.p4.client.P4Call;
import com.obnefen.p4.client.P4Operation;
import com.obnefen.p4.client.P4Snapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SnapshotTree implements ProfileView {
	P4Snapshot snapshot;
	private final Set filter;
	/**
	 * Set by the constructor to the single pseudoroot node; getRoots builds a top-level list only
	 * when this is null.
	 */
	Node[] roots;

	public SnapshotTree(P4Snapshot snapshot, P4Operation pseudoroot, Set filter) {
		this.snapshot = snapshot;
		this.filter = filter;
		roots = new Node[] {new RootNode(pseudoroot)};
	}
	public ProfileView.Node[] getRoots() {
		if(roots == null) {
			P4Operation[] operations = snapshot.getOperations(filter);
			// Orders operations by their unfiltered local time, largest first; the cutoff loop
			// below reads the filtered local time.
			class LocalTimeComparator implements Comparator {
				private final SnapshotTree tree;
				LocalTimeComparator(SnapshotTree tree) {this.tree = tree;}
				public int compare(Object o1, Object o2) {
					P4Operation e1 = (P4Operation)o1;
					P4Operation e2 = (P4Operation)o2;
					long diff = e1.getLocalTime() - e2.getLocalTime();
					if(diff > 0) return -1;
					if(diff < 0) return 1;
					return 0;
				}
			}
			Arrays.sort(operations, new LocalTimeComparator(this));

			long total = snapshot.getTotalTime(filter);
			// An operation is kept only while its filtered local time exceeds one percent of the
			// filtered total, e.g. 1000 gives a limit of 10; the loop ends at the first operation
			// at or below it.
			long lowerLimit = total / 100;
			ArrayList all = new ArrayList();
			for (int i = 0; i < operations.length && operations[i].getLocalTime(filter) > lowerLimit; i++) {
				all.add(new RootNode(operations[i]));
			}
			roots = (Node[]) all.toArray(new RootNode[0]);
		}
		return roots;
	}

	/**
	 * Splits a millisecond count into years of 365 days, days, hours, minutes and seconds,
	 * printing only nonzero larger units; e.g. 3723500 gives "1h 2m 3.5s" and 60000 gives "1m
	 * 0ms", since zero seconds fall back to milliseconds.
	 */
	String formatTime(long time) {
		long millis = time % 1000;
		time /= 1000;
		long sec = time % 60;
		time /= 60;
		long minutes = time % 60;
		time /= 60;
		long hours = time % 24;
		time /= 24;
		long days = time % 365;
		time /= 365;
		long years = time;

		StringBuffer buf = new StringBuffer();
		if(years != 0) buf.append(years).append("y ");
		if(days != 0) buf.append(days).append("d ");
		if(hours != 0) buf.append(hours).append("h ");
		if(minutes != 0) buf.append(minutes).append("m ");
		if(sec == 0) buf.append(millis).append("ms");
		else {
			// Seconds and leftover milliseconds become one fractional value, e.g. 3 s and 500 ms
			// give 3.5.
			float s = sec * 1000 + millis;
			s /= 1000;
			buf.append(s).append('s');
		}
		return buf.toString();
	}

	public String toString() {
		return "Snapshot of " + formatTime(snapshot.getTimeSpan()) +
			", total time is " + formatTime(snapshot.getTotalTime());
	}

	/**
	 * Top node over the filtered calls of one operation; with no parent, its own expansion skips
	 * no callees.
	 */
	class RootNode extends Node {
		private final P4Operation operation;

		public RootNode(P4Operation operation) {
			super(null, operation.getCalls(getFilter(SnapshotTree.this)));
			this.operation = operation;
		}
	}

	/**
	 * Groups calls to one operation; the call array must be non-empty, and getOperation reads its
	 * first element.
	 */
	public class Node implements ProfileView.Node {
	    private final SnapshotTree tree;
		private final Node parent;
		protected final P4Call[] calls;
		private Node[] children;
        /**
         * A value of -1 means "not yet computed" for the count and both time caches; each is
         * filled on first access and then reused.
         */
        private int invocationCount = -1;
        private transient long accumulatedTimeCache = -1;
		private transient long localTimeCache = -1;

        public String toString() {
        	return "loc:" + tree.formatTime(getLocalTime()) + " " +
        		   "acc:" + tree.formatTime(getAccumulatedTime()) + " " +
			       getOperation().toString();
        }
        public P4Operation getOperation() {
			return calls[0].getOperation();
		}
		/**
		 * Sums local time over the grouped calls, e.g. calls of 30 and 10 give 40.
		 */
		public long getLocalTime() {
            if(localTimeCache == -1) {
    			long time = 0;
    			for (int i = 0; i < calls.length; i++) {
    				time += calls[i].getLocalTime();
    			}
                localTimeCache = time;
            }
			return localTimeCache;
		}
        public long getAccumulatedTime() {
            if(accumulatedTimeCache == -1) {
            	long accumulatedTime = 0;
				for (int i = 0; i < calls.length; i++) {
	    			accumulatedTime += calls[i].getAccumulatedTime();
	    		}
                accumulatedTimeCache = accumulatedTime;
            }
            return accumulatedTimeCache;
        }
        public int getInvocationCount() {
            if(invocationCount == -1) {
                int count = 0;
                for (int i = 0; i < calls.length; i++) {
                    count += calls[i].getInvocationCount();
                }
                invocationCount = count;
            }
            return invocationCount;
        }

		public Node(Node parent, P4Call[] calls) {
			tree = SnapshotTree.this;
			this.parent = parent;
			this.calls = calls;
			if(calls == null || calls.length == 0)
				throw new IllegalArgumentException();
		}
		public ProfileView.Node[] getChildren() {
			if(children == null) children = buildChildren();
			return children;
		}
		/**
		 * For each call, takes its child calls and groups them by operation; each group becomes
		 * one child node, so a child can merge callees reached from several of this node's calls.
		 */
		private Node[] buildChildren() {
			P4Call[] calls = this.calls;
			Map index = new HashMap();
			for (int i = 0; i < calls.length; i++) {
				P4Call caller = calls[i];
				if(caller == null) continue;
				P4Call[] callees = caller.getChildren();
				for (int j = 0; j < callees.length; j++) {
					P4Call callee = callees[j];
				    // Only ancestors are checked: the parent and, through containsCall's
				    // recursion, each node above it.
				    if(parent != null && parent.containsCall(callee)) continue;
					List olist = (List)index.get(callee.getOperation());
					if(olist == null) {
						olist = new ArrayList();
						index.put(callee.getOperation(), olist);
					}
					olist.add(callee);
				}
			}
			List allChildren = new ArrayList();
			for (Iterator io = index.values().iterator(); io.hasNext();) {
				List coperl = (List)io.next();
				P4Call[] cc = (P4Call[])coperl.toArray(new P4Call[coperl.size()]);
				allChildren.add(new Node(this, cc));
			}
			Node[] children = (Node[])allChildren.toArray(new Node[0]);

			// Orders children by accumulated time, largest first; equal times keep map iteration
			// order because Arrays.sort on objects is stable.
			class AccumulatedTimeComparator implements Comparator {
				private final Node node;
				AccumulatedTimeComparator(Node node) {this.node = node;}
				public int compare(Object o1, Object o2) {
					Node e1 = (Node)o1;
					Node e2 = (Node)o2;
					if(e1.getAccumulatedTime() > e2.getAccumulatedTime()) return -1;
					if(e1.getAccumulatedTime() == e2.getAccumulatedTime()) return 0;
					return 1;
				}
			}
			Arrays.sort(children, new AccumulatedTimeComparator(this));
			return children;
		}
		/**
		 * Searches this node's calls by reference, then each ancestor's calls in turn up to the
		 * root.
		 */
		private boolean containsCall(P4Call call) {
			if(calls == null) return false;
			for (int i = 0; i < calls.length; i++) {
				if(call == calls[i]) return true;
			}
			if(parent != null) return parent.containsCall(call);
			return false;
		}
		public ProfileView getTree() {
			return tree;
		}
		public ProfileView.Node getParent() {return parent;}
		/**
		 * Joins the calls' loader IDs with commas, skipping an ID already seen on an earlier call
		 * (compared with ==), so first occurrences keep their order.
		 */
		public String getLoaderID() {
			StringBuffer buffer = new StringBuffer();

			for(int i = 0; i < calls.length; ++i) {
				boolean found = false;
				for(int j = 0; j < i; ++j)
					if(calls[i].getLoaderID() == calls[j].getLoaderID()) {
						found = true;
						break;
					}

				if (!found) {
					if (buffer.length() != 0)
						buffer.append(',');
					buffer.append(calls[i].getLoaderID());
				}
			}

			return buffer.toString();
		}
	}



	/**
	 * Gives the local and inner classes the filter set passed to the constructor.
	 */
	static Set getFilter(SnapshotTree tree) {return tree.filter;}
}
