/*
 * Walks one member through two photo galleries. In the other member's gallery a photo takes one
 * like, and a second like on it only brings up the already-liked dialog. In the member's own
 * gallery a photo is made private, deleted and relabelled. Photos are added to the test backend
 * first, and checks read both the backend's Member objects and the activity's views. Each
 * GalleryPhotosActivity is built from the intent the previous screen started, taken with
 * nextStarted.
 */
package com.lannorio.android.profile;

import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.TestSupport;
import com.lannorio.android.singleprofile.GalleryPhotosActivity;
import com.lannorio.android.singleprofile.SingleProfileActivity;
import com.lannorio.android.utilities.NavigationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Member;

import static com.lannorio.android.TestSupport.nextStarted;
import static com.lannorio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void othersPhotosTakeLikesAndOwnPhotosAreMadePrivateDeletedAndLabelled() {
        Member me = TestSupport.newMember("gme", 2, 1, 30);
        Member her = TestSupport.newMember("gher", 1, 2, 28);
        TestSupport.backend().addGalleryPhoto(her, "beach", false);
        TestSupport.backend().addGalleryPhoto(her, "only for contacts", true);
        // These two are the whole own gallery, so its counter starts at 1/2; first has an empty
        // label and second has the label old.
        Member.Photo first = TestSupport.backend().addGalleryPhoto(me, "", false);
        Member.Photo second = TestSupport.backend().addGalleryPhoto(me, "old", false);
        SingleProfileActivity profile = SingleProfileTest.openProfile(TestSupport.login(me), her);

        // her gallery: the primary and the public photo, not the private one
        profile.findViewById(R.id.iv_gallery_indicator).performClick();
        GalleryPhotosActivity hers = Robolectric.buildActivity(GalleryPhotosActivity.class,
                nextStarted(profile, GalleryPhotosActivity.class)).setup().get();
        assertEquals("1/2", text(hers, R.id.gallery_photo_index));
        hers.findViewById(R.id.gallery_like_button).performClick();
        // The first page is her primary photo, so the like lands there and the counter text
        // becomes the one-like string.
        waitFor("the photo like", () -> her.primary.likedBy.contains(me.id)
                && hers.getString(R.string.like_photo_has1).equals(text(hers, R.id.gallery_photo_likes_count_text_view)));
        hers.findViewById(R.id.gallery_like_button).performClick();     // a second like of the same photo
        String already = hers.getString(R.string.like_photo_already);
        // Searches every shown dialog for a message view holding the already-liked text; the
        // instanceof check skips dialogs without a TextView message.
        waitFor("the answer", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.R.id.message) instanceof TextView
                && already.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
        assertEquals(1, her.primary.likedBy.size());
        // Skip moves to page 2 of 2, the public photo captioned beach.
        hers.findViewById(R.id.skip).performClick();
        assertEquals("2/2", text(hers, R.id.gallery_photo_index));
        assertEquals("beach", text(hers, R.id.gallery_photo_caption));

        // own gallery: private, delete, then a label
        NavigationHelper.openGalleryViewPagerActivity(profile, String.valueOf(me.id), 0);
        GalleryPhotosActivity mine = Robolectric.buildActivity(GalleryPhotosActivity.class,
                nextStarted(profile, GalleryPhotosActivity.class)).setup().get();
        waitFor("my photos", () -> "1/2".equals(text(mine, R.id.count_picture)));
        // The pager opened at index 0, so first is the photo made private, and the button then
        // offers to make it public.
        mine.findViewById(R.id.privacy).performClick();
        waitFor("the private photo", () -> first.isPrivate
                && mine.getString(R.string.profile_gallery_photo_isprivate_make_public).equals(text(mine, R.id.privacy)));
        mine.findViewById(R.id.delete).performClick();
        // With first gone, second is the only page, which is why its label old shows next.
        waitFor("the deletion", () -> !me.gallery.contains(first) && "1/1".equals(text(mine, R.id.count_picture)));
        assertEquals("old", text(mine, R.id.txt_desc));
        // The label is typed with spaces around it and must be stored trimmed; saving also
        // finishes the activity.
        mine.findViewById(R.id.txt_desc).performClick();
        ((EditText) mine.findViewById(R.id.editdesc)).setText(" at home ");
        mine.findViewById(R.id.save).performClick();
        waitFor("the label", () -> "at home".equals(second.label) && mine.isFinishing());
    }

    /**
     * Works only for views that are TextViews.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
