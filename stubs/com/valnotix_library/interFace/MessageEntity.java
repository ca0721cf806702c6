package com.valnotix_library.interFace;

/** Stand-in for the maker's library (no registry serves it): a message of hex text for one device. */
public class MessageEntity {

	public final String data;

	public MessageEntity(String data, String code, String uid) {
		this.data = data;
	}
}
