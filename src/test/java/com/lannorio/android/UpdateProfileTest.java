package com.lannorio.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.toolbox.NetworkImageView;
import com.lannorio.android.fragments.facebook.AbstractFacebookImageFragment;
import com.lannorio.android.matches.MatchesActivity;
import com.lannorio.android.photos.ImageFilterActivity;
import com.lannorio.android.services.stores.MatchesStore;
import com.lannorio.android.updateprofile.EditProfileFragment;
import com.lannorio.android.updateprofile.UpdateDescriptionActivity;
import com.lannorio.android.updateprofile.UpdateProfileActivity;
import com.lannorio.android.utilities.FacebookHelper;
import com.lannorio.android.widgets.SimpleAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Member;

import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The member's own profile (fields, description, location, primary and gallery photos),
 * reached from the drawer header of the matches screen.
 */
// one graphics mode for the whole class: a second mode is a second sandbox, with a second
// backend stand-in that takes the port over from the first
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateProfileTest {

    @Test
    public void editedFieldsAreSavedAndMatchesReloaded() {
        // Each test makes its own member, so what it checks in the backend record comes from this
        // run's clicks alone.
        Member me = TestSupport.newMember("upd", 1, 2, 30);
        UpdateProfileActivity act = open(TestSupport.login(me)).get();
        // Before any edit, the relationship status row holds a single child view.
        assertEquals(1, ((ViewGroup) act.findViewById(R.id.view_relationship_status)).getChildCount());

        act.findViewById(R.id.view_relationship_status).performClick();
        // The chosen "Divorced" row is read back below as maritalStatusTypeId 4.
        chooseRow("Divorced");
        act.findViewById(R.id.view_edit_location).performClick();
        // "Within 25 km" is what makes maxDistance 25 in the assertion below.
        chooseRow("Within 25 km");
        act.findViewById(R.id.view_edit_age).performClick();
        Dialog ages = ShadowDialog.getLatestDialog();
        ((NumberPicker) ages.findViewById(R.id.minPicker)).setValue(25);
        ((NumberPicker) ages.findViewById(R.id.maxPicker)).setValue(40);
        ages.findViewById(R.id.btn_set).performClick();
        act.findViewById(R.id.view_transgender).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_trans_gender_yes).performClick();
        act.findViewById(R.id.view_edit_languages).performClick();
        // The true side of the two-choice dialog is what sets seekingSpokenLanguage.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_two_booleans_true).performClick();
        // DatePicker months count from 0, so month 4 is May, and the backend stores "1990-05-20".
        pickBirthday(act, 1990, 4, 20);
        ((EditText) act.findViewById(R.id.et_custom_interest_edit)).setText("Chess");
        // The typed text only joins the interests once ib_add is pressed, giving "[Chess]".
        act.findViewById(R.id.ib_add).performClick();
        act.findViewById(R.id.btn_save).performClick();

        // The save request runs off the main thread, and the editor finishes only when the answer
        // comes, so the test waits instead of asserting at once.
        waitFor("the editor to close", act::isFinishing);
        assertEquals(act.getString(R.string.update_profile_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(25, me.ageMin);
        assertEquals(40, me.ageMax);
        assertEquals(25, me.maxDistance);
        assertEquals(1, me.specific("transgenderId"));
        assertTrue(me.seekingSpokenLanguage);
        assertEquals("1990-05-20", me.dateOfBirth);
        assertEquals("[Chess]", me.interests.toString());
        assertEquals(4, me.specific("maritalStatusTypeId"));
        // Reads a static flag on MatchesStore that is true once the save has finished.
        assertTrue(MatchesStore.SHOULD_UPDATE_MATCHES);
    }

    @Test
    public void rejectedChangesShowTheServersReason() {
        Member me = TestSupport.newMember("err", 1, 2, 30);
        LocalDate born = LocalDate.parse(me.dateOfBirth);
        UpdateProfileActivity editor = open(TestSupport.login(me)).get();

        // A 2015 birth date makes the member too young, and the save is answered with the underage
        // message.
        pickBirthday(editor, 2015, 0, 1);
        editor.findViewById(R.id.btn_save).performClick();
        // alert() dismisses each alert it reads, so the next call waits for a new one and never
        // reads this one again.
        assertEquals(editor.getString(R.string.profile_valid_dob_underage), alert());
        // Sets the backend's record directly; after it, the change to 1991 is answered with the
        // forbidden-age-change message.
        me.dobChanges = 1;
        pickBirthday(editor, 1991, 0, 1);
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(editor.getString(R.string.profile_valid_agechange_forbidden), alert());
        // Puts the original birth date back, converting LocalDate's 1-based month to the picker's
        // 0-based month, so only the age range is left to fail.
        pickBirthday(editor, born.getYear(), born.getMonthValue() - 1, born.getDayOfMonth());
        editor.findViewById(R.id.view_edit_age).performClick();
        Dialog ages = ShadowDialog.getLatestDialog();
        ((NumberPicker) ages.findViewById(R.id.minPicker)).setValue(50);
        ((NumberPicker) ages.findViewById(R.id.maxPicker)).setValue(30);
        ages.findViewById(R.id.btn_set).performClick();
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(editor.getString(R.string.updateseeking_valid_agerange_invalid), alert());

        // None of the three rejected saves reached the record: it keeps its birth date and an
        // ageMin of 18, and the editor stays open.
        assertEquals(born.toString(), me.dateOfBirth);
        assertEquals(18, me.ageMin);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void leavingAsksToSaveOnlyWhatChanged() {
        Member me = TestSupport.newMember("bak", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        UpdateProfileActivity unchanged = open(matches).get();
        // With nothing changed, back finishes the editor at once, with no dialog.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        UpdateProfileActivity editor = open(matches).get();
        editor.findViewById(R.id.view_relationship_status).performClick();
        chooseRow("Single");
        editor.onBackPressed();
        // A changed field turns back into this save prompt; its positive button saves before the
        // editor closes.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.update_profile_save_changes), text(warning.getWindow().getDecorView(), android.R.id.message));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the editor to close", editor::isFinishing);
        // "Single" is stored as maritalStatusTypeId 2.
        assertEquals(2, me.specific("maritalStatusTypeId"));
    }

    @Test
    public void descriptionIsSavedAndShownInTheEditor() {
        Member me = TestSupport.newMember("des", 1, 2, 30);
        ActivityController<UpdateProfileActivity> editor = open(TestSupport.login(me));
        View row = editor.get().findViewById(R.id.view_description);
        row.performClick();
        // Robolectric records the started activity but does not run it, so the test builds
        // UpdateDescriptionActivity itself from the recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(editor.get()).getNextStartedActivityForResult();
        UpdateDescriptionActivity description = Robolectric.buildActivity(UpdateDescriptionActivity.class, request.intent).setup().get();
        ((EditText) description.findViewById(R.id.tv_description)).setText("I like long walks");
        description.findViewById(R.id.btn_save).performClick();

        waitFor("the description to close", description::isFinishing);
        assertEquals("I like long walks", me.aboutMeText);
        // The result is passed back to the editor by hand, as the platform would do when the
        // description screen closed.
        shadowOf(editor.get()).receiveResult(request.intent, shadowOf(description).getResultCode(), shadowOf(description).getResultIntent());
        // The row only shows the new text after the editor has been paused and resumed, and even
        // then the test waits for it.
        editor.pause().resume();
        waitFor("the new text", () -> "I like long walks".equals(text(row, R.id.tv_edit_content)));
    }

    @Test
    public void locationIsSearchedAndSaved() {
        Member me = TestSupport.newMember("loc", 1, 2, 30);
        UpdateProfileActivity editor = open(TestSupport.login(me)).get();
        View row = editor.findViewById(R.id.view_location);
        row.performClick();
        // Runs the queued main-looper work so the location screen and its country spinner exist
        // before selectCountry looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        selectCountry(editor, "United Kingdom");
        waitFor("the postcode search", () -> editor.findViewById(R.id.layout_postcode).getVisibility() == View.VISIBLE);
        EditText postcode = (EditText) editor.findViewById(R.id.et_postcode);
        // Marks the postcode field as the activity's focused view before text is typed into it.
        shadowOf(editor).setCurrentFocus(postcode);
        postcode.setText("Lon");
        editor.findViewById(R.id.btn_find_postcode).performClick();
        // The places list arrives in a dialog once the search answers, so the test waits for a
        // dialog that holds listlocation.
        waitFor("the places", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listlocation) != null);
        ListView places = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listlocation);
        // Position 0 picks the first place the search returned.
        places.performItemClick(null, 0, 0);
        editor.findViewById(R.id.btnDone).performClick();

        waitFor("the location to be saved", () -> Integer.valueOf(3001).equals(me.placeId));
        // The row shows the saved place as city, region and country.
        waitFor("the editor", () -> text(row, R.id.tv_edit_content).equals("London, England, United Kingdom"));
    }

    @Test
    public void regionCountryOffersItsRegionsAndAnEmptySearchSaysSo() {
        Member me = TestSupport.newMember("reg", 1, 2, 30);
        UpdateProfileActivity editor = open(TestSupport.login(me)).get();
        editor.findViewById(R.id.view_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        selectCountry(editor, "United States");
        waitFor("the zip search", () -> editor.findViewById(R.id.layout_postcode).getVisibility() == View.VISIBLE);
        EditText zip = (EditText) editor.findViewById(R.id.et_postcode);
        shadowOf(editor).setCurrentFocus(zip);
        zip.setText("Nowhere");
        editor.findViewById(R.id.btn_find_postcode).performClick();
        // A search that finds nothing opens the country alert instead of a places list.
        waitFor("the not-found alert", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_country) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // After cancelling that alert no place is chosen, so Done stays disabled.
        assertFalse(editor.findViewById(R.id.btnDone).isEnabled());

        selectCountry(editor, "Australia");
        waitFor("the regions", () -> editor.findViewById(R.id.layout_region_section).getVisibility() == View.VISIBLE);
        // Picks spinner position 1 through JoinTest's helper; that choice is stored as regionId
        // 102.
        JoinTest.pick(editor, R.id.spinner_region, 1);
        editor.findViewById(R.id.btnDone).performClick();
        waitFor("the region to be saved", () -> Integer.valueOf(102).equals(me.regionId));
        // Saving a region leaves placeId empty.
        assertEquals(null, me.placeId);
        // The country spinner is gone from the activity once the location screen has closed.
        waitFor("the location screen to close", () -> editor.findViewById(R.id.spinner_country) == null);

        // a region picked, then a country without regions: the country alone is saved
        editor.findViewById(R.id.view_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        selectCountry(editor, "Singapore");
        selectCountry(editor, "Australia");
        waitFor("the regions", () -> editor.findViewById(R.id.layout_region_section).getVisibility() == View.VISIBLE);
        JoinTest.pick(editor, R.id.spinner_region, 2);
        // Switching to Singapore after a region was picked enables Done again.
        selectCountry(editor, "Singapore");
        waitFor("Done", () -> editor.findViewById(R.id.btnDone).isEnabled());
        editor.findViewById(R.id.btnDone).performClick();
        waitFor("the country to be saved", () -> me.countryId == 194);
        // Saving the country alone also clears the region picked before it.
        assertEquals(null, me.regionId);
        waitFor("the location screen to close", () -> editor.findViewById(R.id.spinner_country) == null);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void croppedPrimaryPhotoIsUploadedAndShown() throws Exception {
        Member me = TestSupport.newMember("pho", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        // Set before the editor opens, so the crop screen finds OpenGL ES 2 reported.
        allowOpenGl(matches);
        ActivityController<UpdateProfileActivity> editor = open(matches);
        editor.get().findViewById(R.id.iv_profile_photo).performClick();
        // A 600 by 900 picture passes the size check that rejects 300 by 450 in the gallery test
        // below.
        pickPicture(editor.get(), 600, 900);
        // The crop screen is started as a plain activity, so it is built from the intent the
        // editor started.
        ImageFilterActivity clip = Robolectric.buildActivity(ImageFilterActivity.class, nextStarted(editor.get(), ImageFilterActivity.class)).setup().get();
        waitFor("the picture", () -> ((ImageView) clip.findViewById(R.id.photo)).getDrawable() != null);
        // Done applies the crop, and the toolbar's done item then starts the upload.
        clip.findViewById(R.id.donebtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(clip).clickMenuItem(R.id.icon_done);

        waitFor("the upload", clip::isFinishing);
        // The bytes the backend received decode smaller than 600 by 900 in both sides, so the
        // cropped picture was sent, not the source.
        Bitmap uploaded = BitmapFactory.decodeByteArray(me.primary.data, 0, me.primary.data.length);
        assertTrue(uploaded.getWidth() < 600 && uploaded.getHeight() < 900);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the matches screen makes it reload the drawer header with the new
        // photo.
        host.callActivityOnPause(matches);
        host.callActivityOnResume(matches);
        ImageView drawerPhoto = (ImageView) matches.findViewById(R.id.thumb_imageview);
        waitFor("the drawer photo", () -> drawerPhoto.getDrawable() instanceof BitmapDrawable);
        // The session's member now points at the uploaded photo, whose guid the backend assigned.
        assertTrue(OasisSession.getCurrentSession().getCurrentMember().getImageUrl().contains(me.primary.guid));
        editor.pause().resume();
        NetworkImageView photo = (NetworkImageView) editor.get().findViewById(R.id.iv_profile_photo);
        waitFor("the new photo", () -> photo.getImageURL() != null && photo.getImageURL().contains(me.primary.guid));

        // Clicking the shown photo opens the photo dialog again, now with a delete action,
        // confirmed by the alert's positive button.
        photo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the record and the editor's image URL must be cleared before the test ends.
        waitFor("the photo to be deleted", () -> me.primary == null && photo.getImageURL() == null);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void galleryPhotoIsUploadedWithLabelAndPrivacy() throws Exception {
        Member me = TestSupport.newMember("gal", 1, 2, 30);
        UpdateProfileActivity editor = open(TestSupport.login(me)).get();
        RecyclerView galleries = (RecyclerView) editor.findViewById(R.id.rv_galleries);
        // The last child of the gallery list holds the add button.
        View add = galleries.getChildAt(galleries.getChildCount() - 1).findViewById(R.id.profile_imagebutton);
        add.performClick();
        // 300 by 450 is too small for a gallery photo and is answered with an alert, and nothing
        // is uploaded.
        pickPicture(editor, 300, 450);
        assertEquals(editor.getString(R.string.upload_photo_toosmall), alert());
        add.performClick();
        pickPicture(editor, 400, 600);
        waitFor("the picture", () -> editor.findViewById(R.id.editdesc) != null
                && ((ImageView) editor.findViewById(R.id.photo)).getDrawable() != null);
        ((EditText) editor.findViewById(R.id.editdesc)).setText("At the beach");
        // One click on privacy marks the photo private, read back as isPrivate.
        editor.findViewById(R.id.privacy).performClick();
        editor.findViewById(R.id.save).performClick();

        waitFor("the upload", () -> !me.gallery.isEmpty());
        assertEquals("At the beach", me.gallery.get(0).label);
        assertTrue(me.gallery.get(0).isPrivate);
        // The gallery adapter reports two items once the editor shows the upload.
        waitFor("the editor to show it", () -> galleries.getAdapter().getItemCount() == 2);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void facebookPictureIsCroppedAndUploaded() throws Exception {
        // Inserts into MediaStore now reach Pictures, which keeps the files in the test's cache
        // directory.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        Member me = TestSupport.newMember("fbp", 1, 2, 30);
        MatchesActivity matches = TestSupport.login(me);
        allowOpenGl(matches);
        UpdateProfileActivity editor = open(matches).get();
        EditProfileFragment profile = (EditProfileFragment) editor.getSupportFragmentManager().findFragmentByTag(EditProfileFragment.FRAGMENT_TAG);
        Bitmap picture = Bitmap.createBitmap(720, 1080, Bitmap.Config.ARGB_8888);
        // from here on as when FacebookHelper hands over the member's Facebook picture
        Field helper = AbstractFacebookImageFragment.class.getDeclaredField("mFacebookHelper");
        helper.setAccessible(true);
        helper.set(profile, new FacebookHelper(editor) {
            @Override
            public void requestForProfilePicture(OasisFacebookProfilePictureCallback callback) {
                callback.onFacebookProfilePictureLoaded(picture);
            }
        });
        // Calls the private method directly; in this run it fetches the picture from the replaced
        // helper and stores it, which is why Pictures holds one item right after.
        Method validated = AbstractFacebookImageFragment.class.getDeclaredMethod("didValidateFacebookToken");
        validated.setAccessible(true);
        validated.invoke(profile);
        assertEquals(1, Pictures.stored.size());
        waitFor("the picture", () -> editor.findViewById(R.id.donebtn) != null
                && ((ImageView) editor.findViewById(R.id.photo)).getDrawable() != null);
        editor.findViewById(R.id.donebtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(editor).clickMenuItem(R.id.icon_done);

        waitFor("the upload", editor::isFinishing);
        assertTrue(me.primary != null);
        // The stored picture has been deleted through the provider by the time the upload
        // finishes.
        assertTrue(Pictures.stored.isEmpty());
    }

    /** Chooses the gallery in the photo dialog and answers the picker with a new picture of that size. */
    static void pickPicture(UpdateProfileActivity editor, int width, int height) throws Exception {
        // Lets the photo dialog fragment, tagged "dialog", attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.fromgallery).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // nanoTime keeps each picture file name apart, so a second pick in one test writes a new
        // file.
        File file = new File(editor.getCacheDir(), "picture" + System.nanoTime() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid fill gives the JPEG real pixels, which the crop screen then shows.
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the gallery request as a picker would: RESULT_OK with the file's URI as data.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void selectCountry(Activity activity, String country) {
        Spinner countries = (Spinner) activity.findViewById(R.id.spinner_country);
        // The spinner has no children until it has been laid out, and the country list may not be
        // there yet.
        waitFor("the countries laid out", () -> countries.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            // Items are compared to the name with equals, so they must be strings; a name that
            // matches nothing leaves the selection unchanged without failing.
            if (countries.getAdapter().getItem(i).equals(country)) countries.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View parent, int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String alert() {
        // Waits for a SimpleAlert that is still showing; dismissing it below stops the next call
        // from returning the same alert.
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() instanceof SimpleAlert && ShadowDialog.getLatestDialog().isShowing());
        SimpleAlert alert = (SimpleAlert) ShadowDialog.getLatestDialog();
        alert.dismiss();
        return alert.getMessage();
    }

    /** Opens the editor from the drawer header of the matches screen, and waits for the profile. */
    static ActivityController<UpdateProfileActivity> open(MatchesActivity matches) {
        // The drawer header's member view starts the editor.
        matches.findViewById(R.id.current_user_info_view).performClick();
        Intent i = nextStarted(matches, UpdateProfileActivity.class);
        ActivityController<UpdateProfileActivity> c = Robolectric.buildActivity(UpdateProfileActivity.class, i).setup();
        // fullSection becomes visible once the profile has loaded.
        waitFor("the profile", () -> c.get().findViewById(R.id.fullSection).getVisibility() == View.VISIBLE);
        return c;
    }

    static void chooseRow(String text) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lst_selections);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The row is matched by equals against the adapter item, so items must be strings;
            // with no match nothing is clicked.
            if (text.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
    }

    static void pickBirthday(UpdateProfileActivity act, int year, int month, int day) {
        act.findViewById(R.id.view_birthday).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.dialog_datepicker)).updateDate(year, month, day);
        picker.findViewById(R.id.btn_set).performClick();
    }

    /** The host reports OpenGL ES 2, so GPUImage starts; what it draws still needs a GPU. */
    static void allowOpenGl(Activity activity) {
        ConfigurationInfo gl = new ConfigurationInfo();
        // GL ES versions pack the major number in the high 16 bits and the minor in the low 16:
        // 0x20000 is 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    /** The device's picture store (MediaStore), as far as storing the Facebook picture uses it. */
    public static class Pictures extends ContentProvider {
        /**
         * Keyed by the URI insert returned; the test reads its size, and delete empties it.
         */
        static final Map<Uri, File> stored = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // nanoTime gives each inserted picture its own id and file name.
            Uri item = ContentUris.withAppendedId(uri, System.nanoTime());
            File file = new File(getContext().getCacheDir(), item.getLastPathSegment() + ".jpg");
            stored.put(item, file);
            // streams registered with the host's resolver, as the JVM here can't close a provider's descriptors
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // Each supplier opens a new stream on the file every time the resolver asks.
            resolver.registerOutputStreamSupplier(item, () -> stream(() -> new FileOutputStream(file)));
            resolver.registerInputStreamSupplier(item, () -> stream(() -> new FileInputStream(file)));
            return item;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // MODE_CREATE is added so that opening for writing creates the file if it does not
            // exist yet.
            return ParcelFileDescriptor.open(stored.get(uri), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        /**
         * Turns the checked exception from opening a file into an AssertionError, so a failed open
         * fails the test.
         */
        static <T> T stream(Callable<T> open) {
            try {
                return open.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Returns 1 only for a URI that was stored, 0 for any other.
            return stored.remove(uri) == null ? 0 : 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one updated row for a stored URI and changes nothing.
            return stored.containsKey(uri) ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No query is answered; callers get null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every item is reported as a JPEG, matching the files insert names.
            return "image/jpeg";
        }
    }
}
