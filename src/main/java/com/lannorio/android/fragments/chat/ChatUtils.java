/*
 * Holds static chat helpers that share no state of their own. They build signed, screen-sized
 * photo URLs, map server error JSON to string resource ids and shrink bitmaps in place. They also
 * turn an XMPP presence into a status dot drawable or a numeric status rank, and unescape XML
 * entities in message text. Each URL build reads the current token from ChatSignatureManager, so
 * the token may differ between calls.
 */
package com.lannorio.android.fragments.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.utilities.CrashlyticsUtils;
import com.lannorio.android.utilities.ImageHelper;
import com.lannorio.android.utilities.ScreenUtils;
import com.lannorio.android.xmppcomponents.ChatItem;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatUtils {
    /**
     * These characters are left as they are by Uri.encode; everything else is percent-encoded. For
     * example, "a b/c.jpg" becomes "a%20b/c.jpg", so path separators survive while spaces are
     * escaped.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%[]";

    /**
     * The item's message field is used as the image path.
     */
    public static String generateImageUrl(ChatItem chatItem, float resizeRatio) {
        return generateImageUrl(chatItem.message, resizeRatio);
    }

    public static String generateImageUrl(String chatItemUrl, final float resizeRatio) {
        String imgUrl = Uri.encode(chatItemUrl, ALLOWED_URI_CHARS);
        // The URL is the CloudFront base, then the encoded path, then "?" and the signature token;
        // the token is fetched on every call.
        imgUrl = ChatSignatureManager.CLOUD_FRONT_URL + imgUrl + "?" + ChatSignatureManager.getSignature().getToken();
        // resizeRatio is passed through unchanged: the grid passes 1/columns and the full-screen
        // pager passes 0.
        imgUrl = ImageHelper.getImageUrlByScreenSize(imgUrl, resizeRatio);
        return imgUrl;
    }

    /**
     * Known "code" values map to specific messages. An unknown code, a missing key or a
     * JSONException falls back to service_error; the first two are also logged to Crashlytics.
     * error must be non-null.
     */
    public static int parseErrorMessage(JSONObject error) {
        if(error.has("code")) {
            try {
                if (error.getString("code").equals(ChatErrorTypes.IMAGE_TOO_BIG)) {
                    return R.string.chat_photo_big;
                } else if(error.getString("code").equals(ChatErrorTypes.CHAT_PHOTO_EMPTY)) {
                    return R.string.chat_photo_empty;
                } else if(error.getString("code").equals(ChatErrorTypes.INVALID_FORMAT)) {
                    return R.string.chat_photo_type;
                } else if (error.getString("code").equals(ChatErrorTypes.INVALID_USERNAME)) {
                    return R.string.login_invalid_username;
                } else {
                    // Only the unrecognised code string is logged here; the JSON object without a
                    // code is logged whole further down.
                    CrashlyticsUtils.crashLog("chat_photo_error_code", error.getString("code"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            CrashlyticsUtils.crashLog("chat_photo_error_code", error);
        }

        return R.string.service_error;
    }

    /**
     * The width budget is the screen width minus a chat_item_margin on each side. Only images
     * wider than that are changed, and only on API 19 or later. Example: a 1080 px screen with 40
     * px margins gives maxWidth 1000, so a 2000x1500 bitmap becomes 1000x750. The bitmap is
     * changed in place, so it must be mutable.
     */
    public static void scaleChatImages(Bitmap bitmap) {
        // Scale bitmaps to fit display, keeping aspect ratio
        int maxWidth = ScreenUtils.getScreenWidth() - 2 * OasisApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.chat_item_margin);
        // Bitmap.reconfigure exists only from API 19, hence the version check.
        if (Build.VERSION.SDK_INT >= 19 && bitmap.getWidth() > maxWidth) {
            // The ratio is computed in double and then truncated. For example, a 2000 x 1001
            // bitmap with maxWidth 1000 gives 500.5, which becomes 500.
            int height = (int) (((double) bitmap.getHeight() / bitmap.getWidth()) * ((double) maxWidth));
            // The scaled copy must be taken before reconfigure changes the source's dimensions.
            // eraseColor then clears the leftover pixels before the copy is drawn back at the
            // origin.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
            bitmap.reconfigure(maxWidth, height, bitmap.getConfig());
            bitmap.eraseColor(Color.TRANSPARENT);
            new Canvas(bitmap).drawBitmap(scaled, 0, 0, null);
        }
    }

    /**
     * A null, unavailable or error presence gives gray. Mode available or no mode gives green,
     * away or xa gives orange, and dnd gives red. Any other mode, such as chat, falls through to
     * gray.
     */
    public static int getStatusDrawableIDByPresence(Presence presence) {
        if (presence == null || presence.getType() == Presence.Type.unavailable || presence.getType() == Presence.Type.error) {
            return R.drawable.dot_gray;
        }
        else {
            Presence.Mode presenceMode = presence.getMode();
            if(presenceMode == Presence.Mode.available || presenceMode == null) {
                return R.drawable.dot_green;
            } else if (presenceMode == Presence.Mode.away || presenceMode == Presence.Mode.xa) {
                return R.drawable.dot_orange;
            } else {
                if (presenceMode == Presence.Mode.dnd) {
                    return R.drawable.dot_red;
                }
                return R.drawable.dot_gray;
            }
        }
    }

    /**
     * Uses the same branches as getStatusDrawableIDByPresence but returns Mode constants. A chat
     * mode therefore ranks as offline.
     */
    public static int getStatusModeByPresence(Presence presence) {

        int status =  Mode.offline;

        if (presence == null || presence.getType() == Presence.Type.unavailable || presence.getType() == Presence.Type.error) {
            status =  Mode.offline;
        }
        else {
            Presence.Mode presenceMode = presence.getMode();
            if(presenceMode == Presence.Mode.available || presenceMode == null) {
                status =  Mode.online;
            } else if (presenceMode == Presence.Mode.away || presenceMode == Presence.Mode.xa) {
                status =  Mode.away;
            } else if (presenceMode == Presence.Mode.dnd) {
                status =  Mode.dnd;
            } else {
                status =  Mode.offline;
            }
        }

        return status;
    }

    /**
     * The values are ordered so that a larger number means more reachable: online 1000 > away 100
     * > dnd 50 > offline 10.
     */
    public interface Mode {
        int online = 1000;
        int away = 100;
        int dnd = 50;
        int offline = 10;
    }

    /**
     * The error's "code" string is compared against these values with equals.
     */
    private interface ChatErrorTypes {
        String IMAGE_TOO_BIG = "too_big";
        String INVALID_FORMAT = "invalid_format";
        String CHAT_PHOTO_EMPTY = "chat_photo_empty";
        String INVALID_USERNAME = "invalid_username";
    }

    /**
     * A null message becomes "". Only these five named entities are replaced, so numeric
     * references such as &#39; stay as they are.
     */
    public static String decodeMessage(String message) {

        if(message == null) {
            message = "";
        }

        // manually decode the message
        message = message.replace("&amp;", "&");
        message = message.replace("&lt;", "<");
        message = message.replace("&gt;", ">");
        message = message.replace("&apos;", "'");
        message = message.replace("&quot;", "\"");

        return message;
    }


}
