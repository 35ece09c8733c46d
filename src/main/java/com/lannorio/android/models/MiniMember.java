package com.lannorio.android.models;

import java.io.Serializable;

/**
 * Short member record as the member look-ups answer it (GET /member/byusername/..., GET
 * /member/{ids}). imageURL holds a "[width]x[height]" placeholder until it is filled.
 */
public class MiniMember implements Serializable {

	private String memberId;
	private String username;
	private String jid;
	private String imageURL;
	private Boolean unblurPhoto = false;

	public MiniMember() {
	}

	public String getMemberId() {
		return memberId;
	}

	public String getUsername() {
		return username;
	}

	public String getJid() {
		return jid;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	/**
	 * A missing value reads as false.
	 */
	public boolean getUnblurPhoto() {
		return unblurPhoto != null && unblurPhoto;
	}
}
