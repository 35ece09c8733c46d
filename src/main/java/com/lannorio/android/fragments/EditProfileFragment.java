/*
 * Lets the signed-in member edit their own profile: it fetches the full profile from
 * FullProfileStore, draws the photo strip, birthday, location and a stack of editable sections,
 * and sends the gathered values back through updateProfile. Edits from the date picker, the
 * section controls and the interest list all end up in the shared params map, which collectParams
 * completes just before a save. Picked photos return through onActivityResult, are checked against
 * a minimum size and then handed to a cropping or gallery-create fragment. Location choices and
 * dialog requests come back later through mTParams and are applied in onResume. If the fragment is
 * detached with unsaved changes it asks whether to save, and a save started that way reports its
 * result through EventBus instead of the screen.
 */
package com.lannorio.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.MainActivity;
import com.lannorio.android.events.ProfileSaveFail;
import com.lannorio.android.events.ProfileSaveSuccess;
import com.lannorio.android.fragments.adapters.DetailItemOne;
import com.lannorio.android.fragments.adapters.ProfileEditListItem;
import com.lannorio.android.fragments.facebook.AbstractFacebookImageFragment;
import com.lannorio.android.models.FullProfile;
import com.lannorio.android.models.profile.Photo;
import com.lannorio.android.services.FullProfileStore;
import com.lannorio.android.services.MatchesStore;
import com.lannorio.android.utilities.AlertDialogHelper;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.VolleyClient;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.CustomDatePicker;
import com.lannorio.android.widgets.SimpleAlert;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * showProgress, hideProgress, pushFragmentToStack and mTParams are not declared here, so by Java's
 * rules they come from AbstractFacebookImageFragment or its ancestors.
 */
public class EditProfileFragment extends AbstractFacebookImageFragment {

	// Logging
	private static final String TAG = EditProfileFragment.class.getSimpleName();

	/**
	 * Request codes that onActivityResult tells apart. The FROM_ pair sends the picked image on to
	 * cropping, and the GALLERY_ pair opens the gallery-create screen. Within each pair, CAMERA
	 * means the image is read from mCurrentPhotoPath and GALLERY means it is read from the result
	 * intent.
	 */
	public static final int FROM_CAMERA = 4444;
	public static final int FROM_GALLERY = 3333;
	public static final int GALLERY_FROM_CAMERA = 6666;
	public static final int GALLERY_FROM_GALLERY = 5555;

	/**
	 * File Uri of the last temp file made by createImageFile. For the two camera request codes,
	 * onActivityResult reads the image from here instead of from the result intent.
	 */
	private Uri mCurrentPhotoPath = null;
	private FullProfile mFullProfile;
	private ImageView mProfileImageView;
	private TextView mUsernameTextView;
	private FullProfileStore mFullProfileStore;
	private Context mAppContext;

	LinearLayout photoArea;
	private TextView mPlaceTextView;
	private TextView mRegionTextView;
	private TextView mCountryTextView;
	private LinearLayout mLocationSection;
	/**
	 * Member id of the current session, kept as a string. It is null when there is no session or
	 * member, and onCreate then logs out.
	 */
	private String mProfileId;

	private LinearLayout mInfoPanel;
	LinearLayout fullSection;
	LinearLayout mScrollPhotos;

	/**
	 * Sections that initProfileInfo rebuilds on each fetch; hasMadeChanges and collectParams walk
	 * them section by section, then detail item by detail item, then value by value.
	 */
	private ArrayList<ProfileEditListItem> profileItems;
	/**
	 * Set true only by a successful update and reset to false by each fetch; onDetach asks about
	 * unsaved changes only while it is false.
	 */
	private boolean isSaved;
	/**
	 * Records whether the photo dialog was opened from the main image (true) or from the add cell
	 * (false), so that onResume can reopen the same kind of dialog with the same delete setting.
	 */
	private boolean isPrimaryEdit;
	CheckBox autoAccess;
	TextView autoAccessText;
	/**
	 * True only when a save was started from the onDetach prompt. It makes updateProfile skip the
	 * progress display and report through EventBus events instead of toasts and alerts.
	 */
	private boolean viaAlert;
	/**
	 * Passed to every section except About Me. A change through setExpandable shows up the next
	 * time initProfileInfo runs, which is after each fetch.
	 */
	private boolean isExpandable = true;

	/**
	 * Cell size in dp. getCellView and drawPhotos convert it to pixels and use it for both the
	 * width and the height of each square thumbnail.
	 */
	int imageWidth = 80;
	int imageHeight = 80;
	/**
	 * Request body for updateProfile. The date picker, initProfileInfo (language seeds),
	 * hasMadeChanges and collectParams write to it, and nothing here clears it, so values stay
	 * across fetches until a key is overwritten or an interest key is removed.
	 */
	public Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * Birthday parsed from the fetched profile and then replaced by each date picked in the
	 * picker.
	 */
	Date birthday = null;

	private TextView mBirthdayTextView;
	/**
	 * Values handed to MainActivity.updateBDorLocation. newAge stays 0 until a date is picked, and
	 * newLocation stays null until a location result arrives in onResume.
	 */
	private int newAge;
	private String newLocation;
	/**
	 * Interests as fetched, kept so that hasMadeChanges can compare the edited interest list
	 * against them.
	 */
	private List<String> orgInterests = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so params, mCurrentPhotoPath and the loaded profile, across
		// activity recreation, such as while a camera or gallery activity is in front.
		setRetainInstance(true);

		OasisSession session = OasisSession.getCurrentSession(this.getActivity());
		if (session != null && session.getCurrentMember() != null) {
			mProfileId = String.valueOf(session.getCurrentMember().getMemberId());
		}
		// A missing member id triggers logout, but the method still goes on to set up the store
		// and the context below.
		if (mProfileId == null) {
			((MainActivity)getActivity()).logout();
		}

