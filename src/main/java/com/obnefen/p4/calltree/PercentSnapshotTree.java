/*
 * Builds a caller-direction view of a profiler snapshot. Each node groups calls to one operation,
 * and its children are the callers of those calls, grouped by operation. The constructor seeds a
 * single root from the pseudoroot operation's calls, filtered by the given set, and children are
 * built on the first getChildren call and sorted by share. A node's share is derived recursively:
 * the root counts as 1, and a child gets the parent's share times the fraction of the parent's
 * time spent in calls made from that child's calls. Local time, accumulated time, invocation count
 * and share are each cached per node after their first computation.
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

public class PercentSnapshotTree implements ProfileView {
	P4Snapshot snapshot;
	private final Set filter;
	/**
	 * Set by the constructor to the single pseudoroot node; getRoots builds a top-level list only
	 * when this is null.
	 */
	PercentNode[] roots;

	public PercentSnapshotTree(P4Snapshot snapshot, P4Operation pseudoroot, Set filter) {
		this.snapshot = snapshot;
		this.filter = filter;
		roots = new PercentNode[] {new PercentRootNode(pseudoroot)};
	}
	public Node[] getRoots() {
		if(roots == null) {
			P4Operation[] operations = snapshot.getOperations(filter);
			// Orders operations by filtered local time, largest first; returning -1 for the bigger
			// value makes Arrays.sort descend.
			class LocalTimeComparator implements Comparator {
				private final PercentSnapshotTree tree;
				LocalTimeComparator(PercentSnapshotTree tree) {this.tree = tree;}
				public int compare(Object o1, Object o2) {
					P4Operation e1 = (P4Operation)o1;
					P4Operation e2 = (P4Operation)o2;
					long diff = e1.getLocalTime(getFilter(tree)) - e2.getLocalTime(getFilter(tree));
					if(diff > 0) return -1;
					if(diff < 0) return 1;
					return 0;
				}
			}
			Arrays.sort(operations, new LocalTimeComparator(this));

			long total = snapshot.getTotalTime(filter);
			// An operation is kept only while its filtered local time exceeds one percent of the
			// filtered total, e.g. a total of 1000 gives a limit of 10; since the array is sorted
			// largest first, the loop stops at the first operation at or below it.
			long lowerLimit = total / 100;
			ArrayList all = new ArrayList();
			for (int i = 0; i < operations.length && operations[i].getLocalTime(filter) > lowerLimit; i++) {
				all.add(new PercentRootNode(operations[i]));
			}
			roots = (PercentNode[]) all.toArray(new PercentRootNode[0]);
		}
		return roots;
	}

	/**
	 * Splits a millisecond count into years of 365 days, days, hours, minutes and seconds,
	 * printing only nonzero larger units; e.g. 3723500 becomes "1h 2m 3.5s", while 60000 becomes
	 * "1m 0ms" because zero whole seconds fall back to printing milliseconds.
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
			// Seconds and leftover milliseconds are joined into one fractional value, e.g. 3 s and
			// 500 ms give 3.5.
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
	 * Top node over the filtered calls of one operation; it has no parent, so computePercent fixes
	 * its share at 1.
	 */
	class PercentRootNode extends PercentNode {
		private final P4Operation operation;

		public PercentRootNode(P4Operation operation) {
			super(null, operation.getCalls(getFilter(PercentSnapshotTree.this)));
			this.operation = operation;
		}

		/**
		 * Measures against local time rather than accumulated time: the local time of this node's
		 * calls whose caller is one of the given child calls, over this node's total local time;
		 * e.g. calls with local times 30 and 10, where only the first comes from the child, give
		 * 30/40 = 0.75.
		 */
		float callerShare(P4Call[] children) {
			long totalTime = getLocalTime();
			long totalChildrenTime = 0;
			for (int i = 0; i < calls.length; i++) {
				P4Call call = calls[i];
				for (int j = 0; j < children.length; j++) {
					P4Call child = children[j];
					if(call.getCaller() == child) {
						totalChildrenTime += calls[i].getLocalTime();
					}
				}
			}
			return (float)totalChildrenTime / (float)totalTime;
		}
	}

	/**
	 * Groups calls to one operation; its children are built from those calls' callers, not their
	 * callees.
	 */
	public class PercentNode implements ProfileView.Node {
	    private final PercentSnapshotTree tree;
		private final PercentNode parent;
		/**
		 * Non-empty, as checked in the constructor; getOperation reads the first element.
		 */
		protected final P4Call[] calls;
		private PercentNode[] children;
		/**
		 * A value of -1 marks "not yet computed" for the share, the count and both time caches.
		 */
		private float percent = -1;
        private int invocationCount = -1;
        private transient long accumulatedTimeCache = -1;
		private transient long localTimeCache = -1;

        public String toString() {
        	return "loc:" + tree.formatTime(getLocalTime()) + " " +
			    "acc:" + tree.formatTime(getAccumulatedTime()) + " " +
			    getPercent() + "% " +
				getOperation().toString();
        }
        public P4Operation getOperation() {return calls[0].getOperation();}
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
        /**
         * Turns the share fraction into a rounded whole percent, e.g. 0.756 becomes 76.
         */
        public int getPercent() {
        	return Math.round(computePercent() * 100);
        }

		/**
		 * Walks up to the root on first use and caches the result: the root gives 1, any other
		 * node gets the parent's callerShare for this node's calls times the parent's own share,
		 * so 0.75 under a parent at 0.5 yields 0.375.
		 */
		private float computePercent() {
			if(percent == -1) {
				if(parent == null) {
					percent = 1;
				} else {
					percent = parent.callerShare(calls) * parent.computePercent();
				}
			}
			return percent;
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

		/**
		 * Fraction of this node's accumulated time coming from its calls whose caller, matched by
		 * reference, is in the given array; computePercent passes a child's caller calls here.
		 */
		float callerShare(P4Call[] children) {
			long totalTime = getAccumulatedTime();
			long totalChildrenTime = 0;
			for (int i = 0; i < calls.length; i++) {
				P4Call call = calls[i];
				for (int j = 0; j < children.length; j++) {
					P4Call child = children[j];
					if(call.getCaller() == child) {
						totalChildrenTime += calls[i].getAccumulatedTime();
					}
				}
			}
			return (float)totalChildrenTime / (float)totalTime;
		}

		public PercentNode(PercentNode parent, P4Call[] calls) {
			tree = PercentSnapshotTree.this;
			this.parent = parent;
			this.calls = calls;
			// Rejects null or empty call lists so getOperation has a first call to read.
			if(calls == null || calls.length == 0)
				throw new IllegalArgumentException();
		}
		public Node[] getChildren() {
			if(children == null) children = buildChildren();
			return children;
		}
		/**
		 * Collects the caller of each call, skips calls that have none, and groups the callers by
		 * their operation; each group becomes one child, so a child can cover several callers of
		 * the same operation.
		 */
		private PercentNode[] buildChildren() {
			P4Call[] calls = this.calls;
			Map index = new HashMap();
			for (int i = 0; i < calls.length; i++) {
				P4Call caller = calls[i].getCaller();
				if(caller == null) continue;
				List olist = (List)index.get(caller.getOperation());
				if(olist == null) {
					olist = new ArrayList();
					index.put(caller.getOperation(), olist);
				}
				olist.add(caller);
			}
			List allChildren = new ArrayList();
			for (Iterator io = index.values().iterator(); io.hasNext();) {
				List coperl = (List)io.next();
				P4Call[] cc = (P4Call[])coperl.toArray(new P4Call[coperl.size()]);
				allChildren.add(new PercentNode(this, cc));
			}
			PercentNode[] children = (PercentNode[])allChildren.toArray(new PercentNode[0]);

			// Sorts children by computed share, largest first; equal shares keep their map
			// iteration order because Arrays.sort on objects is stable.
			class PercentComparator implements Comparator {
				private final PercentNode node;
				PercentComparator(PercentNode node) {this.node = node;}
				public int compare(Object o1, Object o2) {
					PercentNode e1 = (PercentNode)o1;
					PercentNode e2 = (PercentNode)o2;
					if(percentOf(e1) > percentOf(e2)) return -1;
					if(percentOf(e1) == percentOf(e2)) return 0;
					return 1;
				}
			}
			Arrays.sort(children, new PercentComparator(this));
			return children;
		}

		public ProfileView getTree() {
			return tree;
		}

		public Node getParent() {return parent;}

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

		float percentOf(PercentNode node) {
			return node.computePercent();
		}
	}

	/**
	 * Gives the local and inner classes the filter set passed to the constructor.
	 */
	static Set getFilter(PercentSnapshotTree tree) {return tree.filter;}
}
