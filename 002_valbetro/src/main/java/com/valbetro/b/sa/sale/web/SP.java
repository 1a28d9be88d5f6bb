package com.valbetro.b.sa.sale.web;

/**
 * The sale module's parameters. AgentChannelController's paraReload builds one after AP.reload()
 * for editions E/P or features "ac"/"ad", only for the side effect of its constructor. This code
 * base holds no sale settings and nothing reads any member of SP, so there is nothing to reload.
 */
public class SP {
	public SP() {
	}
}
