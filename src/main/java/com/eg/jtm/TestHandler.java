/*
 * Serves one agent connection per run. It reads an ArrayList whose first element identifies the
 * agent, applies the remaining entries as property changes, and writes measures back through
 * UPDManager when the identifier matches. The static agentString is set from the first request
 * whose identifier equals JavaAgentCommunicator.egAgentSharedSecretKey, and later requests are
 * compared against it. assignClientSock must be called before run.
 */
package com.eg.jtm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * This class handles the Test Command from eg agent
 * 
 * 
 */

class TestHandler implements Runnable {

	private Socket socket = null;
	/**
	 * Static, so once set it is shared by every later handler instance.
	 */
	private static String agentString = null;

	void assignClientSock(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		try {
			handleTest();
		} catch (Exception e) {
			JTMLog.logger.error(
					"Exception while handling request from Agent (Test)", e);
		}

	}

	void handleTest() throws IOException {
		ArrayList paramsList = null;

		socket.setTcpNoDelay(true);
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		String currentAgentString = null;
		try {
			try {
				// The output stream is created first because the ObjectInputStream constructor
				// blocks until it reads the peer's stream header.
				oos = new ObjectOutputStream(socket.getOutputStream());
				ois = new AgentRequestInputStream(socket.getInputStream());
				paramsList = (ArrayList) ois.readObject();
				if (paramsList != null && paramsList.size() > 0) {
					currentAgentString = (String) paramsList.remove(0); // First
																		// element
																		// is an
																		// aget
																		// identifier
					if (agentString == null && currentAgentString.equals(JavaAgentCommunicator.egAgentSharedSecretKey)) {
						agentString = currentAgentString;
					}
				}
			} catch (Exception exception) {
				JTMLog.logger.error("Error reading params ArrayList from Test",
						exception);
				// Returning here still runs the finally block, so the socket and streams are
				// closed.
				return;
			}

			JTMLog.logger.info("Received request for data from agent");

			// Reads during the measure exchange time out after one second.
			socket.setSoTimeout(1000);
			// paramsList now holds only the entries after the identifier.
			if (paramsList.size() > 0 && agentString != null
					&& agentString.equals(currentAgentString)) {
				// Something in the params list. check for "set" calls
				PropsManager.handlePropChangesFromTest(paramsList);
			}

			if (agentString != null && agentString.equals(currentAgentString)) {
				// This means the socket connection is valid
				UPDManager.sendMeasures(oos, ois);
			} else {
				JTMLog.logger
						.error("Seems this socket connection is not valid. Not Sending measures ");
			}
		} finally {
			/* close all streams */
			try {
				if (paramsList != null) {
					paramsList.clear();
					paramsList = null;
				}
				if (ois != null) {
					ois.close();
					ois = null;
				}
				if (oos != null) {
					oos.close();
					oos = null;
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (SocketException se) {
				// do nothing. It probably occurs because the socket was closed.
			}
		}

	}

}
