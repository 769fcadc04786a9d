/*
 * Holds the shared SAMPLE snapshot text, the LOADER_2 hidden set and three helpers: load parses
 * XML through P4Controller.readXML, operation finds an operation by method name, and tree renders
 * a call subtree as text that tests compare whole. In SAMPLE, loader 1's roots total 180 + 40 =
 * 220 ms and loader 2's total 100 + 95 = 195 ms.
 */
package com.obnefen.p4.client;

import com.obnefen.p4.api.P4Controller;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Set;

/**
 * Snapshots for the tests that need no agent, loaded from XML as a viewer loads a saved file.
 */
public class TestSnapshots
{
	/**
	 * Loader 1: Main.run (Calc.fib recursing once, Db.query) and Config.load; loader 2: Main.run
	 * and Handler.handle, both calling Db.query. A peak for each root.
	 */
	public static final String SAMPLE =
		"<snapshot start=\"0\" end=\"10000\" vmid=\"vm\" origin=\"host\">\n"
		+ " <operations>\n"
		+ "  <operation id=\"1\" class=\"com.acme.Main\" name=\"run\" module=\"app\" signature=\"()V\"/>\n"
		+ "  <operation id=\"2\" class=\"com.acme.Db\" name=\"query\" module=\"db\" signature=\"(Ljava/lang/String;)V\"/>\n"
		+ "  <operation id=\"3\" class=\"com.acme.Calc\" name=\"fib\" module=\"app\" signature=\"(I)I\"/>\n"
		+ "  <operation id=\"4\" class=\"com.acme.web.Handler\" name=\"handle\" module=\"web\" signature=\"(Ljava/lang/String;)V\"/>\n"
		+ "  <operation id=\"5\" class=\"com.acme.Config\" name=\"load\" module=\"app\" signature=\"()V\"/>\n"
		+ " </operations>\n"
		+ " <calls>\n"
		+ "  <call operation=\"1\" invocations=\"2\" time=\"180\" context=\"1\">\n"
		+ "   <call operation=\"3\" invocations=\"1\" time=\"15\" context=\"1\">\n"
		+ "    <call operation=\"3\" invocations=\"1\" time=\"5\" context=\"1\"/>\n"
		+ "   </call>\n"
		+ "   <call operation=\"2\" invocations=\"2\" time=\"30\" context=\"1\"/>\n"
		+ "  </call>\n"
		+ "  <call operation=\"5\" invocations=\"1\" time=\"40\" context=\"1\"/>\n"
		+ "  <call operation=\"1\" invocations=\"1\" time=\"100\" context=\"2\">\n"
		+ "   <call operation=\"2\" invocations=\"3\" time=\"70\" context=\"2\"/>\n"
		+ "  </call>\n"
		+ "  <call operation=\"4\" invocations=\"1\" time=\"95\" context=\"2\">\n"
		+ "   <call operation=\"2\" invocations=\"1\" time=\"25\" context=\"2\"/>\n"
		+ "  </call>\n"
		+ " </calls>\n"
		+ " <peaks>\n"
		+ "  <peak operation=\"1\" invocations=\"2\" time=\"180\" finishtime=\"1200\" context=\"1\"/>\n"
		+ "  <peak operation=\"5\" invocations=\"1\" time=\"40\" finishtime=\"3000\" context=\"1\"/>\n"
		+ "  <peak operation=\"1\" invocations=\"1\" time=\"100\" finishtime=\"1250\" context=\"2\"/>\n"
		+ "  <peak operation=\"4\" invocations=\"1\" time=\"95\" finishtime=\"2100\" context=\"2\">\n"
		+ "   <peak operation=\"2\" invocations=\"1\" time=\"25\" finishtime=\"0\" context=\"0\"/>\n"
		+ "  </peak>\n"
		+ " </peaks>\n"
		+ "</snapshot>\n";

	/** Hides the calls and peaks of loader 2. */
	public static final Set LOADER_2 = Collections.singleton(new Integer(2));

	public static P4Snapshot load(String xml) throws Exception
	{
		// The text is encoded as UTF-8, and the cast assumes readXML returns a P4Snapshot.
		return (P4Snapshot) P4Controller.readXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Matches on the method name only and returns the first hit in getOperations order; the method
	 * names in SAMPLE are unique.
	 */
	public static P4Operation operation(P4Snapshot snapshot, String name)
	{
		P4Operation[] operations = snapshot.getOperations();
		for (int i = 0; i < operations.length; i++) {
			if (operations[i].getOperationName().equals(name)) {
				return operations[i];
			}
		}
		// The exception message is the name that was not found.
		throw new IllegalArgumentException(name);
	}

	/** A call and its callees as "name acc/invocations [callee, ...]". */
	public static String tree(P4Call call)
	{
		// Needs a call with an operation. For example, SAMPLE's first root renders as "run 180/2
		// [fib 15/1 [fib 5/1], query 30/2]", with children in getChildren order.
		StringBuffer buf = new StringBuffer(call.getOperation().getOperationName() + " "
			+ call.getAccumulatedTime() + "/" + call.getInvocationCount());
		P4Call[] children = call.getChildren();
		for (int i = 0; i < children.length; i++) {
			buf.append(i == 0 ? " [" : ", ").append(tree(children[i]));
		}
		// The closing bracket is added only when a child opened one.
		return buf.append(children.length == 0 ? "" : "]").toString();
	}
}
