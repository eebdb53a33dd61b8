package com.eg.jtm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the request that the remote agent writes to JTM_Port: one ArrayList of Strings. A class
 * other than ArrayList in the stream is refused before it is loaded, so nothing else that a client
 * sends is ever built into an object.
 */
class AgentRequestInputStream extends ObjectInputStream {

	AgentRequestInputStream(InputStream in) throws IOException {
		super(in);
	}

	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (!desc.getName().equals("java.util.ArrayList")) {
			throw new InvalidClassException(desc.getName(), "not accepted in a request from the agent");
		}
		return super.resolveClass(desc);
	}

	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
		throw new InvalidClassException("proxy", "not accepted in a request from the agent");
	}
}
