package com.eg.monitoragent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Serves one agent connection per instance: reads a tagged request list, checks the sender against
 * one registered address shared by every handler, then applies config through BtmConfig and
 * answers through TestDataService.
 */
public class AgentRequestHandler implements Runnable {
	
	// The socket of the connected agent
	private Socket clientSocket;
	
	// Indicates whether the agent IP is designated		
	private boolean designated;
	
	// The identifier that indicates the Agent that is requesting for data
	// always check for this token
	private final static String agentTag = "BTM";

	// The IP address which is authorized for connecting to the agent
	private static InetAddress registeredAddress;

	/**
	 * The last time contact was made by a valid agent
	 */
	private static long lastContactTime;
	
	// for handling a reboot of the web/application server
	private static boolean rebootedBtm = false;
	/**
	 * Registration and reboot state are static, so they outlast each connection and are shared by
	 * all handler threads.
	 */
	private static boolean rebootedKBtm = false;
	
	
	/**
	 * Constructor to create a new AgentRequestHandler with the clientSocket
	 * @param designated Is the current request designated as the agent
	 * @param clientSocket The socket with which the handler will interact 
	 */
	AgentRequestHandler(boolean designated, Socket clientSocket) {
		super();
		this.clientSocket = clientSocket;
		this.designated = designated;
	}
	
