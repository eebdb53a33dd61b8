package com.eg.jtm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

class JavaAgentCommunicator implements Runnable {

    private Socket socket = null;

    // Agent_Key of jtmConn.props, set by TrackerTask; while it is unset every agent is refused
    static String egAgentSharedSecretKey = null;

    private static InetAddress registeredAgentIpAddress = null;

    // time (in milliseconds) at which the registered agent last contacted
    private static long registeredAgentLastCommunicationTime = 0;

    JavaAgentCommunicator() {
    }

    void assignClientSock(Socket s) {
        socket = s;
    }

    public void run() {
        try {
            agentCommunicationHandler();
        }
        catch (Exception e) {
            JTMLog.logger.error(
                    "Exception while handling request from Agent (Test)", e);
        }
    }

    void agentCommunicationHandler() throws IOException {

        // objects that will perform all agent communications
        ArrayList agentDataList = null;
        socket.setTcpNoDelay(true);
        ObjectOutputStream objectOutputStream = null;
        ObjectInputStream objectInputStream = null;

        // flag that the request has been successfully serviced or not
        boolean flag = false;
        try {
            try {
                objectOutputStream = new ObjectOutputStream(socket
                        .getOutputStream());
                objectInputStream = new AgentRequestInputStream(socket.getInputStream());

                Object object = objectInputStream.readObject();

                if (object instanceof ArrayList) {
                    agentDataList = (ArrayList) object;
                    // get client Agent's Shared SecretKey which is used to
                    // authenticate agent
                    if (agentDataList != null && agentDataList.size() > 0) {
                        // Remove shared SecretKey
                        if (egAgentSharedSecretKey == null || !egAgentSharedSecretKey
                                .equals(agentDataList.remove(0))) {
                            JTMLog.logger.info(" Invalid Agent !!!! ");
                            // Notify the Agent, it's not a valid request
                            objectOutputStream.writeObject(new String(
                                    "Invalid Agent !!!!"));
                            objectOutputStream.flush();
                            return;
                        }// end of secret key check

                        if (registeredAgentIpAddress == null || (PropsManager.useDesigAgtOnly
                                && UPDManager.hasDesigAgtChanged())) {
                            // retrieve the requesting agent's IP address
                            InetAddress clientAgentIpAddress = socket
                                    .getInetAddress();

                            performAgentRegistration(clientAgentIpAddress);
                        }

                        else {
                            // reject the request if a different agent is
                            // trying to communicate
                            performAgentRejection();
                        }
                    }// end of agentDataList size check
                }// end of ArrayList instanceof check
                else {
                    JTMLog.logger.info(" Invalid Request !!!! ");
                    // Notify the Agent, it's not a valid request
                    objectOutputStream
                            .writeObject(new String("Invalid Request !!!!"));
                    objectOutputStream.flush();
                    return;
                }
            } catch (Exception exception) {
                // there is an exception in reading the ArrayList object
                JTMLog.logger.error(
                        "Error reading AgentData ArrayList from Test", exception);
                // resources are cleaned up in the finally block
                return;
            }

            JTMLog.logger.info("Received request for data from agent");
            socket.setSoTimeout(1000);
            // Property changes are sent as part of the agent's request;
            // handle them only if it's the registered agent.
            if (agentDataList.size() > 0
                    && socket.getInetAddress().equals(registeredAgentIpAddress)) {
                PropsManager.handlePropChangesFromTest(agentDataList);
            }

            // check if the registered agent is the one communicating at this
            // moment
            if (socket.getInetAddress().equals(registeredAgentIpAddress))
                UPDManager.sendMeasures(objectOutputStream, objectInputStream);

        } finally {
            // Try and clean up the resources
            try {
                if (agentDataList != null) {
                    agentDataList.clear();
                    agentDataList = null;
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                    objectInputStream = null;
                }
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                    objectOutputStream = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }catch (SocketException e)  {
                
            }
        }
    }

    /**
     * This method will check if any undesignated agent or already registered
     * agent is trying to communicate now, and will take action accordingly.
     */
    private void performAgentRejection() {
        // Check if the current agent communicating to the TestApp is not the
        // one already registered as the agent
        if (!registeredAgentIpAddress.equals(socket.getInetAddress())) {
            if (!PropsManager.TalkingToAgent) {
                // Difference, in milliseconds, from the time registered agent
                // was last seen.
                long timeDiff = System.currentTimeMillis()
                        - registeredAgentLastCommunicationTime;

                JTMLog.logger
                        .info("Milliseconds since registered agent has contacted "
                                + timeDiff);
                // the time interval since the registered agent has last
                // communicated has exceeded cutoff and no designated agent is
                // set, start accepting requests from agent.
                if (!PropsManager.useDesigAgtOnly
                        && timeDiff > UPDManager.getRASwitchOverCutoff()) {
                    registeredAgentIpAddress = socket.getInetAddress();
                    JTMLog.logger
                            .info("Since no designated agent was specified and registered agent switched over cutoff has exceeded, registered agent is now the currently active agent at "
                                    + registeredAgentIpAddress);
                }
                // we are here because the interval has still not elapsed, or
                // only the designated agent may talk
                else {
                    JTMLog.logger
                            .warn("Rejecting (1)request from unregistered agent at "
                                    + socket.getInetAddress().toString());
                }

            }
            // already talking to an agent, so reject this client
            else {

                JTMLog.logger
                        .warn("Rejecting Request from Invalid Client !!! "
                                + socket.getInetAddress().toString());
            }

        }
        // Update last communication/contact time from registered agent
        else {
            registeredAgentLastCommunicationTime = System
                    .currentTimeMillis();
        }
    }

    private void performAgentRegistration(
            InetAddress requestingAgentIPAddress) {

        // when only a designated agent should be allowed to talk
        if (PropsManager.useDesigAgtOnly) {

            // but no designated agent has registered yet, or it has changed,
            // so register it
            if (registeredAgentIpAddress == null
                    || UPDManager.hasDesigAgtChanged()) {
                registeredAgentIpAddress = UPDManager.getDesigAgtInetAddr();
                JTMLog.logger
                        .info("Registered the designated agent "
                                + registeredAgentIpAddress.toString());
                // the changed flag is reset only here, where registration
                // is performed

                UPDManager.resetDesigAgtChanged();
            }

            // else no problem in registering ourselves as the designated agent
            // is already registered
        }

        // no designated agent needs to be registered, so register the first one
        // that contacts us
        else {

            if (registeredAgentIpAddress == null) {
                registeredAgentIpAddress = requestingAgentIPAddress;
                registeredAgentLastCommunicationTime = System.currentTimeMillis();

                JTMLog.logger.info("Registering agent "
                        + registeredAgentIpAddress.toString());
            }// end of inner most if

        }// end of else block
    }

}
