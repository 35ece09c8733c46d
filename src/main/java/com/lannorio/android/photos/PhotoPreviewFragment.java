/*
 * Previews a cropped photo in a GPUImageView, lets the user pick one colour filter and tune editor
 * filters with a seek bar, then uploads the result as the member's profile photo. newInstance
 * packs the source URI, image bytes and crop numbers into arguments; onCreate reads them back and
 * onCreateView decodes the bytes, shows them and builds filter thumbnails on a worker thread
 * before attaching both adapters. Every chosen filter and editor lives in the shared filtersGroup,
 * which the adapters' callbacks change and the preview renders. The two bottom buttons move a
 * three-state screen through updateState then showState, and the Done menu item runs submitImage,
 * which compresses the chosen bitmap to JPEG, uploads it and finishes the activity (the join step
 * is handed back through its onBackPressed instead).
 */
package com.lannorio.android.photos;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannorio.android.BaseActivity;
import com.lannorio.android.OasisSession;
import com.lannorio.android.R;
import com.lannorio.android.activities.membership.JoinStep3PhotoUploadActivity;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.models.Member;
import com.lannorio.android.models.photo.UploadPhoto;
import com.lannorio.android.photos.utils.EditorUtils;
import com.lannorio.android.photos.utils.FiltersUtils;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.updateprofile.UpdateProfileActivity;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.utilities.Log;
import com.lannorio.android.utilities.filter.GPUImageFilterTools;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Acts as its own button, thumbnail-adapter, editor-adapter and seek bar listener, so all user
 * input comes back into the state fields below.
 */
