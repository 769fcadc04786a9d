/*
 * Static entry points of the API: connect opens a P4Client to a host and port and returns it as a
 * remote agent, and readXML builds a P4Snapshot from an XML stream and returns it as a timestamp.
 */
package com.obnefen.p4.api;

import com.obnefen.p4.client.P4Client;
import com.obnefen.p4.client.P4Snapshot;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class P4Controller
{
	public static P4RemoteAgent connect(String address, int port) throws UnknownHostException, IOException
	{
		return new P4Client(address, port);
	}

	public static P4Timestamp readXML(InputStream stream)
		throws FactoryConfigurationError, ParserConfigurationException, IOException, SAXException
	{
		P4Snapshot result = new P4Snapshot();
		result.readXML(stream);
		return result;
	}
}