	static {
		try
		{
			lastContactTime = 0;
			registeredAddress = null;
			rebootedBtm = false;
			rebootedKBtm = false;
		}
		catch(AgentSocketException exp)
		{
		}

	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
		// Both values are still at their initial state only until an agent first registers, so
		// every request up to then marks both tests as needing initial config.
		if ( ( lastContactTime == 0 ) && ( registeredAddress == null )) {
			rebootedBtm = true;
			rebootedKBtm = true;
		}
		handleConnection();

		}
		catch (Exception exp)
		{
			Log.logger.error("Exception while handling request from Agent (Test) {}",exp);
		}
	}
	
	
	final void handleConnection() throws IOException {
		
		ArrayList agentData = null;
		InetAddress cip = null;
		Hashtable<String, String> thresholdInfo = null;
		String EntityName = null ;

			// Turns off Nagle buffering so each small object write is sent at once.
			clientSocket.setTcpNoDelay(true);
			ObjectOutputStream output = null;
			ObjectInputStream input = null;
			Object inputObject = null;
			try {
				try {
					cip = clientSocket.getInetAddress();
					Log.logger.info("Socket connection has established from the client IP : {} ", cip);
					// ObjectOutputStream writes its stream header on construction, so it is built
					// before the input stream, which reads the peer's header.
					output = new ObjectOutputStream(clientSocket.getOutputStream());
					input = new CollectorInputStream(clientSocket.getInputStream());
					
					inputObject = input.readObject();
					if(inputObject instanceof ArrayList) {
						agentData = (ArrayList)inputObject;
						Log.logger.info("agentDataList :{} ",agentData);
					} else {
						Log.logger.warn(" Invalid Agent !!!! {} :==> {} Registered Agent is : {} ", cip, agentData, registeredAddress);
						output.writeObject(new String("Invalid Request !!!!" + cip + " ==> "  + agentData));
						output.flush();
						return;
					}
					if (agentData != null && agentData.size() > 0) {
						// The first element must be the tag; removing it leaves the entity name at
						// index 0. A non-String first element throws ClassCastException, which the
						// outer catch logs before returning.
						String receivedTag = (String) agentData.remove(0);
						if ( !agentTag.equals(receivedTag)) {
							Log.logger.warn(" Invalid Agent !!! {} :==> {} Registered Agent is : {} ", cip, agentData, registeredAddress);
							output.writeObject(new String("Invalid Agent !!!!"));
							output.flush();
							return;
						}
						
						
						// if no socket is registered yet, use cip to establish registration
						if(registeredAddress == null) {
							// The first request with a valid tag registers an address; later
							// requests from any other address go through the switch-over check.
							registerAgent(cip);
						} else if (rejectUnregisteredAgent(cip)) {

							Log.logger.warn(" Invalid Agent !! {} :==> {} Registered Agent is : {} ", cip, agentData, registeredAddress);
							output.writeObject(new String("Invalid Agent !!!!"));
							output.flush();
							return;
						}
					}						
					if(agentData.size() > 0) {
						// After the entity name is removed, only config entries remain, so
						// dataSize below counts config data alone.
						EntityName = (String) agentData.remove(0);
					}
					try {

						// An optional second object carries thresholds. Anything other than a
						// Hashtable, or a failed read, leaves thresholdInfo null and the request
						// still goes on.
						Object threshold = input.readObject();
						if (threshold instanceof Hashtable) {
							thresholdInfo = (Hashtable) threshold;
							Log.logger.info("Threshold information from Acme Agent : {} ", thresholdInfo);
						} else {
							threshold = null;
						}

					} catch (Exception e) {						
						Log.logger.error("Exception Occured while reading thresholdObject {}", e);
					}

				} catch(Exception e) {
					Log.logger.error("Error reading AgentData ArrayList from Test {}", e);
					return;
				}
				// The one second read timeout covers the reads made inside
				// TestDataService.sendData.
				clientSocket.setSoTimeout(1000);
				Log.logger.info("Received request for data from agent : {} & Registered Agent is {} Entity : {}",
						cip, registeredAddress , EntityName);

				// now we process the requests
				
				int dataSize = agentData.size();
				
				// Only the two entity names below are served; any other name gets no reply before
				// the socket closes.
				if((EntityName != null) && (EntityName.length() > 0))
				{

					if(EntityName.equals("BusinessTransTest")) {
						// apply the config data sent by the agent
						if((agentData.size() > 0) && (registeredAddress.equals(cip))) {
							BtmConfig.applyConfigData(agentData, EntityName);
							rebootedBtm = false;
						}
						if(registeredAddress.equals(cip)) {
							// With the flag set and no config sent, no config has been applied
							// since startup. true asks for initial config, and clearing the flag
							// makes this happen once.
							if(rebootedBtm && (dataSize == 0)) {
								Log.logger.warn("Web/Application server has rebooted, so it requires initial config data from Acme Agent for the test {} ", EntityName);
								TestDataService.sendData(output, input, true,EntityName);
								rebootedBtm = false;
							} else {
								TestDataService.sendData(output, input, false,EntityName);
							}
						}
					}
					else if(EntityName.equals("KBusinessTransTest")) {
						if((agentData.size() > 0) && (registeredAddress.equals(cip))) {
							BtmConfig.applyConfigData(agentData, EntityName);
							rebootedKBtm = false;
						}
						if(registeredAddress.equals(cip)) {
							if(rebootedKBtm && (dataSize == 0)) {
								Log.logger.warn("Web/Application server has rebooted, so it requires initial config data from Acme Agent for the test {} ", EntityName);
								TestDataService.sendData(output, input, true,EntityName);
								rebootedKBtm = false;
							} else {
								TestDataService.sendData(output, input, false,EntityName);
							}
						}
					}
				}
				
				
			} finally {
				// Cleanup runs on every path, early returns included, and its exceptions are
				// ignored. clientSocket is nulled, so an instance handles just one connection.
				// Thresholds are applied after this, with the socket already closed.
				try {
					if(agentData != null) {
						agentData.clear();
						agentData = null;
					}
					if (input != null) {
						input.close();
						input = null;
					}
					if (output != null) {
						output.close();
						output = null;
					}
					if(clientSocket != null) {
						clientSocket.close();
						clientSocket = null;
					}
				}
				catch (Exception e) {
				}
			}

			// apply the thresholds only if there are any

			if((thresholdInfo != null) && (thresholdInfo.size() > 0)) {
				
				if(EntityName.equals("BusinessTransTest")) {
					BtmConfig.applyThresholds(EntityName, thresholdInfo);
				}
				else if(EntityName.equals("KBusinessTransTest")) {
					BtmConfig.applyThresholds(EntityName, thresholdInfo);
				}
					
				
			}        
			
	}


	/**
	 * Compares the passed in IPAddress to the registered Agent
	 * and performs the steps required for handling an unregistered agent.
	 * @param cip
	 * @return true if the connection from cip is not from registered agent
	 */
	private final boolean rejectUnregisteredAgent(InetAddress cip) {
		
		try
		{
			// Returns true to reject. A request from the registered address refreshes
			// lastContactTime. Another address is always rejected while BtmConfig.isValidClient()
			// is true. Otherwise it takes over once the registered agent has been silent longer
			// than the cutoff in milliseconds: with a cutoff of 300000 and the last contact 400000
			// ms ago, cip becomes the registered address.
			boolean doReject = false;
			// check whether the request comes from an agent other than the registered one
			if((!registeredAddress.equals(cip))) {
			
				if(!BtmConfig.isValidClient()) {
					long timeSinceLastConnect = System.currentTimeMillis() - lastContactTime;
					Log.logger.info("Milliseconds since registered agent has contacted : {}",timeSinceLastConnect);
					if (timeSinceLastConnect > BtmConfig.getSwitchOverCutoff()) {
						registeredAddress = cip;
						lastContactTime = System.currentTimeMillis();
						Log.logger.info("Since no designated agent was specified and registered agent " +
								"switched over cutoff has exceeded, registered agent is now the currently active agent at : {} ",registeredAddress);
					}
					else
					{
						Log.logger.warn("Rejecting request from unregistered agent at {}  Registered IP is : {} ", cip.toString(),registeredAddress);
						doReject = true;
					}
				}
				else
				{
					Log.logger.warn("Rejecting Request from Invalid Client !!! {}  Registered IP is : {} ", cip.toString(),registeredAddress);
					doReject = true;
				}
			} else	{
				lastContactTime = System.currentTimeMillis();
			}
			return doReject;
		}
		catch(AgentSocketException e)
		{
		}
		return false;
	}	

	/**
	 * 
	 * @param cip The IP Address that should be registered
	 */
	private final void registerAgent(InetAddress cip) {
		
		// The shown caller reaches this only while registeredAddress is null. A designated request
		// registers the address from TestDataService rather than cip, then clears the designation.
		lastContactTime = System.currentTimeMillis();
		// then we know that this socket has just been opened, so we will register the designated address
		if (designated) {
			// if we were already designated, but a new designation just came in, register the new agent
			if (registeredAddress == null || TestDataService.needsRedesignation()) {
				registeredAddress = TestDataService.getDesignatedAddress();
				Log.logger.info("Registered the designated agent {} " , registeredAddress.toString());
				TestDataService.clearDesignation();
			}
		} else {
			// for an agent that is not designated, register it because it has called
			if(registeredAddress == null) {
				registeredAddress = cip;
				Log.logger.info("Registering agent {} " , registeredAddress.toString());
			}

		}
	}
}
