/*
 * Holds a member's account, connection and profile summary, copied field by field from a Session
 * by parseMemberFromJson. It is carried between Android components as a Parcelable. writeToParcel
 * and the private Parcel constructor must handle the same fields in the same order with matching
 * methods, because a Parcel stores no field names.
 */
package com.lannorio.android.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.lannorio.android.models.member.Session;

/**
 * Only some fields go into the parcel: password, addresses, private photos, login type and the
 * button flags do, but the bitmap does not, so it is lost after a parcel round trip.
 */
public class Member implements Parcelable {
    /**
     * Thumbnail size substituted into the [width] and [height] placeholders of the session image
     * URL.
     */
    public static final int DEFAULT_THUMBNAIL_HEIGHT = 120;
    public static final int DEFAULT_THUMBNAIL_WIDTH = 80;

	/** members **/
	private Integer mMemberId;
	private String mUsername;
	private String mPassword;
	private String mJid;
	private String mResource;
	private String mDirectAddress;
	private String mBoshAddress;
	private String mProxyAddress;

	private Integer mAge;
	private Integer mGenderTypeId;
	private Integer mSeekingGenderTypeId;
	private String mLocation;
	private Boolean mHasPhoto;
	private Boolean mHasPrivatePhotos;
	private String mImageUrl;

	private String mDistanceUnit;
	private Integer mLoginTypeId;
	private Integer mNearbyCounter;
	private Boolean mHasAdFreeButton = false;
	private Boolean mHasShoutOutButton = false;

	/**
	 * Kept only in memory and reached through setImage and getImage.
	 */
	private Bitmap mImage;

	public Member() {
	}
	
	/** Member Json to Model **/
	public static Member parseMemberFromJson(Session session) {
        // Takes an already parsed Session, not JSON text, and copies each value through the
        // setters.
        Member member = new Member();

        member.setMemberId(session.getMemberId());
        member.setUsername(session.getUsername());
        member.setPassword(session.getPassword());
        member.setJid(session.getJid());
        member.setResource(session.getResource());

        member.setDirectAddress(session.getDirectAddress());
        member.setBoshAddress(session.getBoshAddress());
        member.setProxyAddress(session.getProxyAddress());

        member.setAge(session.getAge());
        member.setGenderTypeId(session.getGenderTypeId());
        member.setSeekingGenderTypeId(session.getSeekingGenderTypeId());
        member.setLocation(session.getLocation());

        member.setHasPhoto(session.getHasPhoto());
        member.setHasPrivatePhotos(session.getPrivatePhotos());

        // An empty session URL leaves mImageUrl null. Otherwise the placeholders are filled, so
        // "photo_[width]x[height].jpg" becomes "photo_80x120.jpg".
        if (!session.getImageURL().isEmpty())
            member.setImageUrl(session.getImageURL()
                    .replace("[width]", String.valueOf(DEFAULT_THUMBNAIL_WIDTH))
                    .replace("[height]", String.valueOf(DEFAULT_THUMBNAIL_HEIGHT)));

        member.setDistanceUnit(session.getDistanceUnit());
        member.setLoginTypeId(session.getLoginTypeId());
        member.setNearbyCounter(session.getNearbyCounter());
        // The two button flags have no setters, so they are assigned directly.
        member.mHasAdFreeButton = session.hasAddFreeBtn();
        member.mHasShoutOutButton = session.hasShoutOutBtn();

		return member;
	}
	
