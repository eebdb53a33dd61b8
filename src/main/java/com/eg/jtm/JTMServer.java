package com.eg.jtm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Listens on JTM_Port for the remote agent. Each connection is served by a JavaAgentCommunicator
 * on its own thread. The port is (re)bound whenever UPDManager reports a port change, which
 * TrackerTask raises on its first run and on every edit of JTM_Port.
 */
public class JTMServer extends Thread {

	// accept() returns at this interval so that a port change is seen
	private static final int acceptTimeout = 1000;

	private ServerSocket serverSocket = null;

	public void run() {
		while (true) {
			try {
				if (UPDManager.getPortChanged()) {
					bindPort();
				}
				if (serverSocket == null) {
					Thread.sleep(acceptTimeout);
					continue;
				}
				Socket clientSocket;
				try {
					clientSocket = serverSocket.accept();
				} catch (SocketTimeoutException ste) {
					continue;
				}
				JavaAgentCommunicator communicator = new JavaAgentCommunicator();
				communicator.assignClientSock(clientSocket);
				Thread communicatorThread = new Thread(communicator, "JTM_AgentCommunicator");
				communicatorThread.setDaemon(true);
				communicatorThread.start();
			} catch (Exception e) {
				JTMLog.logger.error("[JTMServer] Exception while serving JTM_Port " + UPDManager.getJTMPort(), e);
				try {
					Thread.sleep(acceptTimeout);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	private void bindPort() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
			JTMLog.logger.info("JTM server released port " + UPDManager.getPrevJTMPort());
		}
		serverSocket = new ServerSocket(UPDManager.getJTMPort());
		serverSocket.setSoTimeout(acceptTimeout);
		UPDManager.resetPortChanged();
		JTMLog.logger.info("JTM server listening on port " + UPDManager.getJTMPort());
	}
}
