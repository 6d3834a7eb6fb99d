/*
 * Stand-in for com.umeng.socialize.bean.SocializeEntity (share SDK, not served): the share
 * service a post went through, handed to SnsPostListener.onComplete.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {

	public final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}