	/** Parcelable Methods **/
	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel pOut, int pFlag) {
		// Writes must stay in step with the reads in Member(Parcel). The Integer fields here go
		// through writeInt, so they come back as non-null values, and mHasPhoto is packed as 1 or
		// 0.
		pOut.writeInt(mMemberId);
		pOut.writeString(mUsername);
		pOut.writeString(mPassword);
		pOut.writeString(mJid);
		pOut.writeString(mResource);
		
		pOut.writeString(mDirectAddress);
		pOut.writeString(mBoshAddress);
		pOut.writeString(mProxyAddress);
		
		pOut.writeInt(mAge);
		pOut.writeInt(mGenderTypeId);
		pOut.writeInt(mSeekingGenderTypeId);
		pOut.writeString(mLocation);
		pOut.writeInt(mHasPhoto ? 1 : 0);
		pOut.writeString(mImageUrl);
		pOut.writeString(mDistanceUnit);
		pOut.writeInt(mNearbyCounter);
		// The last four fields use writeValue, which stores a type tag with each value, so a null
		// Boolean or Integer is written and read back as null.
		pOut.writeValue(mHasPrivatePhotos);
		pOut.writeValue(mLoginTypeId);
		pOut.writeValue(mHasAdFreeButton);
		pOut.writeValue(mHasShoutOutButton);
	}
	
	private Member(Parcel pIn) {
		// Reads in exactly the write order; inserting, removing or reordering any field makes
		// every later read take the wrong value.
		mMemberId = pIn.readInt();
		mUsername = pIn.readString();
		mPassword = pIn.readString();
		mJid = pIn.readString();
		mResource = pIn.readString();
		
		mDirectAddress = pIn.readString();
		mBoshAddress = pIn.readString();
		mProxyAddress = pIn.readString();
		
		mAge = pIn.readInt();
		mGenderTypeId = pIn.readInt();
		mSeekingGenderTypeId = pIn.readInt();
		mLocation = pIn.readString();
		// Any nonzero int reads back as true.
		mHasPhoto = (pIn.readInt() != 0);
		mImageUrl = pIn.readString();
		mDistanceUnit = pIn.readString();
		mNearbyCounter = pIn.readInt();
		// readValue takes a class loader to rebuild the value, and returns null when null was
		// written.
		mHasPrivatePhotos = (Boolean) pIn.readValue(Boolean.class.getClassLoader());
		mLoginTypeId = (Integer) pIn.readValue(Integer.class.getClassLoader());
		mHasAdFreeButton = (Boolean) pIn.readValue(Boolean.class.getClassLoader());
		mHasShoutOutButton = (Boolean) pIn.readValue(Boolean.class.getClassLoader());
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild Member objects from a parcel.
	 * newArray supplies typed arrays when Members are parcelled as an array.
	 */
	public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
		public Member createFromParcel(Parcel pIn) {
			return new Member(pIn);
		}

		public Member[] newArray(int size) {
			return new Member[size];
		}
	};
	
	/** Getters & Setters **/
    public Integer getMemberId() {
        return mMemberId;
    }

    public void setMemberId(Integer memberId) {
        this.mMemberId = memberId;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String pUsername) {
        this.mUsername = pUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String pPassword) {
        this.mPassword = pPassword;
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String pJid) {
        this.mJid = pJid;
    }

    public String getResource() {
        return mResource;
    }

    public void setResource(String pResource) {
        this.mResource = pResource;
    }

    public String getDirectAddress() {
        return mDirectAddress;
    }

    public void setDirectAddress(String pDirectAddress) {
        this.mDirectAddress = pDirectAddress;
    }
	
	public String getBoshAddress() {
		return mBoshAddress;
	}
    public void setBoshAddress(String pBoshAddress) {
        this.mBoshAddress = pBoshAddress;
    }

    public String getProxyAddress() {
        return mProxyAddress;
    }

    public void setProxyAddress(String pProxyAddress) {
        this.mProxyAddress = pProxyAddress;
    }

    public Integer getAge() {
        return mAge;
    }

    public void setAge(Integer pAge) {
        this.mAge = pAge;
    }

    public Integer getGenderTypeId() {
        return mGenderTypeId;
    }

    public boolean isMale() {
        // True only when the gender type id equals 2. The null check makes a missing id return
        // false instead of failing on unboxing.
        return mGenderTypeId != null && mGenderTypeId == 2;
    }

    public void setGenderTypeId(Integer pGenderTypeId) {
        this.mGenderTypeId = pGenderTypeId;
    }

    public Integer getSeekingGenderTypeId() {
        return mSeekingGenderTypeId;
    }

    public void setSeekingGenderTypeId(Integer pSeekingGenderTypeId) {
        this.mSeekingGenderTypeId = pSeekingGenderTypeId;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String pLocation) {
        this.mLocation = pLocation;
    }

    public Boolean getHasPhoto() {
        return mHasPhoto;
    }

    public void setHasPhoto(Boolean pHasPhoto) {
        this.mHasPhoto = pHasPhoto;
    }

	public Boolean getHasPrivatePhotos() {
		return mHasPrivatePhotos;
	}
	public void setHasPrivatePhotos(Boolean mHasPrivatePhotos) {
		this.mHasPrivatePhotos = mHasPrivatePhotos;
	}


	public String getImageUrl() {
		return mImageUrl;
	}
    public void setImageUrl(String pImageUrl) {
        this.mImageUrl = pImageUrl;
    }

    public String getDistanceUnit() {
        return mDistanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.mDistanceUnit = distanceUnit;
    }

	public Integer getLoginTypeId() {
		return mLoginTypeId;
	}
	public void setLoginTypeId(Integer pLoginTypeId) {
		this.mLoginTypeId = pLoginTypeId;
	}
	
	/** Image **/
	public void setImage(Bitmap pImage) {
		mImage = pImage;
	}
	public Bitmap getImage() {
		return mImage;
	}

    public Integer getNearbyCounter() {
        return mNearbyCounter;
    }

    public void setNearbyCounter(Integer nearbyCounter) {
        this.mNearbyCounter = nearbyCounter;
    }

    public Boolean hasAdFreeButton() {
        // Returns the Boolean as stored, which can be null if the session supplied null, since
        // that null is also carried through a parcel.
        return mHasAdFreeButton;
    }

    public Boolean hasShoutOutButton() {
        return mHasShoutOutButton;
    }
}
