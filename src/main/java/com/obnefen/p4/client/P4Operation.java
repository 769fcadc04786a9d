/*
 * Aggregates the call-tree nodes that run one operation, as registered by P4Call, and derives
 * totals from them: invocation counts, local and accumulated time, recursive counts, callers,
 * callees and spikes. Most queries have a variant taking a set of ignored loader IDs, which first
 * drops calls whose tree is hidden. Several unfiltered totals are cached in -1 sentinel fields on
 * first read, and class, name, module and signature come from the wrapped Operation.
 */
package com.obnefen.p4.client;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class P4Operation
{
	private Operation info;

	private List _calls = new ArrayList();

	/**
	 * Array view of _calls, rebuilt lazily after addCall clears it.
	 */
	private transient P4Call[] _callsCache = null;
	private transient long _localTime = -1;
	private transient long _acc = -1;
	private transient long invocationCount = -1;
	private int _id;
	private final P4Snapshot snap;
	private transient P4Peak[] spikes;


	P4Operation(P4Snapshot snapshot, Operation info)
	{
		this.snap = snapshot;
		this.info = info;
	}

	public int getID()
	{
		return _id;
	}

	void setID(int id)
	{
		this._id = id;
	}
	/**
	 * Only the array cache is cleared; cached totals are computed once at first read, so calls
	 * added afterwards do not change them.
	 */
	void addCall(P4Call call)
	{
		_calls.add(call);
		_callsCache = null;
	}

	public P4Call[] getCalls()
	{
		if (_callsCache == null) {
			_callsCache = (P4Call[]) _calls.toArray(new P4Call[_calls.size()]);
		}
		return _callsCache;
	}

	/**
	 * Distinct operations called directly from the visible calls; duplicates collapse through the
	 * set, using equals and hashCode below.
	 */
	public P4Operation[] getCalleeOperations(Set ignore)
	{
		Set result = new HashSet();
		P4Call[] calls = getCalls(ignore);
		for (int i = 0; i < calls.length; i++) {
			P4Call[] callees = calls[i].getChildren();
			for (int j = 0; j < callees.length; j++) {
				result.add(callees[j].getOperation());
			}
		}
 		return (P4Operation[]) result.toArray(new P4Operation[0]);
	}

	/**
	 * Distinct operations of the direct callers of visible calls; root calls have no caller and
	 * add nothing.
	 */
	public P4Operation[] getCallerOperations(Set ignore)
	{
		Set result = new HashSet();
		P4Call[] calls = getCalls(ignore);
		for (int i = 0; i < calls.length; i++) {
			P4Call caller = calls[i].getCaller();
			if (caller != null) {
				result.add(caller.getOperation());
			}
		}
		return (P4Operation[]) result.toArray(new P4Operation[0]);
	}

	public String getClassName()
	{
		return info.getClassName();
	}

	public String getSignature()
	{
		return info.getSignature();
	}

	public String getModuleName()
	{
		return info.getModuleName();
	}

	public String getOperationName()
	{
		return info.getOperationName();
	}

	/**
	 * An empty ignore set takes the cached unfiltered total; otherwise counts are summed over
	 * visible calls without caching.
	 */
	public long getInvocationCount(Set ignore)
	{
		if (ignore.isEmpty()) {
			return getInvocationCount();
		} else {
			P4Call[] calls = getCalls(ignore);
			long count = 0;
			for (int i = 0; i < calls.length; i++) {
				count += calls[i].getInvocationCount();
			}
			return count;
		}
	}

	public long getInvocationCount()
	{
		if (invocationCount == -1) {
			long count = 0;
			P4Call[] cs = getCalls();
			for (int i = 0; i < cs.length; i++) {
				count += cs[i].getInvocationCount();
			}
			this.invocationCount = count;
		}
	    return invocationCount;
	}

	/**
	 * Sums each call's local time, so nested calls of the same operation each contribute only
	 * their own local part.
	 */
	public long getLocalTime()
	{
		if (_localTime == -1) {
			long localTime = 0;
			P4Call[] cs = getCalls();
			for (int i = 0; i < cs.length; i++) {
				localTime += cs[i].getLocalTime();
			}
			this._localTime = localTime;
		}
		return _localTime;
	}

	private long recursiveInvocationCount = -1;
	public long getRecursiveInvocationCount()
	{
		if (recursiveInvocationCount == -1) {
			recursiveInvocationCount = getRecursiveInvocationCount(Collections.EMPTY_SET);
		}
		return recursiveInvocationCount;
	}

	/**
	 * Counts invocations of calls that sit below another call of this operation; e.g. A within A
	 * within A with 1, 3 and 6 invocations gives 3 + 6 = 9, the outermost counting nothing. The
	 * break counts each call once even under several enclosing calls.
	 */
	public long getRecursiveInvocationCount(Set ignore)
	{
		long result = 0;
		P4Call[] calls = getCalls(ignore);
		for (int i = 0; i < calls.length; i++) {
			for (int j = 0; j < calls.length; j++) {
				if (j == i) {
					continue;
				}
				if (calls[i].isChildOf(calls[j])) {
					result += calls[i].getInvocationCount();
					break;
				}
			}
		}
		return result;
	}
	public long getAccumulatedTime()
	{
		if (_acc == -1) {
			_acc = getAccumulatedTime(Collections.EMPTY_SET);
		}
		return _acc;
	}

	/**
	 * Example: A of 100 ms containing A of 40 ms gives 100, not 140; the pairwise ancestor check
	 * takes quadratic time in the number of calls.
	 */
	public long getAccumulatedTime(Set ignore)
	{
		long result = 0;
		P4Call[] calls = getCalls(ignore);
		outer: for (int i = 0; i < calls.length; i++) {
			P4Call call = calls[i];
			for (int j = 0; j < calls.length; j++) {
				P4Call call2 = calls[j];
				if (j == i) {
					continue;
				}
				if (call.isChildOf(call2)) {
					// Skip nested calls; their time is already included in the outer call.
					continue outer;
				}
			}
			result += call.getAccumulatedTime();
		}
		return result;
	}


	public void println(PrintStream out)
	{
		out.print(getClassName());
		out.print('.');
		out.print(getOperationName());
		out.print(" (");
		out.print(getModuleName());
		out.println(")");
	}

	/**
	 * Identity, or equality of the wrapped Operation via equalsOperation; null is never the same.
	 */
	public boolean isSame(P4Operation call)
	{
		if (this == call) {
			return true;
		} else {
			return call != null && info.equalsOperation(call.info);
		}
	}

	public int hashCode()
	{
		return info.hashCode();
	}

	/**
	 * The argument is cast unchecked, so a non-P4Operation throws ClassCastException; null is
	 * unequal.
	 */
	public boolean equals(Object other)
	{
		return isSame((P4Operation) other);
	}

	public Operation getInfo()
	{
		return info;
	}

	/**
	 * Names starting with # are shown as the class alone, adding the module in parentheses only
	 * when it is non-empty.
	 */
	public String toString()
	{
		if (getOperationName().startsWith("#")) {
			String moduleName = getModuleName();
			if (moduleName == null || moduleName.length() == 0) {
				return getClassName();
			} else {
				return getClassName() + " (" + moduleName + ")";
			}
		}
		return getClassName() + "." + getOperationName()
			+ " (" + getModuleName() + ")";
	}

	public P4Snapshot getSnapshot()
	{
		return snap;
	}

	public String getShortName()
	{
		if (getOperationName().startsWith("#")) {
			return getClassName();
		}
		return getClassName() + "." + getOperationName();
	}
	/**
	 * Text attributes go through P4Snapshot.escapeXML; the numeric ID is written as is.
	 */
	public void writeXML(String indent, PrintWriter output)
	{
		output.println(indent
					   + "<operation "
					   + "id=\"" + getID() + "\" "
					   + "class=\"" + P4Snapshot.escapeXML(getClassName()) + "\" "
					   + "name=\"" + P4Snapshot.escapeXML(getOperationName()) + "\" "
					   + "module=\"" + P4Snapshot.escapeXML(getModuleName()) + "\" "
					   + "signature=\"" + P4Snapshot.escapeXML(getSignature()) + "\" "
					   + "/>"
					   );

	}

	public P4Peak[] getSpikes(Set ignore)
	{
		return snap.computeSpikes(this, ignore);
	}

	/**
	 * Cached for the unfiltered case; the filtered variant computes anew each time.
	 */
	public P4Peak[] getSpikes()
	{
		if (spikes == null) {
			spikes = computeSpikes();
		} 
		return spikes;
	}

	private P4Peak[] computeSpikes()
	{
		return snap.computeSpikes(this);
	}

	/**
	 * Hidden only when every call is hidden, so with a non-empty ignore set an operation with no
	 * calls counts as hidden.
	 */
	public boolean isHidden(Set ignore)
	{
		if (ignore.isEmpty()) {
			return false;
		}
		P4Call[] calls = getCalls();
		for (int i = 0; i < calls.length; i++) {
			if (!calls[i].isHidden(ignore)) {
				return false;
			}
		}
		return true;
	}

	public long getLocalTime(Set ignore)
	{
		if (ignore.isEmpty()) {
			return getLocalTime();
		}
		long acc = 0;
		P4Call[] calls = getCalls(ignore);
		for (int i = 0; i < calls.length; i++) {
			acc += calls[i].getLocalTime();
		}
		return acc;
	}

	/**
	 * Keeps calls whose tree root's loader ID is not in ignore, in registration order.
	 */
	public P4Call[] getCalls(Set ignore)
	{
		List result = new ArrayList();
		P4Call[] calls = getCalls();
		for (int i = 0; i < calls.length; i++) {
			if (!calls[i].isHidden(ignore)) {
				result.add(calls[i]);
			}
		}
		return (P4Call[]) result.toArray(new P4Call[result.size()]);
	}
}
