/*
 * Checks P4Snapshot on snapshots loaded from XML. The tests cover subtracting an older snapshot,
 * saving as XML and loading back, the save-name and duration formats, printing, per-operation
 * figures with recursion, and totals with loader 2 hidden. OLDER gives the same methods different
 * ids than SAMPLE, yet the difference still pairs them, so pairing does not rest on the id.
 */
package com.obnefen.p4.client;

import static com.obnefen.p4.client.TestSnapshots.LOADER_2;
import static com.obnefen.p4.client.TestSnapshots.SAMPLE;
import static com.obnefen.p4.client.TestSnapshots.load;
import static com.obnefen.p4.client.TestSnapshots.operation;
import static com.obnefen.p4.client.TestSnapshots.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnefen.p4.api.P4Controller;
import com.obnefen.p4.api.P4Timestamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class SnapshotTest
{
	/**
	 * run (100 ms) with callees query (20 ms) and load (8 ms), plus one peak identical in every
	 * field to SAMPLE's first peak.
	 */
	static final String OLDER =
		"<snapshot start=\"0\" end=\"4000\" vmid=\"vm\" origin=\"old\"><operations>"
		+ "<operation id=\"7\" class=\"com.acme.Main\" name=\"run\" module=\"app\" signature=\"()V\"/>"
		+ "<operation id=\"8\" class=\"com.acme.Db\" name=\"query\" module=\"db\" signature=\"(Ljava/lang/String;)V\"/>"
		+ "<operation id=\"9\" class=\"com.acme.Config\" name=\"load\" module=\"app\" signature=\"()V\"/>"
		+ "</operations><calls><call operation=\"7\" invocations=\"1\" time=\"100\" context=\"1\">"
		+ "<call operation=\"8\" invocations=\"1\" time=\"20\" context=\"1\"/>"
		+ "<call operation=\"9\" invocations=\"1\" time=\"8\" context=\"1\"/></call></calls>"
		+ "<peaks><peak operation=\"7\" invocations=\"2\" time=\"180\" finishtime=\"1200\" context=\"1\"/></peaks>"
		+ "</snapshot>";

	@Test
	public void subtractComparesTwoSnapshots() throws Exception
	{
		P4Timestamp newer = load(SAMPLE);
		P4Snapshot diff = (P4Snapshot) newer.subtract(load(OLDER));

		P4Call[] roots = diff.getRoots();
		assertEquals(4, roots.length);
		// matched, copied from the newer only, and negated from the older only
		assertEquals("run 80/1 [fib 15/1 [fib 5/1], query 10/1, load -8/-1]", tree(roots[0]));
		assertEquals("load 40/1", tree(roots[1]));
		assertEquals("handle 95/1 [query 25/1]", tree(roots[3]));
		// SAMPLE has four peaks, and the one it shares with OLDER leaves three.
		assertEquals(3, diff.getPeaks().length);
		// The span is the difference of the two end times, 10000 - 4000.
		assertEquals(6000, diff.getTimeSpan());
		assertEquals("host-cmp-old", diff.getOrigin());
		// peaks not yet read have no children
		assertEquals(new P4Peak(new P4Call(null), 1200), new P4Peak(new P4Call(null), 1200));
	}

	@Test
	public void savesAsXmlUnderItsSaveName() throws Exception
	{
		P4Snapshot snapshot = load(SAMPLE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		snapshot.writeXML(out);

		String xml = out.toString("UTF-8");
		// Peak elements are written with a space before "/>".
		assertTrue(xml, xml.indexOf("<snapshot start=\"0\" end=\"10000\" vmid=\"vm\" origin=\"host\">") > 0);
		assertTrue(xml, xml.indexOf("<peak operation=\"1\" invocations=\"2\" time=\"180\" finishtime=\"1200\" context=\"1\" />") > 0);
		// The start time is formatted in the local time zone, so the expected name is built with
		// the same formatter. The 10000 ms span gives "10s".
		String start = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(0));
		assertEquals("profile-host-" + start + "-10s.p4", snapshot.getSaveName(false));
		assertEquals("profile-host-" + start + "-10s.p4z", snapshot.getSaveName(true));
		// 3723000 ms is 1 h, 2 min and 3 s; whole hours still print the zero minutes and seconds,
		// and spans under a second print in ms.
		assertEquals("1h2m3s", P4Snapshot.howlong(3723000));
		assertEquals("1h0m0s", P4Snapshot.howlong(3600000));
		assertEquals("999ms", P4Snapshot.howlong(999));
	}

	@Test
	public void loadsWhatWasSaved() throws Exception
	{
		P4Snapshot saved = load(SAMPLE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		saved.writeXML(out);
		P4Snapshot loaded = (P4Snapshot) P4Controller.readXML(new ByteArrayInputStream(out.toByteArray()));

		assertEquals(10000, loaded.getTimeSpan());
		// The snapshot time comes back as the saved end time.
		assertEquals(10000, loaded.getSnapTime());
		assertEquals("host", loaded.getOrigin());
		assertEquals(3, operation(loaded, "fib").getID());
		assertEquals("run 180/2 [fib 15/1 [fib 5/1], query 30/2]", tree(loaded.getRoots()[0]));
		assertEquals(loaded.getRoots().length, saved.getRoots().length);
		Set peaks = new TreeSet();
		P4Peak[] loadedPeaks = loaded.getPeaks();
		for (int i = 0; i < loadedPeaks.length; i++) {
			peaks.add(loadedPeaks[i].getOperation().getOperationName() + " " + loadedPeaks[i].getStartTime()
				+ " " + loadedPeaks[i].getLoaderID() + " " + loadedPeaks[i].getChildren().length);
		}
		// Each peak's start is its finish minus its time: 1200 - 180 = 1020, 1250 - 100 = 1150,
		// 3000 - 40 = 2960 and 2100 - 95 = 2005. handle keeps its one child peak. The TreeSet
		// makes the comparison independent of peak order.
		assertEquals("[handle 2005 2 1, load 2960 1 0, run 1020 1 0, run 1150 2 0]", peaks.toString());

		try {
			// A missing start attribute surfaces as NumberFormatException.
			load("<snapshot end=\"10\" vmid=\"vm\" origin=\"host\"/>");
			fail("a snapshot without start was accepted");
		} catch (NumberFormatException expected) {
		}

		out.reset();
		// The method name becomes "<init>" after XML unescaping; saving and reloading must keep it
		// and its class.
		load(OLDER.replaceAll("\"load\"", "\"&lt;init&gt;\"")).writeXML(out);
		P4Snapshot constructor = (P4Snapshot) P4Controller.readXML(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("com.acme.Config", operation(constructor, "<init>").getClassName());
	}

	@Test
	public void printsCallsIndentedUnderTheirCaller() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		load(SAMPLE).print(new PrintStream(out, true));

		String[] lines = out.toString().split("\\r?\\n");
		// The first line is a header; the next five are the loader 1 call tree, two spaces deeper
		// per level.
		assertTrue(lines[0], lines[0].startsWith("PROFILE FOR vm @ "));
		assertEquals(Arrays.asList(new String[] {
			"acc:180ms; loc:135ms; inv:2 id:0 com.acme.Main.run (app)",
			"  acc:15ms; loc:10ms; inv:1 id:0 com.acme.Calc.fib (app)",
			"    acc:5ms; loc:5ms; inv:1 id:0 com.acme.Calc.fib (app)",
			"  acc:30ms; loc:30ms; inv:2 id:0 com.acme.Db.query (db)",
			"acc:40ms; loc:40ms; inv:1 id:0 com.acme.Config.load (app)"}),
			Arrays.asList(lines).subList(1, 6));

		out.reset();
		// Peak operation 99 does not exist, so the peak prints NULL with cid -1, and run no longer
		// has this peak among its spikes.
		P4Snapshot unknown = load(OLDER.replaceAll("peak operation=\"7\"", "peak operation=\"99\""));
		unknown.getPeaks()[0].print(new PrintStream(out, true), "", null);
		assertEquals("time:180 cid:-1 NULL", out.toString().trim());
		assertEquals(0, operation(unknown, "run").getSpikes().length);
	}

	@Test
	public void operationFiguresCountRecursionOnce() throws Exception
	{
		P4Snapshot snapshot = load(SAMPLE);
		P4Operation fib = operation(snapshot, "fib");

		// The inner fib runs inside the outer one, so the accumulated time is 15, not 15 + 5. The
		// local time is 10 + 5.
		assertEquals(15, fib.getAccumulatedTime());
		assertEquals(15, fib.getLocalTime());
		assertEquals(1, fib.getRecursiveInvocationCount());
		assertEquals("[fib, run]", names(fib.getCallerOperations(Collections.EMPTY_SET)));
		assertEquals("[fib, query]", names(operation(snapshot, "run").getCalleeOperations(Collections.EMPTY_SET)));
		// One run peak in each loader.
		assertEquals(2, operation(snapshot, "run").getSpikes().length);
	}

	@Test
	public void hiddenLoadersAreLeftOut() throws Exception
	{
		P4Snapshot snapshot = load(SAMPLE);
		P4Operation query = operation(snapshot, "query");

		// handle drops out because all its calls are in loader 2; load and the rest remain through
		// loader 1.
		assertEquals("[fib, load, query, run]", names(snapshot.getOperations(LOADER_2)));
		assertEquals(415, snapshot.getTotalTime());
		assertEquals(220, snapshot.getTotalTime(LOADER_2));
		assertEquals(2, snapshot.getPeaks(LOADER_2).length);
		// query over all loaders is 30 + 70 + 25 = 125; with loader 2 hidden, only loader 1's 30
		// ms over 2 invocations is left.
		assertEquals(125, query.getAccumulatedTime());
		assertEquals(30, query.getAccumulatedTime(LOADER_2));
		assertEquals(2, query.getInvocationCount(LOADER_2));
	}

	/**
	 * The TreeSet sorts the names and collapses duplicates, so the result does not depend on array
	 * order.
	 */
	static String names(P4Operation[] operations)
	{
		Set names = new TreeSet();
		for (int i = 0; i < operations.length; i++) {
			names.add(operations[i].getOperationName());
		}
		return names.toString();
	}
}
