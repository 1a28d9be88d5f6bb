package com.valbetro.voice.server;

import java.util.LinkedList;

/**
 * 消息存储: MsgServerThread 保存的待处理消息, 只提供条数.
 */
class MsgStore {
	LinkedList messages = new LinkedList();

	synchronized int getCount() throws Exception {
		return messages.size();
	}
}
