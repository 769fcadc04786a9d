/*
 * Connects to a profiling agent at the host and port given as the two arguments and takes one
 * snapshot. It prints every call-tree root with its descendants, indented two spaces per level,
 * and writes the snapshot as XML to a file whose name the snapshot supplies. The agent connection
 * is closed in a finally block, so it is released even when printing or saving fails.
 */
import com.obnefen.p4.api.P4Controller;
import com.obnefen.p4.api.P4RemoteAgent;
import com.obnefen.p4.calltree.CallTree;
import com.obnefen.p4.calltree.ProfileView;
import com.obnefen.p4.client.P4Snapshot;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Takes one snapshot from a profiling agent, prints its call tree and saves it as XML.
 *
 *   java -cp target/classes example/ProfileExample.java <host> <port>
 */
public class ProfileExample
{
	public static void main(String[] args) throws IOException
	{
		P4RemoteAgent agent = P4Controller.connect(args[0], Integer.parseInt(args[1]));
		try {
			// The cast assumes the agent's timestamp is a P4Snapshot.
			P4Snapshot snapshot = (P4Snapshot) agent.getTimestamp();
			// The empty set hides no loaders, so every root of every loader is printed.
			ProfileView.Node[] roots = new CallTree(snapshot, Collections.EMPTY_SET).getRoots();
			for (int i = 0; i < roots.length; i++) {
				print(roots[i], "");
			}
			// The file has its own finally block, so a failed writeXML still closes it before the
			// agent is closed.
			OutputStream file = new FileOutputStream(snapshot.getSaveName());
			try {
				snapshot.writeXML(file);
			} finally {
				file.close();
			}
			System.out.println("saved " + snapshot.getSaveName());
		} finally {
			agent.close();
		}
	}

	/**
	 * Depth first, each node before its children; the recursion is as deep as the tree.
	 */
	static void print(ProfileView.Node node, String indent)
	{
		System.out.println(indent + node);
		ProfileView.Node[] children = node.getChildren();
		for (int i = 0; i < children.length; i++) {
			print(children[i], indent + "  ");
		}
	}
}