public class PhotoPreviewFragment extends BaseFragment implements View.OnClickListener,
        PhotoEffectAdapter.IPhotoEffectListener, PhotoEditAdapter.IPhotoEditorListener,
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "PhotoPreviewFragment";
    /**
     * Argument keys written by newInstance; the bitmap bytes are read only in onCreateView, every
     * other key in onCreate.
     */
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_BITMAP = "bitmap";
    private static final String EXTRA_X = "x";
    private static final String EXTRA_Y = "y";
    private static final String EXTRA_W = "w";
    private static final String EXTRA_H = "h";
    private static final String EXTRA_ORGW = "orgw";
    private static final String EXTRA_ORGH = "orgh";
    private static final String EXTRA_IS_FROM_FACEBOOK = "EXTRA_IS_FROM_FACEBOOK";

    /**
     * Source image URI: uploaded as-is when no filter is chosen, used to name the saved filtered
     * file, and deleted after a successful Facebook upload.
     */
    private Uri origin;
    private Bitmap originBitmap;
    private int x;
    private int y;
    /**
     * With h, gives the aspect ratio that onViewCreated uses to turn the preview's measured height
     * into its width.
     */
    private int w;
    private int h;
    private int orgw;
    private int orgh;
    private boolean mIsFacebookImage;

    private GPUImageView image;
    private RecyclerView recyclerEffectsView;
    private RecyclerView recyclerEditorView;
    private PhotoEffectAdapter photoEffectAdapter;
    private PhotoEditAdapter photoEditAdapter;
    private AppCompatSeekBar seekBar;

    /**
     * Replaced on the UI thread once the worker thread's thumbnails are ready; recycled in onDestroyView.
     */
    private List<Bitmap> filteredThumbnails = new ArrayList<>();
    /**
     * -1 means no colour filter chosen; this gates the press-to-compare touch handling and picks
     * the upload source in submitImage.
     */
    private int selectedFilterIndex = -1;
    /**
     * Index of the editor being adjusted; it keys editorFloatMap and indexes
     * EditorUtils.IMAGE_EDITOR.values().
     */
    private int selectedEffectIndex = -1;
    private int selectedEffectsState = EFFECTS_VIEW_STATES.SHOW_FILTERS;
    /**
     * Maps an editor index to its last confirmed seek bar progress, stored as an Integer and read
     * back when that editor is reopened.
     */
    private SparseArray editorFloatMap = new SparseArray();

    private Button btnLeft;
    private Button btnRight;
    private MenuItem itemNext;

    /**
     * Editor filter currently wired to the seek bar; it is also the one removed from filtersGroup
     * on Cancel.
     */
    private GPUImageFilter editorFilter;
    private GPUImageFilterTools.FilterAdjuster filterAdjuster;
    /**
     * Holds at most one colour filter (the old one is removed before a new one is added) plus one
     * instance per editor class, and is what the preview renders.
     */
    private GPUImageFilterGroup filtersGroup = new GPUImageFilterGroup();

    public static PhotoPreviewFragment newInstance(Uri path, byte[] bitmap, int x, int y,
                                                   int w, int h, int orgw, int orgh) {
        // Delegates with fromFacebook false, so the source file is never deleted for these
        // callers.
        return newInstance(path, bitmap, x, y, w, h, orgw, orgh, false);
    }

    public static PhotoPreviewFragment newInstance(Uri path, byte[] bitmap, int x, int y,
                                                   int w, int h, int orgw, int orgh, boolean fromFacebook) {
        PhotoPreviewFragment fragment = new PhotoPreviewFragment();
        Bundle args = new Bundle();
        // Stored as a string and rebuilt with Uri.parse in onCreate; a null path throws here.
        args.putString(EXTRA_PATH, path.toString());
        args.putByteArray(EXTRA_BITMAP, bitmap);
        args.putInt(EXTRA_X, x);
        args.putInt(EXTRA_Y, y);
        args.putInt(EXTRA_W, w);
        args.putInt(EXTRA_H, h);
        args.putInt(EXTRA_ORGW, orgw);
        args.putInt(EXTRA_ORGH, orgh);
        args.putBoolean(EXTRA_IS_FROM_FACEBOOK, fromFacebook);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so filtersGroup, editorFloatMap and the state fields, across
        // configuration changes; onCreate does not run again then, only onCreateView.
        setRetainInstance(true);
        origin = Uri.parse(getArguments().getString(EXTRA_PATH));
        x = getArguments().getInt(EXTRA_X);
        y = getArguments().getInt(EXTRA_Y);
        w = getArguments().getInt(EXTRA_W);
        h = getArguments().getInt(EXTRA_H);
        orgw = getArguments().getInt(EXTRA_ORGW);
        orgh = getArguments().getInt(EXTRA_ORGH);
        mIsFacebookImage = getArguments().getBoolean(EXTRA_IS_FROM_FACEBOOK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_crop_done, container, false);

        setShowDoneButton();

        // Buttons
        btnLeft = (Button) view.findViewById(R.id.btn_left);
        btnRight = (Button) view.findViewById(R.id.btn_right);

        seekBar = (AppCompatSeekBar) view.findViewById(R.id.sb_editor);
        seekBar.setOnSeekBarChangeListener(this);

        image = (GPUImageView) view.findViewById(R.id.preview);
        // A plain GPUImageFilter passes pixels through unchanged, so the image shows unfiltered
        // until a filter is picked.
        image.setFilter(new GPUImageFilter());

        RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        // Zero width until onViewCreated's delayed task computes it from the measured height.
        imageViewParams.width = 0;

        image.setOnTouchListener(new View.OnTouchListener() {
            Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only consumes touches once a filter exists; returning false otherwise lets the
                // touch go on as usual.
                if (selectedFilterIndex != -1) {
                    // Show the unfiltered image while pressed inside the view
                    boolean isEffect = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The rectangle is in parent coordinates, so MOVE adds the view's left and
                        // top to the event's view-local point. Example: view top 100, height 500,
                        // finger at local y 520 gives 620, outside 100..600, so the filtered image
                        // returns; DOWN and other actions leave isEffect false and show the
                        // original.
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    } else if (event.getAction() == MotionEvent.ACTION_UP ||
                            event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isEffect = true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        isEffect = !rect.contains(v.getLeft() + (int) event.getX(),
                                v.getTop() + (int) event.getY());
                    }
                    changeFilters(isEffect);
                    return true;
                } else {
                    return false;
                }
            }
        });

        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);

        recyclerEffectsView = (RecyclerView) view.findViewById(R.id.recycler_view_effects);
        // One-row horizontal grids, so each list scrolls sideways as a strip.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
        recyclerEffectsView.setLayoutManager(layoutManager);

        recyclerEditorView = (RecyclerView) view.findViewById(R.id.recycler_view_editor);
        GridLayoutManager layoutManager1 = new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false);
        recyclerEditorView.setLayoutManager(layoutManager1);

        Bundle arguments = getArguments();
        // Without the byte array no image is shown and the adapters are never set.
        if (arguments.containsKey(EXTRA_BITMAP)) {
            byte[] bitmap = arguments.getByteArray(EXTRA_BITMAP);
            if (bitmap != null) {
                originBitmap = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
                image.setImage(originBitmap);

                // Thumbnail filtering runs off the UI thread; extractThumbnail scales and
                // centre-crops to 200x300 first so each filter works on a small bitmap.
                final Context context = getContext();
                final Bitmap toSmall = ThumbnailUtils.extractThumbnail(originBitmap, 200, 300);
                final View root = view;
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Bitmap> thumbnails = FiltersUtils.getFilteredBitmap(context, toSmall);
                        // Adapters are built and attached on the UI thread only after the
                        // thumbnails exist, so onEffectChanged and onEditorChanged cannot arrive
                        // earlier.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != root) {
                                    for (Bitmap bitmap : thumbnails) {
                                        bitmap.recycle();
                                    }
                                    return;
                                }
                                filteredThumbnails = thumbnails;
                                photoEffectAdapter = new PhotoEffectAdapter(FiltersUtils.FILTERS, filteredThumbnails, PhotoPreviewFragment.this);
                                photoEditAdapter = new PhotoEditAdapter(PhotoPreviewFragment.this);
                                recyclerEffectsView.setAdapter(photoEffectAdapter);
                                recyclerEditorView.setAdapter(photoEditAdapter);
                            }
                        });
                    }
                }).start();
            }
        }
        setActionBarTitle(R.string.photo_filter_filter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        //Need a time to extend image view inside relative
        this.getBaseActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
                // Width keeps the crop's aspect ratio: measured height 900, h 600, w 400 gives
                // (900 / 600) * 400 = 600.
                imageViewParams.width = (int) (image.getMeasuredHeight() / (float) h * w);
            }
        }, 150);
    }

    /**
     * We have total control over the styling of the menu button but we need
     * a reference to it first.
     */
    private void styleMenuButton() {
        // Look up the done button view.
        View btnDone = getView().findViewById(R.id.icon_done);
        // Only a TextView is recoloured; any other view under that id is left as it is.
        if (btnDone != null && btnDone instanceof TextView) {
            ((TextView) btnDone).setTextColor(ContextCompat.getColor(getActivity(), R.color.oasis_green));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        itemNext = menu.findItem(R.id.icon_done);

        // Style such button.
        styleMenuButton();

        // Set the click listeners and display options
        itemNext.setTitle(R.string.done_button);
        // Returning true consumes the click, so onOptionsItemSelected is not also reached for this
        // item and submitImage runs once.
        itemNext.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                submitImage();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.icon_done) {
            submitImage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle() {
        return this.getString(R.string.upload_photo_uploaded);
    }

    /**
     * The bitmaps are recycled here and rebuilt from the arguments when onCreateView runs again
     * for the retained instance.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        originBitmap.recycle();
        if (filteredThumbnails != null) {
            for (Bitmap bitmap : filteredThumbnails) {
                bitmap.recycle();
            }
        }
        filteredThumbnails = null;
    }

    @Override
    public void onClick(View v) {
        // Buttons not listed fall through, but showState still refreshes the screen.
        switch (v.getId()) {
            case R.id.btn_left:
                updateState(true);
                break;
            case R.id.btn_right:
                updateState(false);
                break;
        }
        showState();
    }

    /**
     * Left in the filter state and right in the editor state keep the state; from the seek bar
     * state either button returns to the editor list, Left cancelling and Right confirming the
     * adjustment. The pressed button turns blue and the other gray.
     */
    private void updateState(boolean isLeftAction) {
        switch (selectedEffectsState) {
            case EFFECTS_VIEW_STATES.SHOW_FILTERS:
                if (!isLeftAction) selectedEffectsState = EFFECTS_VIEW_STATES.SHOW_EDITORS;
                break;
            case EFFECTS_VIEW_STATES.SHOW_EDITORS:
                if (isLeftAction) selectedEffectsState = EFFECTS_VIEW_STATES.SHOW_FILTERS;
                break;
            case EFFECTS_VIEW_STATES.SHOW_SEEK_BAR:
                selectedEffectsState = EFFECTS_VIEW_STATES.SHOW_EDITORS;

                if (isLeftAction) {
                    if (editorFloatMap.indexOfKey(selectedEffectIndex) > -1) {
                        // A value confirmed earlier is put back on the kept filter.
                        seekBar.setProgress((Integer) editorFloatMap.get(selectedEffectIndex));
                    } else {
                        // Reset float value
                        seekBar.setProgress(seekBar.getMax() / 2);

                        filtersGroup.getFilters().remove(editorFilter);
                        filtersGroup.updateMergedFilters();
                        image.setFilter(filtersGroup);
                    }
                } else {
                    // Example: with max 100, confirming 70 for editor 2 stores 70 under key 2, and
                    // onEditorChanged restores it next time.
                    editorFloatMap.put(selectedEffectIndex, seekBar.getProgress());
                }
                setActionBarTitle("");
                break;
        }
        btnLeft.setTextColor(isLeftAction ? ContextCompat.getColor(getActivity(), R.color.oasis_blue) : ContextCompat.getColor(getActivity(), R.color.bt_light_gray));
        btnRight.setTextColor(isLeftAction ? ContextCompat.getColor(getActivity(), R.color.bt_light_gray) : ContextCompat.getColor(getActivity(), R.color.oasis_blue));
    }

    /**
     * Maps the state to button labels and the one visible control; the Done menu item is hidden
     * only while the seek bar shows, and invalidateOptionsMenu rebuilds the menu to apply that.
     */
    private void showState() {
        if (selectedEffectsState == EFFECTS_VIEW_STATES.SHOW_FILTERS) {
            btnLeft.setText(R.string.photo_filter_filter);
            btnRight.setText(R.string.photo_filter_edit);
            recyclerEditorView.setVisibility(View.GONE);
            recyclerEffectsView.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.GONE);

            setShowDoneButton();
            getActivity().invalidateOptionsMenu();
        } else if (selectedEffectsState == EFFECTS_VIEW_STATES.SHOW_EDITORS) {
            btnLeft.setText(R.string.photo_filter_filter);
            btnRight.setText(R.string.photo_filter_edit);
            recyclerEditorView.setVisibility(View.VISIBLE);
            recyclerEffectsView.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);

            setShowDoneButton();
            getActivity().invalidateOptionsMenu();
        } else if (selectedEffectsState == EFFECTS_VIEW_STATES.SHOW_SEEK_BAR) {
            btnLeft.setText(R.string.cancel_button);
            btnRight.setText(R.string.done_button);
            recyclerEditorView.setVisibility(View.GONE);
            recyclerEffectsView.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);

            setShowDoneButton(false);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * effect must be a valid ordinal of FiltersUtils.IMAGE_FILTER; the old colour filter is
     * removed first so only one is ever in the group.
     */
    @Override
    public void onEffectChanged(int effect) {
        selectedFilterIndex = effect;
        FiltersUtils.removeSelectedFilter(filtersGroup);
        filtersGroup.addFilter(FiltersUtils.getFilter(getContext(), FiltersUtils.IMAGE_FILTER.values()[this.selectedFilterIndex]));
        // Set again so the preview picks up the changed group; notifyDataSetChanged redraws every
        // thumbnail.
        image.setFilter(filtersGroup);
        photoEffectAdapter.notifyDataSetChanged();
    }

    /**
     * Switches to the seek bar, then reuses the group's filter of this editor's class if one is
     * there, so reopening an editor adjusts it instead of stacking a duplicate.
     */
    @Override
    public void onEditorChanged(int editor) {
        this.selectedEffectIndex = editor;
        selectedEffectsState = EFFECTS_VIEW_STATES.SHOW_SEEK_BAR;
        showState();

        editorFilter = null;
        Class clz = EditorUtils.getEditorClass(editor);
        for (GPUImageFilter f : filtersGroup.getFilters()) {
            if (f.getClass() == clz) {
                editorFilter = f;
                break;
            }
        }
        if (editorFilter == null) {
            editorFilter = EditorUtils.getEditor(editor);
            filtersGroup.addFilter(editorFilter);
        }
        image.setFilter(filtersGroup);
        // A new adjuster wraps the chosen filter so later seek bar moves reach this editor and not
        // the previous one.
        filterAdjuster = new GPUImageFilterTools.FilterAdjuster(editorFilter);
        seekBar.setVisibility(View.VISIBLE);
        int key = editorFloatMap.indexOfKey(this.selectedEffectIndex);
        // Restores the confirmed value or the midpoint; setProgress applies it through
        // onProgressChanged when the value differs from the current one.
        seekBar.setProgress(key > -1 ? (Integer) editorFloatMap.get(this.selectedEffectIndex) : seekBar.getMax() / 2);
        setActionBarTitle(EditorUtils.EDITORS.get(EditorUtils.IMAGE_EDITOR.values()[this.selectedEffectIndex]).intValue());
    }

    /**
     * Plain int constants for the three screens held in selectedEffectsState.
     */
    private interface EFFECTS_VIEW_STATES {
        int SHOW_FILTERS = 0;
        int SHOW_EDITORS = 1;
        int SHOW_SEEK_BAR = 2;
    }

    /**
     * Picks the bitmap to upload and uploads it; the Target is kept in a field so a strong
     * reference lives as long as the fragment.
     */
    private void submitImage() {
        // Passed to updateProfilePhoto; empty for a filtered picture, which is saved from the
        // cropped preview.
        Map filtered = new HashMap();
        showProgress();
        myTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Full-quality JPEG; the bytes are copied out before the stream is closed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] b = bos.toByteArray();

                try {
                    bos.flush();
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Upload image to server
                FullProfileService.getInstance().updateProfilePhoto(getActivity(), b, filtered,
                        new OasisSuccessResponseCallback<UploadPhoto>() {
                            @Override
                            public void onSuccessResponse(UploadPhoto response) {
                                // Ignore the response once the fragment is detached
                                if (!isAdded()) {
                                    return;
                                }
                                hideProgress();

                                mTParams = new HashMap<String, String>();
                                mTParams.put("update", "true");

                                String imageUrl;
                                // The URL holds [width] and [height] placeholders, filled with 60
                                // and 90 before it is stored on the member.
                                if (!response.getImageURL().isEmpty() && response.isImageUrlValid()) {
                                    imageUrl = response.getImageURL()
                                            .replace("[width]", "60")
                                            .replace("[height]", "90");
                                    // Get the member.
                                    Member currentMember = OasisSession.getCurrentSession().getCurrentMember();

                                    if (currentMember != null) {
                                        currentMember.setImageUrl(imageUrl);
                                        // Both checks run separately, so an activity matching both
                                        // types gets both updates.
                                        if (getActivity() instanceof BaseActivity) {
                                            BaseActivity baseActivity = (BaseActivity) getActivity();
                                            baseActivity.updateProfileImage();
                                        }
                                        if (getActivity() instanceof UpdateProfileActivity) {
                                            ((UpdateProfileActivity) getActivity()).updateProfilePrimaryPhoto(imageUrl);
                                        }
                                    }
                                }

                                // The Facebook source is deleted only after a successful upload;
                                // on error it stays.
                                if (mIsFacebookImage) {
                                    getActivity().getContentResolver().delete(origin, null, null);
                                }
                                // The join step moves on from its onBackPressed, which reads the
                                // "update" flag set above; other hosts are finished.
                                if (getActivity() instanceof JoinStep3PhotoUploadActivity) {
                                    getActivity().onBackPressed();
                                } else {
                                    getActivity().finish();
                                }
                            }
                        }, new OasisErrorResponseCallback() {
                            @Override
                            public void onErrorResponse(OasisErrorResponse error) {
                                // Ignore the response once the fragment is detached
                                if (!isAdded()) {
                                    return;
                                }
                                hideProgress();

                                SimpleAlert simpleAlert = new SimpleAlert(getActivity());
                                simpleAlert.setMessage(getString(R.string.upload_photo_error));
                                simpleAlert.setButtonText(R.string.ok_button);
                                simpleAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Closing the alert takes the user back instead of leaving
                                        // them on this screen.
                                        getActivity().onBackPressed();
                                    }
                                });
                                simpleAlert.show();
                            }

                            @Override
                            public boolean hasMyOwnPopUp() {
                                return true;
                            }
                        });
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failed decode is logged and reported to the user.
                Log.e(TAG, "Load bitmap failed");
                if (!isAdded()) {
                    return;
                }
                hideProgress();
                SimpleAlert simpleAlert = new SimpleAlert(getActivity());
                simpleAlert.setMessage(getString(R.string.upload_photo_error));
                simpleAlert.setButtonText(R.string.ok_button);
                simpleAlert.show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // With a filter or editor in the group, the preview's current rendering is saved to a
        // picture file and that file is decoded. Otherwise the origin file is decoded as it is.
        if (selectedFilterIndex != -1 || !filtersGroup.getFilters().isEmpty()) {
            image.saveToPictures("oasis", origin.getLastPathSegment() + "_filtered", new GPUImageView.OnPictureSavedListener() {
                @Override
                public void onPictureSaved(Uri path) {
                    // Get bitmap
                    ImageHelper.decodeFile(path, myTarget);
                }
            });
        } else {
            // The origin goes up whole, with the crop and its size for the server to apply.
            filtered.put("w", w);
            filtered.put("h", h);
            filtered.put("x", x);
            filtered.put("y", y);
            filtered.put("orgW", orgw);
            filtered.put("orgH", orgh);
            ImageHelper.decodeFile(origin, myTarget);
        }
    }

    /**
     * Runs for user and programmatic changes alike, since fromUser is ignored; requestRender
     * redraws with the adjusted value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (filterAdjuster != null) {
            filterAdjuster.adjust(progress);
        }
        image.requestRender();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private Target myTarget;

    /**
     * Switches between the full group and a pass-through filter for the press-to-compare view.
     */
    private void changeFilters(boolean isEffect) {
        image.setFilter(isEffect ? filtersGroup : new GPUImageFilter());
    }
}
