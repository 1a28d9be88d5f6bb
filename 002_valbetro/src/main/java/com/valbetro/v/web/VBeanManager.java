package com.valbetro.v.web;

import java.util.HashMap;

/**
 * Holds the node's server, its worker threads by name, and the controller of V requests.
 */
public class VBeanManager {
	static VServerI vServer = null;
	static HashMap servers = new HashMap();
	static VController controller = new VController();

	public VBeanManager() {
	}

	public static void setVServer(VServerI server) {
		vServer = server;
	}

	public static VServerI getVServer() {
		return vServer;
	}

	public static void addServerByName(String name, Object server) {
		synchronized (servers) {
			servers.put(name, server);
		}
	}

	public static Object getServerByName(String name) {
		synchronized (servers) {
			return servers.get(name);
		}
	}

	public VController getVController() {
		return controller;
	}
}
