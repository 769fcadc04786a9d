/*
 * Stand-in for the remote profiling agent, which is a host program these machines do not have.
 * It profiles nothing: it serves snapshots built from a plain-text call log, read again at every
 * snapshot request, over the agent's TCP protocol as P4Client reads it. Listens on 127.0.0.1 only
 * and serves one connection after another.
 *
 *   java stubs/P4AgentStub.java <port, 0 for any free one> <call log>
 *
 * Call log lines:
 *   # comment
 *   loader <id> <name> [<parent id>]
 *   call <finish ms> <loader id> <ms> <frame>[;<frame>...] [<key>=<value> ...]
 * A frame is <module>:<class>.<method><signature>, outermost first; the line is one finished
 * invocation of its last frame. A line with a single frame closes a peak: it and the lines of its
 * loader and outermost frame since the last such line. A snapshot with reset leaves the call lines
 * read so far out of later snapshots; loader lines always stay.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class P4AgentStub
{
	static final String VM_ID = ManagementFactory.getRuntimeMXBean().getName();
	static final String AGENT_NAME = "P4 agent stand-in";

	private final String logFile;
	private final long started = System.currentTimeMillis();
	private long lastReset = started;
	/** Call lines before this index were read by a snapshot with reset. */
	private int firstCallLine = 0;

	// Tables of what this connection has already been sent.
	private Map stringIds, operationIds, loaderIds;
	private DataOutputStream out;

	P4AgentStub(String logFile)
	{
		this.logFile = logFile;
	}

	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println(AGENT_NAME + " listening on 127.0.0.1:" + server.getLocalPort());
		P4AgentStub agent = new P4AgentStub(args[1]);
		while (true) {
			Socket socket = server.accept();
			try {
				agent.serve(socket);
			} catch (IOException e) {
				System.err.println("connection ended: " + e);
			} finally {
				socket.close();
			}
		}
	}

	void serve(Socket socket) throws IOException
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		stringIds = new HashMap();
		operationIds = new HashMap();
		loaderIds = new HashMap();
		if (!"P4".equals(in.readUTF())) {
			return;
		}
		in.readUTF(); // the client's thread name
		while (true) {
			int command;
			try {
				command = in.readByte();
			} catch (EOFException e) {
				return;
			}
			long now = System.currentTimeMillis();
			if (command == 0 || command == 1) {
				writeSnapshot(now, command == 0);
			} else if (command == 2) {
				out.writeUTF(VM_ID);
				out.writeUTF(AGENT_NAME);
				out.writeLong(started);
				out.writeLong(now);
				out.writeInt(0xEBABEFAC);
			} else if (command == 3) {
				out.writeLong(now);
				out.writeInt(0xfeedface);
			} else {
				throw new IOException("unknown command " + command);
			}
			out.flush();
		}
	}

	/** One node of a call tree or a peak tree: a frame reached through one path. */
	static class Node
	{
		final String frame;
		final int loader;
		long ms;
		long invocations;
		final Map children = new LinkedHashMap();
		final List peaks = new ArrayList();
		long finish;
		Map info;

		Node(String frame, int loader)
		{
			this.frame = frame;
			this.loader = loader;
		}

		/** Adds one invocation of the last frame, reached from this node, frames[0], through the rest. */
		void add(String[] frames, long ms)
		{
			Node node = this;
			for (int i = 1; i < frames.length; i++) {
				node = node(node.children, frames[i], frames[i], loader);
			}
			node.ms += ms;
			node.invocations++;
		}
	}

	static Node node(Map nodes, Object key, String frame, int loader)
	{
		Node node = (Node) nodes.get(key);
		if (node == null) {
			node = new Node(frame, loader);
			nodes.put(key, node);
		}
		return node;
	}

	private void writeSnapshot(long now, boolean reset) throws IOException
	{
		Map roots = new LinkedHashMap();
		Map loaders = new LinkedHashMap();
		Map open = new HashMap(); // peaks not yet closed by their top-level line
		BufferedReader reader = new BufferedReader(new FileReader(logFile));
		int callLine = 0;
		for (String line; (line = reader.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("loader")) {
				loaders.put(Integer.valueOf(words[1]), words);
			} else if (words[0].equals("call") && callLine++ >= firstCallLine) {
				int loader = Integer.parseInt(words[2]);
				long ms = Long.parseLong(words[3]);
				// ';' also ends class names in signatures; a frame starts where a module name does.
				String[] frames = words[4].split(";(?=[^;()]*:)");
				String key = loader + " " + frames[0];
				Node root = node(roots, key, frames[0], loader);
				root.add(frames, ms);
				Node peak = node(open, key, frames[0], loader);
				peak.add(frames, ms);
				if (frames.length == 1) {
					open.remove(key);
					peak.finish = Long.parseLong(words[1]);
					for (int i = 5; i < words.length; i++) {
						if (peak.info == null) {
							peak.info = new LinkedHashMap();
						}
						int eq = words[i].indexOf('=');
						peak.info.put(words[i].substring(0, eq), words[i].substring(eq + 1));
					}
					root.peaks.add(peak);
				}
			}
		}
		reader.close();

		out.writeInt(0xCAFEBABE);
		writeString(VM_ID);
		out.writeLong(now);
		out.writeLong(now - lastReset);
		out.writeInt(roots.size());
		for (Iterator it = roots.values().iterator(); it.hasNext();) {
			writeCall((Node) it.next(), true);
		}
		out.writeInt(loaders.size());
		for (Iterator it = loaders.keySet().iterator(); it.hasNext();) {
			writeLoader((Integer) it.next(), loaders);
		}
		out.writeInt(0xEBABEFAC);

		if (reset) {
			firstCallLine = callLine;
			lastReset = now;
		}
	}

	private void writeCall(Node call, boolean root) throws IOException
	{
		writeOperation(call.frame);
		out.writeLong(call.ms);
		out.writeLong(call.invocations);
		out.writeInt(call.loader);
		out.writeInt(call.children.size());
		for (Iterator it = call.children.values().iterator(); it.hasNext();) {
			writeCall((Node) it.next(), false);
		}
		if (root) {
			out.writeInt(call.peaks.size());
			for (int i = 0; i < call.peaks.size(); i++) {
				Node peak = (Node) call.peaks.get(i);
				out.writeLong(peak.finish);
				writePeak(peak);
			}
		}
	}

	private void writePeak(Node peak) throws IOException
	{
		writeOperation(peak.frame);
		out.writeInt((int) peak.invocations);
		out.writeLong(peak.ms);
		out.writeByte('M');
		out.writeInt(peak.info == null ? 0 : peak.info.size());
		if (peak.info != null) {
			for (Iterator it = peak.info.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				writeString((String) entry.getKey());
				out.writeUTF((String) entry.getValue());
			}
		}
		out.writeInt(peak.children.size());
		for (Iterator it = peak.children.values().iterator(); it.hasNext();) {
			writePeak((Node) it.next());
		}
	}

	/**
	 * Writes the table id of key, negated when it was sent before; returns true when the body
	 * must follow.
	 */
	private boolean writeId(Map table, Object key) throws IOException
	{
		Integer id = (Integer) table.get(key);
		if (id != null) {
			out.writeInt(-id.intValue());
			return false;
		}
		id = Integer.valueOf(table.size() + 1);
		table.put(key, id);
		out.writeInt(id.intValue());
		return true;
	}

	private void writeString(String text) throws IOException
	{
		out.writeByte('S');
		if (text == null) {
			out.writeInt(0);
		} else if (writeId(stringIds, text)) {
			out.writeUTF(text);
		}
	}

	/** Frame text <module>:<class>.<method><signature> is sent as those four strings. */
	private void writeOperation(String frame) throws IOException
	{
		out.writeByte('O');
		if (writeId(operationIds, frame)) {
			int colon = frame.indexOf(':');
			int paren = frame.indexOf('(') < 0 ? frame.length() : frame.indexOf('(');
			int dot = frame.lastIndexOf('.', paren);
			writeString(frame.substring(0, colon));
			writeString(frame.substring(colon + 1, dot));
			writeString(frame.substring(dot + 1, paren));
			writeString(frame.substring(paren));
		}
	}

	private void writeLoader(Integer loader, Map loaders) throws IOException
	{
		String[] words = (String[]) loaders.get(loader);
		out.writeByte('L');
		if (words == null) {
			out.writeInt(0);
		} else if (writeId(loaderIds, loader)) {
			// The parent goes first, inside this loader's body.
			writeLoader(words.length > 3 ? Integer.valueOf(words[3]) : null, loaders);
			out.writeInt(loader.intValue());
			writeString(words[2]);
		}
	}
}
