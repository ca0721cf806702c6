/*
 * Pairs a library device record with a connection state that starts at NOT_CONNECTING;
 * Serializable, so the pair can be handed to another activity as an Intent extra.
 */
package com.valnotix.hlk_sw16.dao;

import com.valnotix_library.model.GDevice;

import java.io.Serializable;

/** 设备及其连接状态 */
public class DeviceInfoCache implements Serializable {

	public static final int NOT_CONNECTING = 0;
	public static final int LAN_ONLINE = 1;
	public static final int WAN_ONLINE = 2;
	/**
	 * Equals LAN_ONLINE | WAN_ONLINE (1 | 2).
	 */
	public static final int LAN_AND_WAN_ONLINE = 3;

	private GDevice gDevice;
	private int state = NOT_CONNECTING;

	public DeviceInfoCache(GDevice gDevice) {
		this.gDevice = gDevice;
	}

	public String getUid() {
		return gDevice.uid;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public GDevice getGDevice() {
		return gDevice;
	}
}
