/*
 * Builds each tree view over snapshots loaded from XML and checks the labels, order and totals it
 * exposes. labels renders one level of nodes as a single string, so each assertion compares a
 * whole level at once. Tests cover CallTree, PeakTree with range selection, SnapshotTree,
 * PercentSnapshotTree and SpikeTree with no loader hidden. CallTree is also built with loader 2
 * hidden.
 */
package com.obnefen.p4.calltree;

import static com.obnefen.p4.client.TestSnapshots.LOADER_2;
import static com.obnefen.p4.client.TestSnapshots.SAMPLE;
import static com.obnefen.p4.client.TestSnapshots.load;
import static com.obnefen.p4.client.TestSnapshots.operation;
import static org.junit.Assert.assertEquals;

import com.obnefen.p4.client.P4Peak;
import com.obnefen.p4.client.P4Snapshot;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class TreeViewsTest
{
	/**
	 * Passed as the hidden-loader set, so nothing is left out.
	 */
	static final Set NONE = Collections.EMPTY_SET;

	/** Each node's toString, with a peak group's loader, time and invocations. */
	static String labels(ProfileView.Node[] nodes)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < nodes.length; i++) {
			// The separator goes before every node except the first.
			buf.append(i == 0 ? "" : " | ").append(nodes[i]);
			// Only peak groups get the extra " #loader time/invocations" part; other nodes show
			// their toString alone.
			if (nodes[i] instanceof PeakTree.PeakGroupNode) {
				PeakTree.PeakGroupNode group = (PeakTree.PeakGroupNode) nodes[i];
				buf.append(" #").append(group.getLoaderID()).append(' ').append(group.getAccumulatedTime())
					.append('/').append(group.getInvocationCount());
			}
		}
		return buf.toString();
	}

	@Test
	public void callTreeOrdersRootsByLoaderThenTime() throws Exception
	{
		CallTree tree = new CallTree(load(SAMPLE), NONE);

		ProfileView.Node[] roots = tree.getRoots();
		// Loader 2's roots (run acc 100, handle acc 95) come before loader 1's (run acc 180, load
		// acc 40). loc is accumulated time minus the callees' time, for example 180 - 15 - 30 =
		// 135 for loader 1's run and 95 - 25 = 70 for handle.
		assertEquals("loc:30; inv:1 com.acme.Main.run (app) | loc:70; inv:1 com.acme.web.Handler.handle (web)"
			+ " | loc:135; inv:2 com.acme.Main.run (app) | loc:40; inv:1 com.acme.Config.load (app)", labels(roots));
		// roots[2] is loader 1's run; query (acc 30) precedes fib (acc 15), and fib's loc is 15 -
		// 5 = 10 because of its recursive callee.
		assertEquals("loc:30; inv:2 com.acme.Db.query (db) | loc:10; inv:1 com.acme.Calc.fib (app)",
			labels(roots[2].getChildren()));
		// The total is the sum of the root accumulated times, 180 + 40 + 100 + 95 = 415; loader 1
		// alone has 180 + 40 = 220.
		assertEquals(415, tree.getTotalTime());
		assertEquals(220, tree.getTimeForLoader(1));
		int[] loaders = tree.getLoaderIDs();
		// getLoaderIDs gives no order the test relies on, so the IDs are sorted before comparing.
		Arrays.sort(loaders);
		assertEquals("[1, 2]", Arrays.toString(loaders));

		// Hiding loader 2 leaves loader 1's two roots and their 220 ms.
		CallTree shown = new CallTree(load(SAMPLE), LOADER_2);
		assertEquals(2, shown.getRoots().length);
		assertEquals(220, shown.getTotalTime());
	}

	@Test
	public void peakTreeGroupsEachLoaderApart() throws Exception
	{
		PeakTree tree = new PeakTree(load(SAMPLE), NONE);

		// Group figures come from SAMPLE's peaks. For example, loader 1's run peak has 2
		// invocations and 180 ms, shown as #1 180/2.
		assertEquals("com.acme.Main.run (app) #2 100/1 | com.acme.web.Handler.handle (web) #2 95/1"
			+ " | com.acme.Main.run (app) #1 180/2 | com.acme.Config.load (app) #1 40/1", labels(tree.getRoots()));
	}

	/**
	 * Three A.run peaks of 10, 20 and 30 ms in context 1. B.query runs under each of them (4, 8
	 * and 12 ms), and C.fib runs under the last two (3 and 6 ms). Grouping gives B.query 24/3 and
	 * C.fib 9/2.
	 */
	static final String RUNS =
		"<snapshot start=\"0\" end=\"100\" vmid=\"vm\" origin=\"host\"><operations>"
		+ "<operation id=\"1\" class=\"A\" name=\"run\" module=\"m\" signature=\"()V\"/>"
		+ "<operation id=\"2\" class=\"B\" name=\"query\" module=\"m\" signature=\"()V\"/>"
		+ "<operation id=\"3\" class=\"C\" name=\"fib\" module=\"m\" signature=\"()V\"/>"
		+ "</operations><calls/><peaks>"
		+ "<peak operation=\"1\" invocations=\"1\" time=\"10\" finishtime=\"10\" context=\"1\">"
		+ "<peak operation=\"2\" invocations=\"1\" time=\"4\" finishtime=\"0\" context=\"1\"/></peak>"
		+ "<peak operation=\"1\" invocations=\"1\" time=\"20\" finishtime=\"20\" context=\"1\">"
		+ "<peak operation=\"2\" invocations=\"1\" time=\"8\" finishtime=\"0\" context=\"1\"/>"
		+ "<peak operation=\"3\" invocations=\"1\" time=\"3\" finishtime=\"0\" context=\"1\"/></peak>"
		+ "<peak operation=\"1\" invocations=\"1\" time=\"30\" finishtime=\"30\" context=\"1\">"
		+ "<peak operation=\"2\" invocations=\"1\" time=\"12\" finishtime=\"0\" context=\"1\"/>"
		+ "<peak operation=\"3\" invocations=\"1\" time=\"6\" finishtime=\"0\" context=\"1\"/></peak>"
		+ "</peaks></snapshot>";

	@Test
	public void selectRangeNarrowsTheGroupItsParentAndSiblings() throws Exception
	{
		ProfileView.Node[] roots = new PeakTree(load(RUNS), NONE).getRoots();
		ProfileView.Node[] children = roots[0].getChildren();
		assertEquals("B.query (m) #1 24/3 | C.fib (m) #1 9/2", labels(children));

		((PeakTree.PeakGroupNode) children[0]).selectRange(4, 9);
		assertEquals("A.run (m) #1 30/2", labels(roots));
		assertEquals("B.query (m) #1 12/2 | C.fib (m) #1 3/1", labels(children));
	}

	@Test
	public void snapshotTreeMergesCalleesByOperation() throws Exception
	{
		P4Snapshot snapshot = load(SAMPLE);
		// Rooted at the operation run, both loaders' run calls merge: loc 135 + 30 = 165 and acc
		// 180 + 100 = 280.
		SnapshotTree tree = new SnapshotTree(snapshot, operation(snapshot, "run"), NONE);

		ProfileView.Node[] roots = tree.getRoots();
		assertEquals("loc:165ms acc:280ms com.acme.Main.run (app)", labels(roots));
		ProfileView.Node[] callees = roots[0].getChildren();
		assertEquals("loc:100ms acc:100ms com.acme.Db.query (db) | loc:10ms acc:15ms com.acme.Calc.fib (app)",
			labels(callees));
		assertEquals("1,2", ((SnapshotTree.Node) callees[0]).getLoaderID());
		assertEquals(5, ((SnapshotTree.Node) callees[0]).getInvocationCount());
		// 3723500 ms is 1 h, 2 min and 3.5 s; a whole minute still prints a 0ms part.
		assertEquals("1h 2m 3.5s", tree.formatTime(3723500));
		assertEquals("1m 0ms", tree.formatTime(60000));
	}

	@Test
	public void percentTreeSharesTimeAmongCallers() throws Exception
	{
		P4Snapshot snapshot = load(SAMPLE);
		// Rooted at fib, the children are its callers; the root sums both fib calls, loc 10 + 5 =
		// 15 and acc 15 + 5 = 20.
		ProfileView.Node[] roots = new PercentSnapshotTree(snapshot, operation(snapshot, "fib"), NONE).getRoots();

		assertEquals("loc:15ms acc:20ms 100% com.acme.Calc.fib (app)", labels(roots));
		ProfileView.Node[] callers = roots[0].getChildren();
		// The shares match fib's local time under each caller: 10 of 15 ms under run (67%) and 5
		// of 15 ms under fib itself (33%).
		assertEquals("loc:135ms acc:180ms 67% com.acme.Main.run (app) | loc:10ms acc:15ms 33% com.acme.Calc.fib (app)",
			labels(callers));
		// The fib-under-fib path continues to its own caller, run, which keeps that path's 33%.
		assertEquals("loc:135ms acc:180ms 33% com.acme.Main.run (app)", labels(callers[1].getChildren()));
	}

	@Test
	public void spikeTreeOrdersByTheLoaderThatPeakedLast() throws Exception
	{
		P4Snapshot snapshot = load(SAMPLE);
		SpikeTree tree = new SpikeTree(snapshot, NONE);

		// Loader 1 has the latest peak finish (3000, Config.load), so its spikes come before
		// loader 2's.
		assertEquals("acc:180 com.acme.Main.run (app) | acc:40 com.acme.Config.load (app)"
			+ " | acc:100 com.acme.Main.run (app) | acc:95 com.acme.web.Handler.handle (web)", labels(tree.getRoots()));
		// The title names the operation of the first root.
		assertEquals("Spikes for com.acme.Main.run (app)", tree.getTitle());
		// Operation 5 is Config.load in SAMPLE.
		assertEquals(5, ((SpikeTree.SpikeNode) tree.getRoots()[1]).getOperationID());
		// With no peaks the title falls back to a fixed message.
		assertEquals("No peaks recorded", new SpikeTree(snapshot, new P4Peak[0]).getTitle());
	}
}
