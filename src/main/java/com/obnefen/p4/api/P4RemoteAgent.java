/*
 * A connection that hands out profiling timestamps until it is closed.
 */
package com.obnefen.p4.api;

import java.io.IOException;

public interface P4RemoteAgent
{
	P4Timestamp getTimestamp() throws IOException;

	void close();
}
