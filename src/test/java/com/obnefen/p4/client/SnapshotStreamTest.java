/*
 * Writes agent-format snapshot bytes by hand into a buffer and decodes them with
 * P4Snapshot.readFrom through a SnapshotReader. read builds a fixed two-root stream whose start
 * marker, root count and end marker can be varied. readNullOperation builds a one-root stream with
 * operation id 0. decode consumes and clears the buffer, so each stream is read on its own. Tests
 * check back-references, subtracting calls without an operation, and rejection of malformed
 * headers and trailers.
 */
package com.obnefen.p4.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

/**
 * The agent's stream format, written here byte by byte and decoded by P4Snapshot.readFrom.
 */
public class SnapshotStreamTest
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	/**
	 * Shared by the helpers; JUnit creates a new instance per test, so each test starts with an
	 * empty buffer.
	 */
	private final DataOutputStream out = new DataOutputStream(bytes);

	/**
	 * A positive id carries its text; a negative id refers back to an earlier string and carries
	 * none; 0 carries none either.
	 */
	private void string(int id, String text) throws IOException
	{
		out.writeByte('S');
		out.writeInt(id);
		if (id > 0) {
			out.writeUTF(text);
		}
	}

	/**
	 * The invocation count is always written as 1; only the time and loader vary.
	 */
	private void call(long ms, int loader) throws IOException
	{
		out.writeLong(ms);
		out.writeLong(1);
		out.writeInt(loader);
	}

	/**
	 * Two roots of one operation, the second a back-reference, with a callee whose strings are
	 * partly back-references; a loader whose parent is a back-reference.
	 */
	private P4Snapshot read(int startMagic, int rootCount, int endMagic) throws IOException
	{
		out.writeInt(startMagic);
		string(1, "vm");
		// Two longs follow the VM ID; the agent program writes the snapshot time and then the span
		// since its last reset.
		out.writeLong(5000);
		out.writeLong(1000);
		out.writeInt(rootCount);
		// Operation 1 is sent in full, as strings 2 to 5: module, class, method and signature.
		out.writeByte('O');
		out.writeInt(1);
		string(2, "app");
		string(3, "com.acme.Main");
		string(4, "run");
		string(5, "()V");
		call(10, 1);
		out.writeInt(0); // callees
		out.writeInt(0); // peaks
		out.writeByte('O');
		// -1 refers back to operation 1, so the second root shares the first root's operation
		// object.
		out.writeInt(-1);
		call(20, 2);
		out.writeInt(1);
		out.writeByte('O');
		// The callee, operation 2, reuses "app", "com.acme.Main" and "()V" by back-reference and
		// sends only its method name, stop, as new text.
		out.writeInt(2);
		string(-2, null);
		string(-3, null);
		string(6, "stop");
		string(-5, null);
		call(5, 2);
		out.writeInt(0);
		out.writeInt(0);
		// Each loader record is 'L', a table id, the parent's loader record (id 0 for none), the
		// loader number and its name.
		out.writeInt(2); // loaders
		out.writeByte('L');
		out.writeInt(1);
		out.writeByte('L');
		out.writeInt(0);
		out.writeInt(7);
		string(7, "boot");
		out.writeByte('L');
		out.writeInt(2);
		out.writeByte('L');
		// -1 makes the second loader's parent the first loader.
		out.writeInt(-1);
		out.writeInt(8);
		// The name "boot" is sent again as a back-reference.
		string(-7, null);
		out.writeInt(endMagic);
		return decode();
	}

	/** One root call whose operation is null, as the stream allows. */
	private P4Snapshot readNullOperation(long ms) throws IOException
	{
		out.writeInt(0xCAFEBABE);
		string(1, "vm");
		out.writeLong(5000);
		out.writeLong(1000);
		out.writeInt(1);
		out.writeByte('O');
		// Operation id 0 decodes to a null operation.
		out.writeInt(0);
		call(ms, 1);
		out.writeInt(0); // callees
		out.writeInt(0); // peaks
		out.writeInt(0); // loaders
		out.writeInt(0xEBABEFAC);
		return decode();
	}

	/** Decodes what was written since the last decode. */
	private P4Snapshot decode() throws IOException
	{
		byte[] written = bytes.toByteArray();
		// Clearing the buffer lets a test decode two streams in a row.
		bytes.reset();
		P4Snapshot snapshot = new P4Snapshot();
		// The four maps are empty for each decode, so no id from an earlier stream resolves here.
		snapshot.readFrom(new SnapshotReader(snapshot, new DataInputStream(new ByteArrayInputStream(written)),
			new HashMap(), new HashMap(), new HashMap(), new HashMap()));
		return snapshot;
	}

	@Test
	public void backReferencesDecodeToWhatWasSentBefore() throws IOException
	{
		P4Snapshot snapshot = read(0xCAFEBABE, 2, 0xEBABEFAC);

		P4Call[] roots = snapshot.getRoots();
		assertSame(roots[0].getOperation(), roots[1].getOperation());
		assertEquals("com.acme.Main.stop (app)", roots[1].getChildren()[0].getOperation().toString());
		assertEquals("()V", roots[1].getChildren()[0].getOperation().getSignature());
		// Only run and stop are distinct operations; the back-referenced root adds none.
		assertEquals(2, snapshot.getOperations().length);
		assertEquals("vm", snapshot.getServerVMID());
	}

	@Test
	public void subtractsCallsWithoutOperation() throws IOException
	{
		// Both roots have a null operation and still pair up, giving 30 - 10 = 20.
		P4Call[] matched = readNullOperation(30).subtract(readNullOperation(10)).getRoots();
		assertEquals(1, matched.length);
		assertEquals(20, matched[0].getAccumulatedTime());

		// The older root has no match among the two run roots, so it is appended negated, giving
		// -10 ms as the third root.
		P4Call[] unmatched = read(0xCAFEBABE, 2, 0xEBABEFAC).subtract(readNullOperation(10)).getRoots();
		assertEquals(3, unmatched.length);
		assertNull(unmatched[2].getOperation());
		assertEquals(-10, unmatched[2].getAccumulatedTime());
	}

	@Test
	public void rejectsMalformedStreams()
	{
		// Each case changes one field from the valid stream: the start marker, the end marker, or
		// the root count (to -1). Each must raise IOException.
		int[][] cases = {{0xCAFEBABF, 2, 0xEBABEFAC}, {0xCAFEBABE, 2, 0}, {0xCAFEBABE, -1, 0xEBABEFAC}};
		for (int i = 0; i < cases.length; i++) {
			try {
				read(cases[i][0], cases[i][1], cases[i][2]);
				fail("case " + i + " was accepted");
			} catch (IOException expected) {
			}
		}
	}
}
