/*
 * Send channels with their code strings; KAKAO is the only one.
 */
package com.humuson.tms.constrants;

public enum ChannelType {
	KAKAO("KAKAO");

	private final String code;

	ChannelType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