		mFullProfileStore = FullProfileStore.get(getActivity());
		// Application context used by the save callbacks for strings and MatchesStore, so those
		// calls do not depend on the fragment's activity, even when the save was started from
		// onDetach.
		mAppContext = getActivity().getApplicationContext();
	}

	public void setExpandable(boolean mExpandable) {
		isExpandable = mExpandable;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_edit_profile, null);
		fullSection = (LinearLayout)v.findViewById(R.id.fullSection);

		mProfileImageView = (ImageView) v.findViewById(R.id.thumb_imageview);
		// Tapping the main image opens the photo dialog in primary mode without the gallery
		// option. Whether delete is offered also depends on the profile having a primary photo.
		mProfileImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isPrimaryEdit = true;
				showPhotoDialog(false, isPrimaryEdit);
				return;
			}
		});

		autoAccess = (CheckBox)v.findViewById(R.id.private_photo);
		autoAccessText = (TextView)v.findViewById(R.id.textView2);

		// Makes the label beside the checkbox toggle it as well.
		autoAccessText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoAccess.toggle();
			}
		});

		mUsernameTextView = (TextView) v.findViewById(R.id.username_textview);
		mBirthdayTextView = (TextView) v.findViewById(R.id.userBirthday);
		mPlaceTextView = (TextView) v.findViewById(R.id.place_textview);
		mRegionTextView = (TextView) v.findViewById(R.id.region_textview);
		mCountryTextView = (TextView) v.findViewById(R.id.country_textview);

		mLocationSection = (LinearLayout) v.findViewById(R.id.locationSection);

		mInfoPanel = (LinearLayout) v.findViewById(R.id.infoPanel);
		mScrollPhotos = (LinearLayout) v.findViewById(R.id.scrollPhotos);
		photoArea = (LinearLayout) v.findViewById(R.id.photoArea);

		Button mSaveBtn = (Button) v.findViewById(R.id.save_button);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveProfile();
			}
		});

		// Starts empty. The fetch callback fills it later through initProfileInfo, and any tap
		// before that finds no sections.
		profileItems = new ArrayList<ProfileEditListItem>();

		// The fetch is asynchronous; the views found above must already be bound before its
		// success callback populates them.
		getFullProfile(mProfileId);

		return v;
	}

	/**
	 * Builds its own transaction so that any fragment already tagged "dialog" is removed before
	 * the new one is shown, and adds the step to the back stack. Delete is offered only when
	 * showDelete is true and the profile has a primary photo, so mFullProfile must already be
	 * loaded. The target fragment and request code 1001 let the dialog reach this fragment.
	 */
	private void showPhotoDialog(boolean isWithGallery, boolean showDelete) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		ProfilePhotoDialogFragment newFragment = ProfilePhotoDialogFragment.newInstance(isWithGallery, 
				showDelete && mFullProfile.getHasPrimary());
		newFragment.setTargetFragment(this, 1001);
		newFragment.show(ft, "dialog");
	}
	
	@Override
	public void onResume() {
		// mTParams carries results left for this fragment while it was away. It is applied once
		// and set to null at the end, so a later resume does not repeat it.
		if (mTParams != null) {
			boolean updateLocation = false;
			if (mTParams.containsKey("countryId")) {
				String country = LookupHelper.getInstance(getActivity()).getCountryContent(mTParams.get("countryId").toString());
				mCountryTextView.setText(country);
				newLocation = country;
				updateLocation = true;
				// Also stores the new country id in the local profile, so the next location screen
				// and the seeking options start from it.
				mFullProfile.setCountryId(Integer.parseInt(mTParams.get("countryId").toString()));
			}
			
			// Order matters for newLocation: country first, then a non-empty region, then a
			// non-empty place, with the last non-empty one winning. For example, a region "R" and
			// an empty place leave newLocation as "R", while the region text view is still set to
			// whatever string came back.
			if (mTParams.containsKey("regionName")) {
				String s = mTParams.get("regionName").toString();
				if (s.length() > 0) 
					newLocation = s;
				mRegionTextView.setText(s);
				updateLocation = true;
			}
			
			if (mTParams.containsKey("placeName")) {
				String s = mTParams.get("placeName").toString();
				if (s.length() > 0)
					newLocation = s;
				mPlaceTextView.setText(s);
				updateLocation = true;
			}
			
			// The header is refreshed only when some location key was present; newAge may still be
			// 0 if no date was picked.
			if (updateLocation) {
				((MainActivity) getActivity()).updateBDorLocation(newAge, newLocation);
			}
			
			// Only the presence of "isGallery" counts, not its value. The dialog reopens with the
			// primary or gallery mode that isPrimaryEdit recorded.
			if (mTParams.containsKey("showDialog")) {
				boolean isGallery = false;
				if (mTParams.containsKey("isGallery")) {
					isGallery = true;
				}
				
				showPhotoDialog(isGallery, isPrimaryEdit);
			}
			
			// Any "update" key causes a full refetch, which rebuilds the photos and sections and
			// resets isSaved and orgInterests.
			if (mTParams.containsKey("update")) {
				getFullProfile(mProfileId);
			}
			
			mTParams = null;
		}
		
		// The parent's onResume runs only after the results above are applied.
		super.onResume();
	}

	@Override
	public String getTitle() {
		return getString(R.string.navigation_updateprofile);
	}

	/**
	 * Pushes the cropping fragment for the given image. onActivityResult calls it for the two
	 * FROM_ request codes.
	 */
	public void StartCroppingPhoto(Uri mNewProfilePhotoPath) {
		ClipPhotoFragment fragment = ClipPhotoFragment.newInstance(mNewProfilePhotoPath);
		pushFragmentToStack(fragment);
	}

	/**
	 * Creates an empty .jpg in the public Pictures directory, named "JPEG_" plus a yyyyMMdd_HHmmss
	 * stamp, with createTempFile adding a unique part. It must run before a camera request with
	 * FROM_CAMERA or GALLERY_FROM_CAMERA, because onActivityResult takes that image's Uri from
	 * mCurrentPhotoPath, which this method sets. An IOException from the directory or the file
	 * goes back to the caller.
	 */
	public File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
				);

		mCurrentPhotoPath = Uri.fromFile(image); 
		return image;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored. An unknown request code leaves imageUri null,
		// so nothing happens for it either.
		if (resultCode == Activity.RESULT_OK) {
			Uri imageUri = null;

			if (requestCode == FROM_CAMERA || requestCode == GALLERY_FROM_CAMERA) {
				imageUri = mCurrentPhotoPath;
			} else if (requestCode == FROM_GALLERY || requestCode == GALLERY_FROM_GALLERY) {
				// For gallery picks the image Uri comes from the returned intent.
				imageUri = data.getData();
			}
			
			if (imageUri != null) {
				// These options are passed only to read the decoded width and height afterwards.
				// Only the bounds are decoded, so no pixel data is loaded.
				BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
				onlyBoundsOptions.inJustDecodeBounds = true;
			    try
			    {
			        InputStream input = getActivity().getContentResolver().openInputStream(imageUri);

			        try {
			            Bitmap b = BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			            if (b != null) b.recycle();
			        } finally {
			            input.close();
			        }
			    }
			    catch(Exception ex)
			    {
			        ex.printStackTrace();
			    }
			    
			    // Minimum is 360 pixels wide and 540 high. For example, 360x540 passes, while
			    // 1000x500 is rejected because 500 < 540; a rejected image goes no further.
			    if (onlyBoundsOptions.outHeight < 540 || onlyBoundsOptions.outWidth < 360) {
					SimpleAlert alert = new SimpleAlert(getActivity());
					alert.setMessage(getString(R.string.upload_photo_toosmall));
					alert.setButtonText(R.string.ok_button);
					alert.show();
					
					return;
			    }
			    
			    if (requestCode == FROM_CAMERA || requestCode == FROM_GALLERY) {
					StartCroppingPhoto(imageUri);
			    } else if (requestCode == GALLERY_FROM_CAMERA || requestCode == GALLERY_FROM_GALLERY) {
					// The second argument is the current photo count, private plus public; for
					// example, 2 public and 1 private give 3.
					ProfileGalleryCreateFragment profileGalleryCreateFragment = 
							ProfileGalleryCreateFragment.newInstance(imageUri, 
									mFullProfile.getPrivateGallery().size() + mFullProfile.getPublicGallery().size());
					pushFragmentToStack(profileGalleryCreateFragment);
				}
			}
		}
	}

	/**
	 * Shows progress, then fetches the member's full profile by id. On success it stores the
	 * profile, takes a fresh interest snapshot, clears isSaved and viaAlert and redraws
	 * everything. On error it only logs the error JSON and hides progress, leaving the earlier
	 * views as they were.
	 */
	private void getFullProfile(String profileId) {
		
		showProgress();
		mFullProfileStore.fetchFullProfileById(profileId, new OasisSuccessResponseCallback<FullProfile>() {
			@Override
			public void onSuccessResponse(FullProfile fullProfile) {
				mFullProfile = fullProfile;
				orgInterests.clear();
				// Copies the elements instead of keeping a reference, so the snapshot keeps the
				// fetched values even if the profile's own list is edited later.
				orgInterests.addAll(mFullProfile.getInterests());
				isSaved = false;
				viaAlert = false;
				populateViewWithProfileInfo();
				hideProgress();
			}
		}, new OasisErrorResponseCallback() {
			@Override
			public void onErrorResponse(OasisErrorResponse errorResponse) {
				Log.e(TAG, errorResponse.getJsonErrorResponse().toString());
				hideProgress();
			}

			@Override
			public boolean hasMyOwnPopUp() {
				return false;
			}
		});
	}

	/**
	 * Returns true at the first difference found, checking the auto-access checkbox first and then
	 * each section's values in order. Free text is compared trimmed against the converted stored
	 * text. Interests count as changed when the size differs or any edited entry is missing from
	 * orgInterests. All other value types rely on their own hasChanged flag. It returns false when
	 * no profile has loaded yet. On its way it also writes interest keys into params, as
	 * collectParams does.
	 */
	private boolean hasMadeChanges() {
		if (params == null) {
			return false;
		}
		if (mFullProfile == null) {
			return false;
		}

		if (autoAccess.isChecked() != mFullProfile.getAutoImageAccess()) {
			return true;
		}

		for (int item=0; item < profileItems.size(); item ++) {
			for (int i = 0; i < profileItems.get(item).items.size(); i++) {
				ProfileEditListItem.DetailItem detailItem = profileItems.get(item).items.get(i);
				for (int j = 0; j < detailItem.values.size(); j++) {
					DetailItemOne mDetailItem = detailItem.values.get(j);
					// Only the two text fields named here are compared; other text parameters are
					// not checked.
					if (mDetailItem.mType.equals(ProfileEditListItem.PROFILE_TEXT)) {
						if (mDetailItem.mParameter_name.equals("seekingText")) {
							if (!GenericHelper.getConvertedString(mFullProfile.getSeekingText()).
									equals(((EditText)mDetailItem.mControl).getText().toString().trim())) {
								return true;
							}
						} else if (mDetailItem.mParameter_name.equals("aboutMeText")) {
							if (!GenericHelper.getConvertedString(mFullProfile.getAboutMeText()).
									equals(((EditText)mDetailItem.mControl).getText().toString().trim())) {
								return true;
							}
						}
					} else if (mDetailItem.mType.equals(ProfileEditListItem.PROFILE_INTEREST)) {
						if (orgInterests == null && mDetailItem.mList.size() > 0) {
							return true;
						} else {
							if ((orgInterests != null) && (orgInterests.size() != mDetailItem.mList.size())) {
								return true;
							} else {
								// Twenty interest slots, interest1 to interest20. Slots past the
								// list length lose any earlier params entry, and if the removed
								// value was one of the original interests, that also counts as a
								// change.
								for (int i2 = 0; i2 < 20; i2 ++) {
									if (i2 < mDetailItem.mList.size()) {
										params.put("interest" + (i2 + 1), mDetailItem.mList.get(i2));
										if (!orgInterests.contains(mDetailItem.mList.get(i2))) {
											return true;
										}
									} else {
										if (params.containsKey("interest" + (i2 + 1))) {
											Object val = params.get("interest" + (i2 + 1));
											params.remove("interest" + (i2 + 1));
											if (orgInterests.contains(val)) {
												return true;
											}
										} 
									}
								}
							}
						}
					} else {
						if (mDetailItem.hasChanged) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	@Override
	public void onDetach() {
		  // The prompt is shown only when no save has succeeded since the last fetch and
		  // hasMadeChanges finds a difference. Choosing OK sets viaAlert before saving, so the
		  // result goes out as ProfileSaveSuccess or ProfileSaveFail events instead of UI updates.
		  // Any exception thrown during the check or the dialog is caught, and the detach goes on.
		  if (!isSaved) {
			  try {
				  if (hasMadeChanges()) {
					  AlertDialogHelper.showDialog(
							  getActivity(), 
							  getString(R.string.update_profile_save_changes), 
							  getString(R.string.ok_button), 
							  getString(R.string.cancel_button), 
							  new DialogInterface.OnClickListener() {
								  
								  @Override
								  public void onClick(DialogInterface dialog, int id) {
									  viaAlert = true;
									  saveProfile();
								  }
							  }, 
							  null);
				  }
			  } catch (Exception ex) {}
		  }
		  super.onDetach();
	}
	
	/**
	 * A URL ending in either placeholder file name clears the profile's primary flag and shows the
	 * default image. Otherwise the image is loaded into the main view and, when the host is
	 * MainActivity, also passed to it as the profile image.
	 */
	public void updatePrimaryPhoto(String image) {
		if (image.endsWith("placeholder_male_240x360.jpg") || image.endsWith("placeholder_female_240x360.jpg")) {
			mFullProfile.setHasPrimary(false);
		}
		if (mFullProfile.getHasPrimary()) {
			ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();

			imageLoader.get(image, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
					if (imageContainer.getBitmap() != null) {
						mProfileImageView.setImageBitmap(imageContainer.getBitmap());
						if (getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).updateProfileImage(imageContainer.getBitmap());
						}	
					}
				}

				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
				}
			});
		} else {
			// Display a default image when there is no primary photo
			mProfileImageView.setImageResource(R.drawable.profile_edit);
		}
	}
	
	/**
	 * Fills every view from mFullProfile, so it must run only after a successful fetch. It loads
	 * the primary image or the default, the auto-access state, name, birthday, location and click
	 * handlers, then builds the photo strip and the sections.
	 */
	private void populateViewWithProfileInfo() {
		fullSection.setVisibility(View.VISIBLE);
		
		if (mFullProfile.getHasPrimary()) {
			ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();

			imageLoader.get(mFullProfile.getPrimary().getImageURL(), new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
					if (imageContainer.getBitmap() != null) {
						mProfileImageView.setImageBitmap(imageContainer.getBitmap());
						mProfileImageView.invalidate();
					}
				}

				@Override
				public void onErrorResponse(VolleyError volleyError) {
					Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
				}
			});
		} else {
			// Display a default image when there is no primary photo
			mProfileImageView.setImageResource(R.drawable.profile_edit);
		}

		OasisSession.getCurrentSession(getActivity()).getCurrentMember().getUsername();
		
		autoAccess.setChecked(mFullProfile.getAutoImageAccess());
		mUsernameTextView.setText(GenericHelper.getConvertedString(mFullProfile.getUsername()));
		
		SimpleDateFormat inputSDF = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Only the first ten characters are parsed, so the stored date must start in
			// yyyy-MM-dd form. If parsing fails, the trace is printed and birthday keeps its
			// earlier value.
			birthday = inputSDF.parse(mFullProfile.getDateOfBirth().substring(0, 10));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		final SimpleDateFormat finalFormat = new SimpleDateFormat("dd MMM yyyy");
		mBirthdayTextView.setText(finalFormat.format(birthday));
		mBirthdayTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the current birthday and only updates it when OK is pressed.
				final CustomDatePicker dateDlg = new CustomDatePicker(getActivity(), R.style.AlertTheme, birthday);
				dateDlg.setOkOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						birthday = dateDlg.getDate();
						Calendar cal = Calendar.getInstance();
						cal.setTime(birthday);
						// Calendar.MONTH is zero-based and is passed on as it is; newAge is later
						// sent to MainActivity after a successful save or a location change.
						newAge = GenericHelper.getAge(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
						mBirthdayTextView.setText(finalFormat.format(birthday));
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						// Records the new date in params as yyyy-MM-dd, the same form that is
						// parsed from the profile above.
						params.put("dateOfBirth", simpleDateFormat.format(birthday));
						dateDlg.dismiss();
					}
				});

				dateDlg.show();
			}
		});
		
		mLocationSection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Fragment fragment = null;
				try {
					// Creates the fragment by reflection; if that throws, the exception is only
					// printed and fragment stays null for the lines below.
					fragment = (Fragment) LocationFragment.class.newInstance();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				
				Bundle param = new Bundle();
				// The location screen gets the current country id, username, place and region
				// under these keys. Its result returns through mTParams and is applied in
				// onResume.
				param.putInt("oasis.com.location.country", mFullProfile.getCountryId());
				param.putString("oasis.com.location.username", mFullProfile.getUsername());
				param.putString("oasis.com.location.place", mFullProfile.getPlaceName());
				param.putString("oasis.com.location.region", mFullProfile.getRegionName());
				fragment.setArguments(param);
				pushFragmentToStack(fragment);
			}
		});

		mPlaceTextView.setText(GenericHelper.getConvertedString(mFullProfile.getPlaceName()));
		mRegionTextView.setText(GenericHelper.getConvertedString(mFullProfile.getRegionName()));
		// The country name is looked up by the id turned into a string.
		mCountryTextView.setText(LookupHelper.getInstance(getActivity()).getCountryContent(mFullProfile.getCountryId() + ""));

		// Photos are drawn before the sections; both read the freshly fetched mFullProfile.
		drawPhotos();
		initProfileInfo();

	}

	/**
	 * Rebuilds the photo strip: public photos first, then private ones with an overlay, then an
	 * add cell. selPos runs across both lists, so with 2 public and 1 private photos the taps open
	 * the update screen at 0, 1 and 2. The add cell opens the photo dialog in gallery mode without
	 * the delete option.
	 */
	private void drawPhotos() {
		int selPos = 0;
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		mScrollPhotos.removeAllViews();

		// The same pixel width fills both placeholders in each URL, so thumbnails are requested
		// square.
		int w = (int)GenericHelper.dp2Pixel(imageWidth);

		if (mFullProfile.getPublicGallery() != null && mFullProfile.getPublicGallery().size() > 0) {
		
			for (int i = 0; i < mFullProfile.getPublicGallery().size(); i ++)
			{
				View cellView = getCellView(inflater);
				final ImageView profileImageView = (ImageView)cellView.findViewById(R.id.profile_imagebutton);
				// A final copy of the running position is needed because the click listener
				// captures it.
				final int selPhoto = selPos; 
				profileImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProfileGalleryUpdateFragment profileFragment = ProfileGalleryUpdateFragment.newInstance(mFullProfile.getMemberId(), selPhoto);
						pushFragmentToStack(profileFragment);
					}
				});
	
	
				ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();
				String imgURL = ((Photo) mFullProfile.getPublicGallery().get(i)).getImageURL().replace("[width]", w + "").replace("[height]", w + "");
	
				imageLoader.get(imgURL, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
						if (imageContainer.getBitmap() != null) {
							profileImageView.setImageBitmap(imageContainer.getBitmap());
						}
					}
	
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
					}
				});
				
				mScrollPhotos.addView(cellView);
				selPos ++;
			}
		}
		
		if (mFullProfile.getPrivateGallery() != null && mFullProfile.getPrivateGallery().size() > 0) {
			for (int i = 0; i < mFullProfile.getPrivateGallery().size(); i ++)
			{
				View cellView = getCellView(inflater);
				// The visible overlay, brought above the thumbnail, marks the photo as private.
				ImageView trans = (ImageView)cellView.findViewById(R.id.transparent_overlay);
				trans.setVisibility(View.VISIBLE);
				trans.bringToFront();
	
				final int selPhoto = selPos; 
				final ImageView profileImageView = (ImageView)cellView.findViewById(R.id.profile_imagebutton);
				profileImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ProfileGalleryUpdateFragment profileFragment = ProfileGalleryUpdateFragment.newInstance(mFullProfile.getMemberId(), selPhoto);
						pushFragmentToStack(profileFragment);
					}
				});
				
				ImageLoader imageLoader = VolleyClient.getInstance(getActivity()).getImageLoader();
		
				String imgURL = ((Photo) mFullProfile.getPrivateGallery().get(i)).getImageURL().replace("[width]", w + "").replace("[height]", w + "");
		
				imageLoader.get(imgURL, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
						if (imageContainer.getBitmap() != null) {
							profileImageView.setImageBitmap(imageContainer.getBitmap());
						}
					}
		
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Log.e(TAG, "Image Load Error: " + volleyError.getMessage());
					}
				});
				mScrollPhotos.addView(cellView);
				selPos ++;
			}
		}
		
		// The add cell is always last and uses a centred icon on a bordered background instead of
		// a loaded image.
		View cellView = getCellView(inflater);

		ImageView addImage = (ImageView) cellView.findViewById(R.id.profile_imagebutton);
		addImage.setScaleType(ImageView.ScaleType.CENTER );
		addImage.setImageResource(R.drawable.add_photo);
		addImage.setBackgroundResource(R.drawable.lightblueborder);

		addImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Marks the dialog as a gallery add, so a dialog reopened from onResume keeps that
				// mode.
				isPrimaryEdit = false;
				showPhotoDialog(true, isPrimaryEdit);
			}
		});

		mScrollPhotos.addView(cellView);
	}
	
	/**
	 * Inflates one thumbnail cell with no parent and sets its layout to a square of imageWidth dp
	 * turned into pixels. The side margins of 5 are raw pixels, not dp.
	 */
	private View getCellView(LayoutInflater inflater) {
		View cellView = inflater.inflate(R.layout.subview_profile_cell, null);
		RelativeLayout cellLayout = (RelativeLayout)cellView.findViewById(R.id.cell_layout);

		int w = (int)GenericHelper.dp2Pixel(imageWidth);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
		params.leftMargin = 5;
		params.rightMargin = 5;
		cellLayout.setLayoutParams(params);
		
		return cellView;
	}
	
	private void initProfileInfo() {
		// Rebuilds all sections from scratch, so repeated fetches do not stack duplicates. About
		// Me is built without the isExpandable flag, and the other sections pass it on.
		profileItems.clear();
		
		// About Me
   		ProfileEditListItem aboutmesec = new ProfileEditListItem(getActivity(), "aboutme");
		DetailItemOne aboutmeTitle = new DetailItemOne();
		aboutmeTitle.Show_Title(getResources().getText(R.string.update_profile_aboutme).toString());
		aboutmesec.addItemToSection(aboutmeTitle);
		
		DetailItemOne aboutmeBox = new DetailItemOne();
		aboutmeBox.Show_Text ("aboutMeText", getResources().getText(R.string.update_profile_describe).toString(), 
					GenericHelper.getConvertedString(mFullProfile.getAboutMeText()));
		aboutmesec.addItemToSection(aboutmeBox);

		profileItems.add(aboutmesec);
			
		// My Identity
		ProfileEditListItem mysec = new ProfileEditListItem(getActivity(), "myidentity", isExpandable);
		DetailItemOne firstTitle = new DetailItemOne();
		firstTitle.Show_Title(getResources().getText(R.string.update_profile_myidentity).toString());
		mysec.addItemToSection(firstTitle);
		
		DetailItemOne relation = new DetailItemOne();
		relation.Show_List("maritalStatusTypeId", getString(R.string.update_profile_relationship_status), "MaritalStatusType",  mFullProfile.getSpecifics().getMaritalStatusTypeId());
		mysec.addItemToSection(relation);
		
		DetailItemOne countrySpin = new DetailItemOne();
		countrySpin.Show_List("nationalityTypeId", getString(R.string.update_profile_nationality), "NationalityType",  mFullProfile.getSpecifics().getNationalityTypeId());
		mysec.addItemToSection(countrySpin);
		
		DetailItemOne lang1Spin = new DetailItemOne();
		lang1Spin.Show_List("firstLanguageId", getString(R.string.update_profile_first_language), "SpokenLanguageType",  (String) mFullProfile.getSpecifics().getSpokenLanguages().get(0));
		// The current first and second languages are put into params up front, so a save sends
		// them even when those lists are never touched.
		params.put("firstLanguageId", mFullProfile.getSpecifics().getSpokenLanguages().get(0));
		mysec.addItemToSection(lang1Spin);

		DetailItemOne lang2Spin = new DetailItemOne();
		// With one spoken language the second is sent as "0"; with two or more, the second entry
		// is used.
		String langId2 = (mFullProfile.getSpecifics().getSpokenLanguages().size() == 1)?"0":(String) mFullProfile.getSpecifics().getSpokenLanguages().get(1);
		lang2Spin.Show_List("secondLanguageId", getString(R.string.update_profile_second_language), "SpokenLanguageType",  langId2);
		params.put("secondLanguageId", langId2);
		mysec.addItemToSection(lang2Spin);

		DetailItemOne transendSpin = new DetailItemOne();
		transendSpin.Show_TransGenderAlert("transgenderId", mFullProfile.getSpecifics().getTransGenderIdTypeId());
		mysec.addItemToSection(transendSpin);
		profileItems.add(mysec);
		
		// My Appearance
		ProfileEditListItem myappearancesec = new ProfileEditListItem(getActivity(), "myappearance", isExpandable);
		DetailItemOne myappearanceTitle = new DetailItemOne();
		myappearanceTitle.Show_Title(getResources().getText(R.string.update_profile_myappearance).toString());
		myappearancesec.addItemToSection(myappearanceTitle);
		
		DetailItemOne heightSpin = new DetailItemOne();
		heightSpin.Show_List("heightTypeId", getString(R.string.update_profile_height), "HeightType",  mFullProfile.getSpecifics().getHeightTypeId());
		myappearancesec.addItemToSection(heightSpin);
		
		DetailItemOne bodySpin = new DetailItemOne();
		bodySpin.Show_List("bodyTypeId", getString(R.string.update_profile_body_type), "BodyType", mFullProfile.getSpecifics().getBodyTypeId());
		myappearancesec.addItemToSection(bodySpin);
		
		DetailItemOne ethnicSpin = new DetailItemOne();
		ethnicSpin.Show_List("ethnicityTypeId", getString(R.string.update_profile_ethnicity), "EthnicityType",  mFullProfile.getSpecifics().getEthnicityTypeId());
		myappearancesec.addItemToSection(ethnicSpin);
		
		DetailItemOne eyeSpin = new DetailItemOne();
		eyeSpin.Show_List("eyeTypeId", getString(R.string.update_profile_eye_colour), "EyesType",  mFullProfile.getSpecifics().getEyeTypeId());
		myappearancesec.addItemToSection(eyeSpin);
		
		DetailItemOne hairSpin = new DetailItemOne();
		hairSpin.Show_List("hairTypeId", getString(R.string.update_profile_hair_colour), "HairType",  mFullProfile.getSpecifics().getHairTypeId());
		myappearancesec.addItemToSection(hairSpin);
		profileItems.add(myappearancesec);

		// My Lifestyle
		ProfileEditListItem mylifesec = new ProfileEditListItem(getActivity(), "mylifestyle", isExpandable);
		DetailItemOne lifestyleTitle = new DetailItemOne();
		lifestyleTitle.Show_Title(getResources().getText(R.string.update_profile_mylifestyle).toString());
		mylifesec.addItemToSection(lifestyleTitle);

		DetailItemOne intentionSpin = new DetailItemOne();
		intentionSpin.Show_List("intentTypeId", getString(R.string.update_seeking_intent), "IntentType",  mFullProfile.getIntentTypeId());
		mylifesec.addItemToSection(intentionSpin);

		DetailItemOne marriageSpin = new DetailItemOne();
		marriageSpin.Show_List("marriageViewTypeId", getString(R.string.update_profile_marriage), "MarriageViews",  mFullProfile.getSpecifics().getMarriageViewTypeId());
		mylifesec.addItemToSection(marriageSpin);
		
		DetailItemOne romanceSpin = new DetailItemOne();
		romanceSpin.Show_List("romanceTypeId", getString(R.string.update_profile_romance), "Romance",  mFullProfile.getSpecifics().getRomanceTypeId());
		mylifesec.addItemToSection(romanceSpin);
		
		DetailItemOne sportsSpin = new DetailItemOne();
		sportsSpin.Show_List("sportsPracticeTypeId", getString(R.string.update_profile_sports), "SportsPractise",  mFullProfile.getSpecifics().getSportsPracticeTypeId());
		mylifesec.addItemToSection(sportsSpin);
		
		DetailItemOne occuSpin = new DetailItemOne();
		// A null occupation is shown as id "1".
		occuSpin.Show_List("occupationTypeId", getString(R.string.update_profile_occupation), "OccupationType", 
				mFullProfile.getSpecifics().getOccupationTypeId() == null?"1" : mFullProfile.getSpecifics().getOccupationTypeId());
		mylifesec.addItemToSection(occuSpin);
		
		DetailItemOne eduSpin = new DetailItemOne();
		eduSpin.Show_List("educationLevelTypeId", getString(R.string.update_profile_education_level), "EducationLevel",  mFullProfile.getSpecifics().getEducationLevelId());
		mylifesec.addItemToSection(eduSpin);
		
		DetailItemOne drinkSpin = new DetailItemOne();
		drinkSpin.Show_List("drinkTypeId", getString(R.string.update_profile_drinking_habits), "DrinkType",  mFullProfile.getSpecifics().getDrinkTypeId());
		mylifesec.addItemToSection(drinkSpin);
		
		DetailItemOne smokingSpin = new DetailItemOne();
		smokingSpin.Show_List("smokeTypeId", getString(R.string.update_profile_smoking_habits), "SmokeType",  mFullProfile.getSpecifics().getSmokeTypeId());
		mylifesec.addItemToSection(smokingSpin);

		DetailItemOne foodSpin = new DetailItemOne();
		foodSpin.Show_List("foodTypeId", getString(R.string.update_profile_food_preference), "FoodType",  mFullProfile.getSpecifics().getFoodTypeId());
		mylifesec.addItemToSection(foodSpin);

		DetailItemOne childHaveSpin = new DetailItemOne();
		childHaveSpin.Show_List("childHaveTypeId", getString(R.string.update_profile_have_children), "ChildHaveType",  mFullProfile.getSpecifics().getChildHaveTypeId());
		mylifesec.addItemToSection(childHaveSpin);

		DetailItemOne childWantSpin = new DetailItemOne();
		childWantSpin.Show_List("childWantTypeId", getString(R.string.update_profile_want_children), "ChildWantType",  mFullProfile.getSpecifics().getChildWantTypeId());
		mylifesec.addItemToSection(childWantSpin);
		
		DetailItemOne petSpin = new DetailItemOne();
		petSpin.Show_List("petHaveTypeId", getString(R.string.update_profile_pets), "PetHaveType",  mFullProfile.getSpecifics().getPetHaveTypeId());
		mylifesec.addItemToSection(petSpin);

		DetailItemOne religionSpin = new DetailItemOne();
		religionSpin.Show_List("religionTypeId", getString(R.string.update_profile_religion), "ReligionType",  mFullProfile.getSpecifics().getReligionTypeId());
		mylifesec.addItemToSection(religionSpin);
		profileItems.add(mylifesec);

		ProfileEditListItem myinterestsec = new ProfileEditListItem(getActivity(), "interests", isExpandable);
		DetailItemOne mytitle = new DetailItemOne();
		mytitle.Show_Title(getResources().getText(R.string.update_profile_myinterests).toString());
		myinterestsec.addItemToSection(mytitle);

		DetailItemOne myitem = new DetailItemOne();
		myitem.Show_Interest(mFullProfile.getInterests());
		myinterestsec.addItemToSection(myitem);
		profileItems.add(myinterestsec);
		
		// looking for...
		ProfileEditListItem mylookingsec = new ProfileEditListItem(getActivity(), "lookingfor", isExpandable);
		DetailItemOne lookingtitle = new DetailItemOne();
		lookingtitle.Show_Title(getResources().getText(R.string.update_seeking_lookingfor).toString());
		mylookingsec.addItemToSection(lookingtitle);
		
		DetailItemOne lookingforText = new DetailItemOne();
		lookingforText.Show_Text ("seekingText", getResources().getText(R.string.update_seeking_lookingfor_describe).toString(), 
				GenericHelper.getConvertedString(mFullProfile.getSeekingText()));
		mylookingsec.addItemToSection(lookingforText);

		DetailItemOne genderRadio = new DetailItemOne();
		ArrayList<String> vals = new ArrayList<String>();
		vals.add(getString(R.string.update_seeking_men));
		vals.add(getString(R.string.update_seeking_women));
		ArrayList<String> keys = new ArrayList<String>();
		// Keys pair with the labels by position: "2" goes with the men label and "1" with the
		// women label.
		keys.add("2");
		keys.add("1");
		genderRadio.Show_ListWithArray("seekingGenderTypeId", getString(R.string.update_seeking_gender), keys, vals, mFullProfile.getSeekingGenderTypeId().toString());
		mylookingsec.addItemToSection(genderRadio);
		
		DetailItemOne ageRadio = new DetailItemOne();
		ageRadio.Show_AgeBetween(getResources().getText(R.string.update_seeking_aged_between).toString(), mFullProfile.getAgeMin(), mFullProfile.getAgeMax());
		mylookingsec.addItemToSection(ageRadio);
		
		keys = new ArrayList<String>();
		vals = new ArrayList<String>();
		// The sorted SeekingRangeType entries become keys "D" plus their id, labelled with the
		// first element of their parts array. A JSONException stops the loop and keeps the entries
		// added so far.
		ArrayList<JSONObject> seekingTypes = GenericHelper.sortJson(LookupHelper.getInstance(getActivity()).getArray("SeekingRangeType"));
		try {
			for (int i = 0; i < seekingTypes.size(); i ++) {
				keys.add("D" + seekingTypes.get(i).getString("id"));
				vals.add(seekingTypes.get(i).getJSONArray("parts").get(0).toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		// The region option with key "4" is offered only when the profile has a region. The
		// country option "1" and the lookup option "3" always follow.
		if (mFullProfile.getRegionName() != null) {
			keys.add("4");
			vals.add(mFullProfile.getRegionName());
		}
		
		keys.add("1");
		vals.add(LookupHelper.getInstance(getActivity()).getCountryContent(mFullProfile.getCountryId() + ""));
		
		keys.add("3");
		vals.add(LookupHelper.getInstance(getActivity()).getValue("SeekingRange", "3"));
		
		DetailItemOne locationRadio = new DetailItemOne();
		// The option selected at first is the profile's seeking range distance, matched against
		// these keys.
		locationRadio.Show_ListWithArray("maxDistance", getString(R.string.update_seeking_location), 
				keys, vals, mFullProfile.getSeekingRangeDistance());
		mylookingsec.addItemToSection(locationRadio);
		
		String spokenLanguage = "";
		// Joins the member's languages with the localized "or" word; for example, two languages
		// give "First or Second".
		for (int i = 0; i < mFullProfile.getSpecifics().getSpokenLanguages().size(); i ++) {
			if (i > 0) {
				spokenLanguage += " " + getString(R.string.update_seeking_languages_or) + " ";
			}

			spokenLanguage += GenericHelper.getValueFromLookup("SpokenLanguageType", (String) mFullProfile.getSpecifics().getSpokenLanguages().get(i));
		}
		
		vals = new ArrayList<String>();
		vals.add(getString(R.string.update_seeking_languages_any));
		vals.add(spokenLanguage);

		keys = new ArrayList<String>();
		// "false" goes with the any-language label and "true" with the member's joined languages,
		// matching the boolean's string form.
		keys.add("false");
		keys.add("true");
		
		DetailItemOne languageRadio = new DetailItemOne();
		languageRadio.Show_ListWithArray("seekingSpokenLanguage", getString(R.string.update_seeking_languages), 
				keys, vals, mFullProfile.getSeekingSpokenLanguage().toString());
		mylookingsec.addItemToSection(languageRadio);

		DetailItemOne noTransRadio = new DetailItemOne();
		noTransRadio.Show_CheckBox("seekingNonTransgender", getString(R.string.update_seeking_no_transgenders), mFullProfile.getSeekingNonTransgender());
		mylookingsec.addItemToSection(noTransRadio);

		DetailItemOne matchOnlyRadio = new DetailItemOne();
		matchOnlyRadio.Show_CheckBox("seekingMatchOnly", getString(R.string.update_seeking_matches_only), mFullProfile.getSeekingMatchOnly());
		mylookingsec.addItemToSection(matchOnlyRadio);
		profileItems.add(mylookingsec);
		
		// Views are rebuilt only after every section is in profileItems.
		updateInfoPanel();
		fullSection.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears the panel and adds each section's view in order, giving every section the shared
	 * params map; sections that return null are skipped.
	 */
	private void updateInfoPanel()
	{
		mInfoPanel.removeAllViews();
		for (int i=0; i<profileItems.size(); i++)
		{
			View mAddView = profileItems.get(i).getView(getActivity(), params);
			if (mAddView != null)
				mInfoPanel.addView(mAddView);
		}
	}
	
	/**
	 * Copies every control's current value into params, walking sections, then detail items, then
	 * values. It returns false only when the About Me text is blank after trimming, and even then
	 * it still fills params, so a skip can send everything. List values are not copied here;
	 * params gets them by other routes, such as the seeds in initProfileInfo.
	 */
	private boolean collectParams()
	{
		boolean valid = true;
		
		params.put("autoImageAccess", autoAccess.isChecked());
		
		for (int item=0; item < profileItems.size(); item ++) {
			for (int i=0; i<profileItems.get(item).items.size(); i++)
			{
				ProfileEditListItem.DetailItem itemN = profileItems.get(item).items.get(i);
				for (int j=0; j<itemN.values.size(); j++)
				{
					DetailItemOne mItemOne = itemN.values.get(j);
					if (mItemOne.mType.equals(ProfileEditListItem.PROFILE_CHECKBOX))
						params.put(
							mItemOne.mParameter_name, 
							((CheckBox)mItemOne.mControl).isChecked());
					else if (mItemOne.mType.equals(ProfileEditListItem.PROFILE_TRANSGENDER))
						params.put(mItemOne.mParameter_name, mItemOne.mValue);
					else if (mItemOne.mType.equals(ProfileEditListItem.PROFILE_TEXT))
					{
						// About Me is the only required field, and it is stored trimmed.
						if (mItemOne.mParameter_name.equals("aboutMeText"))
						{
							String aboutme = ((EditText)mItemOne.mControl).getText().toString();
							if (aboutme.trim().equals(""))
							{
								valid = false;
							}
							params.put(mItemOne.mParameter_name, aboutme.trim());
						}
						else
							params.put(mItemOne.mParameter_name, ((EditText)mItemOne.mControl).getText().toString().trim());
					}
					else if (mItemOne.mType.equals(ProfileEditListItem.PROFILE_AGE))
					{
						// The age control holds the minimum in mValue and the maximum in value.
						params.put("ageMin", mItemOne.mValue);
						params.put("ageMax", mItemOne.value);
					}
					else if  (mItemOne.mType.equals(ProfileEditListItem.PROFILE_INTEREST))
					{						
						// Fills interest1 up to the list size and removes any higher slot up to
						// interest20. For example, 3 interests set interest1 to interest3 and
						// clear interest4 to interest20 left from an earlier, longer list.
						for (int i2 = 0; i2 < 20; i2 ++) {
							if (i2 < mItemOne.mList.size()) {
								params.put("interest" + (i2 + 1), mItemOne.mList.get(i2));
							} else {
								if (params.containsKey("interest" + (i2 + 1))) {
									params.remove("interest" + (i2 + 1));
								} 
							}
						}
					}
				}
			}
		}
		return valid;
	}
	
	/**
	 * Saves at once when collectParams passes. Otherwise an alert offers to complete the profile,
	 * which only dismisses it, or to skip, which dismisses it and saves anyway with the blank
	 * About Me.
	 */
	private void saveProfile() {
		if (collectParams()) {
			updateProfile();
		} else {
			final SimpleAlert alert = new SimpleAlert(getActivity(), true);
			alert.setTitle(R.string.update_profile_skip_incomplete_title);
			alert.setMessage(R.string.update_profile_skip_incomplete_msg);
			alert.setButtonText(R.string.update_profile_skip_incomplete_complete);
			alert.setSkipButtonText(R.string.update_profile_skip_incomplete_skip);
			alert.show();
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					alert.dismiss();
				}
			});
			
			alert.setOnSkipListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
					updateProfile();
				}
			});
		}
	}
	
	/**
	 * Sends params to the store. On success it marks the profile saved and clears the matches list
	 * state. A normal save then hides progress, updates the header, opens the profile view and
	 * shows a toast. A save started from the onDetach prompt posts an event instead, since the
	 * screen may be gone.
	 */
	private void updateProfile() {
		if (!viaAlert) {
			showProgress();
		}
		mFullProfileStore.updateProfile(params, new OasisSuccessResponseCallback<JSONObject>() {
			@Override
			public void onSuccessResponse(JSONObject response) {
				isSaved = true;
				// Resetting the last load time and the mini-profile cache makes MatchesStore load
				// fresh data after the profile changes.
				MatchesStore.get(mAppContext).setLastLoadTime(null);
				MatchesStore.get(mAppContext).clearMiniProfileCache();
				if (!viaAlert) {
					hideProgress();
					((MainActivity)getActivity()).updateBDorLocation(newAge, newLocation);
					((MainActivity) getActivity()).gotoViewProfile(null);
					Toast.makeText(getActivity(), getString(R.string.update_profile_updated), Toast.LENGTH_SHORT).show();
				} else {
					EventBus.getDefault().post(new ProfileSaveSuccess(newAge, newLocation));
				}
			}
		}, new OasisErrorResponseCallback() {
			@Override
			public boolean hasMyOwnPopUp() {
				return true;
			}

			@Override
			public void onErrorResponse(OasisErrorResponse errorResponse) {
				// Maps known server message codes to localized text, and any other message to the
				// generic service error. With no "message" key, or if reading it fails, text stays
				// null.
				JSONObject json = errorResponse.getJsonErrorResponse();
				String errorMsg;
				String text = null;
				try {
					if (json.has("message")) {
						errorMsg = json.getString("message");
						if (errorMsg.compareTo("invalid")==0)
							text = mAppContext.getString(R.string.settings_fb_error_already_linked);
						else if (errorMsg.compareTo("dob_invalid")==0)
							text = mAppContext.getString(R.string.profile_valid_dob_invalid);
						else if (errorMsg.compareTo("dob_underage")==0)
							text = mAppContext.getString(R.string.profile_valid_dob_underage);
						else if (errorMsg.compareTo("age_invalid")==0)
							text = mAppContext.getString(R.string.updateseeking_valid_age_invalid);
						else if (errorMsg.compareTo("agechange_forbidden")==0)
							text = mAppContext.getString(R.string.profile_valid_agechange_forbidden);
						else if (errorMsg.compareTo("agerange_invalid")==0)
							text = mAppContext.getString(R.string.updateseeking_valid_agerange_invalid);
						else if (errorMsg.compareTo("seekinggender_invalid")==0)
							text = mAppContext.getString(R.string.updateseeking_valid_seekinggender_invalid);
						else if (errorMsg.compareTo("distance_invalid")==0)
							text = mAppContext.getString(R.string.updateseeking_valid_distance_invalid);
						else
							text = mAppContext.getString(R.string.service_error);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// A normal save shows an alert only when text is set. A save from the prompt
				// always posts ProfileSaveFail, carrying the text even when it is null.
				if (!viaAlert) {
					hideProgress();
					if (text != null) {
						SimpleAlert mAlert = new SimpleAlert(getActivity());
						
						mAlert.setMessage(text);
						mAlert.setButtonText(R.string.ok_button);
						mAlert.show();		
					}
				} else {
					EventBus.getDefault().post(new ProfileSaveFail(text));
				}
			}
		});
	}
}
