/*
 * A profiling result that can be written as XML, subtracted from another, and queried for times.
 */
package com.obnefen.p4.api;

import java.io.IOException;
import java.io.OutputStream;

public interface P4Timestamp
{
	public abstract void writeXML(OutputStream stream) throws IOException;

	public abstract P4Timestamp subtract(P4Timestamp other);

	public abstract long getTotalTime();

	public abstract long getTimeSpan();
}
