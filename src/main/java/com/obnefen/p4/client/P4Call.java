/*
 * Models one node of a profiling call tree: an operation, an invocation count, an accumulated
 * time, a loader ID and child calls, linked back to the caller. Trees are built either from a
 * binary SnapshotReader stream or from XML call elements, and nodes with an operation register
 * with their P4Operation so it can aggregate across trees. Local time, the root's loader ID and
 * hiding by ignored loader IDs are derived through the parent and child links, with the first two
 * cached after first use. Static subtract builds the difference of two sibling lists as a new tree
 * attached to a snapshot.
 */
package com.obnefen.p4.client;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class P4Call
{
	private P4Operation _oper;
	private long _totalTime;
	private long _ninvoc;
	private P4Call[] _calls;
	private P4Call _caller;
	/**
	 * Cached local time; -1 means not yet computed.
	 */
	private transient long _localTime = -1;

	int _id;

	private int _loaderID;
	
	private P4Peak[] _peaks;

	/**
	 * Cache for the root call's loader ID, filled by getTopLoaderID.
	 */
	private Integer _topLoaderID;

	public P4Call(P4Call caller)
	{
		_caller = caller;
	}

	/**
	 * Reads depth first: operation, total time, invocation count, loader ID and child count, then
	 * each child in full before the next; a negative child count aborts with IOException.
	 */
	public void readFrom(SnapshotReader inp) throws IOException
	{
		this._oper = inp.readOperation();
		if (_oper != null)
			_oper.addCall(this);

		this._totalTime = inp.readLong();
		this._ninvoc = inp.readLong();
		this._loaderID = inp.readInt();
		int ncalls = inp.readInt();
		if (ncalls < 0) {
			throw new IOException("invalid call count: " + ncalls);
		}
		List calls = new ArrayList();
		for (int i = 0; i < ncalls; i++) {
			P4Call c = new P4Call(this);
			c.readFrom(inp);
			calls.add(c);
		}
		this._calls = (P4Call[]) calls.toArray(new P4Call[calls.size()]);

		// only load peaks once, in most outermost call
		if (_caller == null) {
			// The peak list follows the whole tree in the stream, so it can only be read after
			// every child, and each peak is tied to this root call.
			_peaks = readPeaks(inp, this);
			inp.getSnapshot().addPeaks(_peaks);
		}
	}


	/**
	 * Stream layout is a non-negative count, then for each peak a long timestamp followed by
	 * whatever P4Peak.readFrom consumes.
	 */
	private P4Peak[] readPeaks(SnapshotReader inp, P4Call root) throws IOException
	{
		int len = inp.readInt();
		if (len < 0) {
			throw new IOException("invalid peak count: " + len);
		}
		List result = new ArrayList();
		for (int i = 0; i < len; i++) {
			long timestamp = inp.readLong();
			P4Peak peak = new P4Peak(root, timestamp);
			peak.readFrom(inp);
			result.add(peak);
		}
		return (P4Peak[]) result.toArray(new P4Peak[result.size()]);
	}

	public long getAccumulatedTime()
	{
		return _totalTime;
	}
	public P4Call getCaller()
	{
		return _caller;
	}
	public P4Call[] getChildren()
	{
		return _calls;
	}
	public long getInvocationCount()
	{
		return _ninvoc;
	}
	public P4Operation getOperation()
	{
		return _oper;
	}
	/**
	 * Accumulated time minus the children's accumulated times, e.g. 100 ms with children of 30 and
	 * 20 gives 50; the result is cached.
	 */
	public long getLocalTime()
	{
		if (_localTime == -1) {
			long localTime = getAccumulatedTime();
			P4Call[] cs = getChildren();
			for (int i = 0; i < cs.length; i++) {
				localTime -= cs[i].getAccumulatedTime();
			}
			this._localTime = localTime;
		}
		return _localTime;
	}

	public void print(PrintStream out, String indent)
	{
		out.print(indent);
		out.print("acc:");
		out.print(getAccumulatedTime());
		out.print("ms; ");
		
		out.print("loc:");
		out.print(getLocalTime());
		out.print("ms; ");
		
		out.print("inv:");
		out.print(getInvocationCount());

		out.print(" id:");
		out.print(getID());
		out.print(" ");

		if (getOperation() == null) {
			out.println("NULL");
		} else {
			getOperation().println(out);
		}
		P4Call[] calls = getChildren();
		for (int i = 0; i < calls.length; i++) {
			String childIndent = indent + "  ";
			calls[i].print(out, childIndent);
		}
	}

	int getID()
	{
		return _id;
	}

	/**
	 * Pairs each new call with an old sibling of equal loader ID and operation and keeps the
	 * difference of times and counts, recursing into children; unmatched new calls are cloned and
	 * old leftovers added negated. E.g. new 50 ms against old 30 ms gives 20, an old-only 30 ms
	 * call gives -30.
	 */
	static P4Call[] subtract(P4Snapshot snap, P4Call caller,
							 P4Call[] newCalls,
							 P4Call[] oldCalls, boolean ignoreZeroNinvoc)
	{
		List old = new ArrayList();
		for (int i = 0; i < oldCalls.length; i++) {
			old.add(oldCalls[i]);
		}

		List result = new ArrayList();

		for (int i = 0; i < newCalls.length; i++) {
			P4Call ncall = newCalls[i];
			P4Call match = findCallWithSameOperation(oldCalls, ncall);
			if (match != null) {
				// Removing the match keeps it out of the negated leftovers appended below.
				old.remove(match);

				P4Call call = new P4Call(caller);

				call._totalTime = ncall._totalTime - match._totalTime;
				call._ninvoc = ncall._ninvoc - match._ninvoc;

				if (ignoreZeroNinvoc && call._ninvoc != 0 || call._totalTime != 0) {
					call._oper = snap.getOrCloneOperation(ncall.getOperation());
					call._calls = subtract(snap, call, ncall.getChildren(), match.getChildren(),
											  ignoreZeroNinvoc);
					call._loaderID = ncall._loaderID;
					call._id = ncall._id;
					if (call._oper != null)
						call._oper.addCall(call);
					result.add(call);
				}
			} else {
				result.add(ncall.clone(snap, caller));
			}
		}

		for (int i = 0; i < old.size(); i++) {
			result.add(((P4Call) old.get(i)).negate(snap, caller));
		}

		return (P4Call[]) result.toArray(new P4Call[0]);
	}

	/**
	 * Deep copy with count and time sign-flipped in every node, used for calls present only in the
	 * old list.
	 */
	private P4Call negate(P4Snapshot snap, P4Call caller)
	{
		P4Call result = new P4Call(caller);

		result._oper = snap.getOrCloneOperation(getOperation());
		if (result._oper != null)
			result._oper.addCall(result);
		result._ninvoc = -_ninvoc;
		result._totalTime = -_totalTime;
		result._loaderID = _loaderID;
		result._id = _id;

		result._calls = new P4Call[_calls.length];
		for (int i = 0; i < _calls.length; i++) {
			result._calls[i] = _calls[i].negate(snap, result);
		}

		return result;
	}

	/**
	 * Deep copy into snap, with each node that has an operation registered with the copy of it
	 * there.
	 */
	private P4Call clone(P4Snapshot snap, P4Call caller)
	{
		P4Call result = new P4Call(caller);
		result._oper = snap.getOrCloneOperation(getOperation());
		if (result._oper != null)
			result._oper.addCall(result);
		result._ninvoc = _ninvoc;
		result._totalTime = _totalTime;
		result._calls = new P4Call[_calls.length];
		result._loaderID = _loaderID;
		result._id = _id;
		for (int i = 0; i < _calls.length; i++) {
			result._calls[i] = _calls[i].clone(snap, result);
		}
		return result;
	}
	/**
	 * The first call with an equal loader ID and the same operation wins; a null operation matches
	 * only a null operation.
	 */
	private static P4Call findCallWithSameOperation(P4Call[] calls, P4Call call)
	{
		for (int i = 0; i < calls.length; i++) {
			P4Call c = calls[i];
			if (call.getLoaderID() == c.getLoaderID()
				&& (call.getOperation() == null ? c.getOperation() == null : call.getOperation().isSame(c.getOperation()))) {
				return c;
			}
		}
		return null;

	}
	public P4Snapshot getSnapshot()
	{
		return getOperation().getSnapshot();
	}

	/**
	 * True when callee is the caller or any ancestor further up the caller chain; false once the
	 * root is passed.
	 */
	public boolean isChildOf(P4Call callee)
	{
		if (callee == _caller) {
			return true;
		} else if (_caller == null) {
			return false;
		} else {
			return _caller.isChildOf(callee);
		}
	}

	/**
	 * A call without children is written as a self-closing element; otherwise children follow one
	 * space deeper and a closing tag ends it.
	 */
	public void writeXML(String indent, PrintWriter output)
	{
		P4Call[] children = getChildren();
		output.println(indent
					   + "<call operation=\"" + getOperation().getID() + "\" "
					   + "invocations=\"" + getInvocationCount() + "\" "
					   + "time=\"" + getAccumulatedTime() +"\" "
					   + "context=\"" + getLoaderID() + "\" "
					   + (children.length == 0 ? "/" : "")
					   + ">" );

		if (children.length != 0) {
			for (int i = 0; i < children.length; i++) {
				children[i].writeXML(indent + " ", output);
			}
			output.println(indent + "</call>");
		}

	}

	public int getLoaderID()
	{
		return _loaderID;
	}

	/**
	 * Builds this node and its subtree from a call element; invocations, context and time must be
	 * present and numeric or parsing throws NumberFormatException, and the operation is looked up
	 * by its ID string in opmap.
	 */
	public void initFrom(Map opmap, Node node)
	{
		// <call operation="" invocations="">
		_ninvoc = Long.parseLong(getAttributeText(node, "invocations"));
		_loaderID = Integer.parseInt(getAttributeText(node, "context"));
		_totalTime = Long.parseLong(getAttributeText(node, "time"));
		_oper = (P4Operation) opmap.get(getAttributeText(node, "operation"));
		List calls = new ArrayList();
		NodeList clist = node.getChildNodes();
		// Only child nodes named call become children; text and other nodes are skipped.
		for (int i = 0; i < clist.getLength(); i++) {
			Node n = clist.item(i);
			if ("call".equals(n.getNodeName())) {
				P4Call c = new P4Call(this);
				c.initFrom(opmap, n);
				calls.add(c);
			}
		}

		this._calls = (P4Call[]) calls.toArray(new P4Call[calls.size()]);

		_oper.addCall(this);
	}

	private String getAttributeText(Node node, String name)
	{
		Node item = node.getAttributes().getNamedItem(name);
		if (item == null) {
			return null;
		} else {
			return item.getNodeValue();
		}
	}

	/**
	 * Hidden when ignore holds the loader ID of the tree's root, so a whole tree is shown or
	 * hidden together; an empty set hides nothing.
	 */
	public boolean isHidden(Set ignore)
	{
		if (ignore.isEmpty()) {
			return false;
		} else {
			return ignore.contains(getTopLoaderID());
		}
	}

	/**
	 * Walks up to the root once, caching the root's loader ID in each node along the way.
	 */
	private Integer getTopLoaderID()
	{
		if (_topLoaderID == null) {
			if (_caller == null) {
				_topLoaderID = new Integer(getLoaderID());
			} else {
				_topLoaderID = _caller.getTopLoaderID();
			}
		}
		return _topLoaderID;
	}

	public long getAccumulatedTime(Set ignore)
	{
		if (isHidden(ignore)) {
			return 0;
		} else {
			return getAccumulatedTime();
		}
	}

	public long getLocalTime(Set ignore)
	{
		if (isHidden(ignore)) {
			return 0;
		} else {
			return getLocalTime();
		}
	}
}
