package com.valnotix_library.model;

import java.io.Serializable;

/** Stand-in for the maker's library (no registry serves it): the device record, where the board listens. */
public class GDevice implements Serializable {

	public final String uid;
	public final String ip;
	public final int port;

	public GDevice(String uid, String ip, int port) {
		this.uid = uid;
		this.ip = ip;
		this.port = port;
	}
}
