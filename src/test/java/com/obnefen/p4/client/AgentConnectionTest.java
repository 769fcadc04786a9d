/*
 * Runs the agent program under stubs/ in a child JVM on a free port, fed by a call log in a
 * temporary file, and drives P4Client against it over TCP. The log is shared by all tests and only
 * grows: append adds lines that the next snapshot request reads. Tests cover the VM information
 * sent on connect, snapshots with and without reset, ping and reconnect after close, and ping
 * blocking while the client's monitor is held.
 */
package com.obnefen.p4.client;

import static com.obnefen.p4.client.TestSnapshots.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnefen.p4.api.P4Controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client against the stand-in agent of stubs/, started as the README starts it, on a free
 * port and a call log written here.
 */
public class AgentConnectionTest
{
	/**
	 * Frames are module:class.method followed by the signature; frames are joined by ';',
	 * outermost first.
	 */
	static final String RUN = "app:com.acme.Main.run()V";
	/**
	 * QUERY is Db.query called from Main.run.
	 */
	static final String QUERY = RUN + ";db:com.acme.Db.query(Ljava/lang/String;)V";

	static File log;
	static Process agent;
	static int port;

	@BeforeClass
	public static void startAgent() throws IOException
	{
		log = File.createTempFile("calls", ".log");
		log.deleteOnExit();
		// Loader 2, named app, has parent 1. The query line (finishing at 100, taking 30 ms) has
		// two frames, so it opens a peak under run. The single-frame run line (finishing at 150,
		// taking 80 ms) closes that peak and attaches url=/orders to it.
		append("loader 1 boot\nloader 2 app 1\n"
			+ "call 100 2 30 " + QUERY + "\n"
			+ "call 150 2 80 " + RUN + " url=/orders\n");
		ProcessBuilder builder = new ProcessBuilder(new String[] {
			System.getProperty("java.home") + "/bin/java", "stubs/P4AgentStub.java", "0", log.getPath()});
		agent = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// readLine blocks until the agent prints its listening line, so no test connects before
		// the socket is open; the port is the text after the last colon.
		String line = new BufferedReader(new InputStreamReader(agent.getInputStream())).readLine();
		port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
	}

	@AfterClass
	public static void stopAgent()
	{
		agent.destroy();
	}

	static void append(String lines) throws IOException
	{
		Writer writer = new FileWriter(log, true);
		writer.write(lines);
		writer.close();
	}

	@Test
	public void connectReadsTheVmInfo() throws IOException
	{
		P4Client client = (P4Client) P4Controller.connect("localhost", port);
		try {
			assertEquals("P4 agent stand-in", client.getSnapshots()[0].getAgentName());
			// The agent sends its runtime MXBean name as the VM ID; the assertion expects an '@'
			// after a non-empty prefix.
			assertTrue(client.getVMID(), client.getVMID().indexOf('@') > 0);
			assertEquals(client.getVMID(), client.getSnapshot(false).getServerVMID());
		} finally {
			client.close();
		}
	}

	@Test
	public void snapshotsFollowTheLogWithAndWithoutReset() throws IOException
	{
		P4Client client = (P4Client) P4Controller.connect("localhost", port);
		try {
			P4Snapshot first = client.getSnapshot(false);
			assertEquals("localhost:" + port, first.getOrigin());
			assertEquals(1, first.getRoots().length);
			assertEquals(2, first.getRoots()[0].getLoaderID());
			assertEquals("run 80/1 [query 30/1]", tree(first.getRoots()[0]));
			P4Peak peak = first.getPeaks()[0];
			// The peak's start is its finish minus its time, 150 - 80 = 70.
			assertEquals(70, peak.getStartTime());
			assertEquals("{url=/orders}", String.valueOf(peak.getExtraInfo()));
			assertEquals(1, peak.getChildren().length);

			// The first snapshot did not reset, so the second still sees the original lines: run
			// 80 + 40 = 120 over 2 invocations, and query 30 + 20 = 50 over 2 invocations.
			append("call 300 2 20 " + QUERY + "\ncall 320 2 40 " + RUN + "\n");
			P4Snapshot second = client.getSnapshot(true);
			assertEquals("run 120/2 [query 50/2]", tree(second.getRoots()[0]));
			assertEquals(2, second.getPeaks().length);
			// sent as a back-reference this time
			assertSame(first.getRoots()[0].getOperation().getInfo(), second.getRoots()[0].getOperation().getInfo());

			// The second snapshot reset, so only this new line is counted.
			append("call 400 2 7 " + RUN + "\n");
			P4Snapshot third = client.getSnapshot(true);
			assertEquals("run 7/1", tree(third.getRoots()[0]));
			// The span runs from the previous reset, which is the second snapshot's time.
			assertEquals(third.getSnapTime() - second.getSnapTime(), third.getTimeSpan());
		} finally {
			client.close();
		}
	}

	@Test
	public void pingThenReconnectAfterClose() throws IOException
	{
		P4Client client = (P4Client) P4Controller.connect("localhost", port);
		try {
			assertTrue(client.ping());
			client.close();
			// Once closed, ping reports false instead of reconnecting.
			assertFalse(client.ping());

			// A snapshot request reconnects a closed client.
			client.getSnapshot(false);
			assertTrue(client.isConnected());
			assertTrue(client.ping());
		} finally {
			client.close();
		}
	}

	@Test
	public void pingWaitsForASnapshotInProgress() throws Exception
	{
		final P4Client client = (P4Client) P4Controller.connect("localhost", port);
		Thread pinger = new Thread() {
			public void run()
			{
				client.ping();
			}
		};
		try {
			// held as getSnapshot holds it while it reads
			synchronized (client) {
				pinger.start();
				// The loop waits until the pinger either blocks on the monitor or finishes. A ping
				// that did not synchronize on the client would end TERMINATED and fail the
				// assertion that follows.
				while (pinger.getState() != Thread.State.BLOCKED && pinger.getState() != Thread.State.TERMINATED) {
					Thread.yield();
				}
				assertEquals(Thread.State.BLOCKED, pinger.getState());
			}
			// Join only after leaving the synchronized block, or the pinger could never get the
			// monitor.
			pinger.join();
		} finally {
			client.close();
		}
	}
}
