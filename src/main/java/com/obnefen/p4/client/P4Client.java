/*
 * Profiling client that talks to a remote agent over one TCP socket with single-byte commands and
 * reads the replies into P4Snapshot objects. Construction connects, sends a handshake and reads VM
 * information; afterwards getSnapshot and ping share the socket streams under the object's lock.
 * An I/O failure closes the socket, and the next getSnapshot reconnects. Every snapshot read is
 * kept in a history list.
 */
package com.obnefen.p4.client;

import com.obnefen.p4.api.P4RemoteAgent;
import com.obnefen.p4.api.P4Timestamp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class P4Client implements P4RemoteAgent
{
	/**
	 * Read once at class load from the obnefen.p4.port system property, default 8888; a
	 * non-numeric value fails class initialization.
	 */
	public static final int DEFAULT_SERVICE_PORT = Integer.parseInt(System.getProperty("obnefen.p4.port", "8888"));

	/**
	 * These maps are handed to every SnapshotReader this client creates, so their contents carry
	 * from one snapshot to the next.
	 */
	Map strings = new HashMap();
	Map operations = new HashMap();
	Map categories = new HashMap();
	Map loaders = new HashMap();

	Socket socket;

	CountingInputStream cin;
	DataInputStream in;
	DataOutput out;

	private String host;

	ArrayList snaps = new ArrayList();

	private int port;

	private String serverVMID;

	private long remoteStart;

	private String agentName;

	public int getPort()
	{
		return port;
	}

	/**
	 * Opens the socket with a 10 second connect timeout, replaces the streams, and sends the
	 * handshake: the string P4, then the calling thread's name, both written with writeUTF.
	 */
	void connect() throws UnknownHostException, IOException
	{
		// Kept in the field only once connected, so a failed reconnect leaves the client closed.
		Socket socket = new Socket();

		InetSocketAddress endpoint = new InetSocketAddress(host, port);
		socket.connect(endpoint, 10000);
		this.socket = socket;

 		cin = new CountingInputStream(new BufferedInputStream(socket.getInputStream()));

		in = new DataInputStream(cin);

		out = new DataOutputStream(socket.getOutputStream());

		out.writeUTF("P4");

		out.writeUTF(Thread.currentThread().getName());
	}

	public P4Client(String host, int port)
		throws UnknownHostException, IOException
	{
		this.host = host;
		// Port 0 selects the default port.
		this.port = port == 0 ? DEFAULT_SERVICE_PORT : port;
		connect();

		// A failure after the socket is open closes it before rethrowing.
		try {
			init();
		} catch (IOException e) {
			close();
			throw e;
		}
	}
	private void init() throws IOException
	{
		P4Snapshot snap = new P4Snapshot();
		// The origin omits the port when it is the default, e.g. host:9000 versus plain host.
		snap.setOrigin(host + (port == DEFAULT_SERVICE_PORT ? "" : ":" + port));
		out.writeByte(2);
		snap.readVMinfo(in);

		this.agentName = snap.getAgentName();
		this.serverVMID = snap.getServerVMID();
		// E.g. a snap time of 5000 with a span of 1200 gives 3800.
		remoteStart = snap.getSnapTime() - snap.getTimeSpan();

		snaps.add(snap);
	}

	/**
	 * Command 3; expects a long followed by 0xfeedface. Any I/O failure closes the socket and
	 * returns false, so the next getSnapshot reconnects. Synchronized with getSnapshot, which
	 * shares the streams.
	 */
	public synchronized boolean ping()
	{
		if (socket == null) {
			return false;	// need to reconnect
		}
		try {
			out.writeByte(3);
			in.readLong();
			int magic = in.readInt();
			if (magic != 0xfeedface) {
				throw new IOException("bad magic end of ping");
			}
			return true;
		} catch (IOException e) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ee) {
				// fall through
			}
			socket = null;
			return false;
		}
	}

	public synchronized P4Snapshot getSnapshot()
		throws IOException
	{
		return getSnapshot(true);
	}

	/**
	 * Reconnects if a previous failure closed the socket; an IOException from the read closes the
	 * socket and is rethrown.
	 */
	public synchronized P4Snapshot getSnapshot(boolean reset)
		throws IOException
	{
		if (socket == null) {
			connect();
		}

		try {
			return getSnapshot0(reset);
		} catch (IOException e) {
			System.out.println("IOException while getting snap");
			close();
			throw e;
		}
	}

	synchronized P4Snapshot getSnapshot0(boolean reset) throws IOException
	{
		if (socket == null) {
			throw new IOException("ProfilerClient has been closed");
		}
		P4Snapshot snap = new P4Snapshot();

		// Command byte 0 when reset is true, 1 otherwise.
		out.writeByte(reset ? 0 : 1);

		snap.readFrom(new SnapshotReader(snap, in, categories, operations, strings, loaders));

		snap.setOrigin(getHost() + (getPort() == DEFAULT_SERVICE_PORT ? "" : ":" + getPort()));

		snaps.add(snap);

		return snap;
	}
	/**
	 *
	 * Close free the underlying socket.
	 * It is safe to call several times and if the client is already
	 * closed, it will have no effect.
	 *
	 */
	public void close()
	{
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) { /* Nothing to do here.*/ }
			socket = null;
		}
	}

	public boolean isConnected()
	{
		return socket != null;
	}

	public String getHost()
	{
		return host;
	}

	public P4Snapshot[] getSnapshots()
	{
		return (P4Snapshot[]) snaps.toArray(new P4Snapshot[snaps.size()]);
	}

	public String getVMID()
	{
		return serverVMID;
	}
	/**
	 * Each call returns a new snapshot taken with reset set.
	 */
	public P4Timestamp getTimestamp() throws IOException {
		return getSnapshot();
	}
}
