package com.lannorio.android.xmppcomponents;

import android.graphics.Bitmap;

import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Holds the fields of an "oasis" alert. toXML returns an empty string, so this extension adds
 * nothing when a packet is serialized.
 */
public class AlertPacket implements PacketExtension {
	

	private String command;  
	private String content;
	private String alertCode;
	
	private String userName;
	private String memberId;
	
	private String thumbnailURL;
	private String secondaryThumbnailURL;
	
	private Bitmap thumbnail;
	
	/**
	 * Stays null unless setReceivedDate is called.
	 */
	private Date receivedDate; 
	
	@Override
	public String getElementName() {
		return "oasis";
	}

	@Override
	public String getNamespace() {
		return "jabber:client";
	}

	@Override
	public String toXML() {
		return "";
	}
	
	public String getThumbnailURL() {
		return thumbnailURL;
	}
	
	public void setThumbnailURL(String url) {
		thumbnailURL = url;
	}
	
	public void setSecondaryThumbnailURL(String url) {
		secondaryThumbnailURL = url;
	}
	
	public void setUserName(String name) {
		userName = name;
	}

	public void setContent(String body) {
		content = body;
	}

	public String getContent() {
		return content;
	}

	public void setMemberId(String id) {
		memberId = id;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setCommand(String body) {
		command = body;
	}

	public String getCommand() {
		return command;
	}

	public void setAlertCode(String code) {
		alertCode = code;
	}

	public String getAlertCode() {
		return alertCode;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public Bitmap getThumbnail() {
		return thumbnail;
	}
	
	/**
	 * Returns the secondary thumbnail URL, not a bitmap.
	 */
	public String getSecondaryThumbnail() {
		return secondaryThumbnailURL;
	}
	
	public void setThumbnail(Bitmap b) {
		thumbnail = b;
	}
	
	public Date getReceivedDate() {
		return receivedDate;
	}
	
	public void setReceivedDate(Date d) {
		receivedDate = d;
	}
	
}
