package com.valnotix_library.service;

import com.valnotix_library.interFace.MessageEntity;
import com.valnotix_library.model.GDevice;
import com.valnotix_library.tcp.SocketThreadManager;

import java.util.HexFormat;

/** Stand-in for the maker's library (no registry serves it): sends a message's hex text as bytes over the LAN link. */
public class GlinkAgent {

	private static final GlinkAgent instance = new GlinkAgent();

	public static GlinkAgent getInstance() {
		return instance;
	}

	public void sendPipeData(GDevice device, MessageEntity msg, Object callback) {
		SocketThreadManager.sharedInstance(null).send(device, HexFormat.of().parseHex(msg.data));
	}
}
