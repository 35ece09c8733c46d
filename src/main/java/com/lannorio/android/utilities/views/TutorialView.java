/*
 * Shows a one-time tutorial overlay with a help image fetched over the network for the current
 * language; its OK button hides it. A preference flag records that the overlay was shown. show
 * returns early once the flag is set, and isTutorialShown reads the same flag.
 */
package com.lannorio.android.utilities.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.lannorio.android.OasisApplication;
import com.lannorio.android.R;
import com.lannorio.android.utilities.SettingsHelper;
import com.lannorio.android.webservice.VolleyClient;

public class TutorialView extends RelativeLayout {
    private static final String TAG = "TutorialView";

    private Button mBtnOK;
    private NetworkImageView mImgTutorial;

    public TutorialView(Context context) {
        super(context);
        init();
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_tutorial, this, true);
        mBtnOK = (Button) view.findViewById(R.id.btn_tutorial_ok);
        mImgTutorial = (NetworkImageView) view.findViewById(R.id.iv_tutorial);
    }

    public void show() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OasisApplication.ApplicationContext);
        // The flag defaults to false, so the overlay appears only on the first call.
        if (settings.getBoolean("TUTORIAL_PROFILE_ACTION_SHOWED_KEY", false)) {
            return;
        }

        setVisibility(VISIBLE);

        final String remoteImgUrl = "http://c1.cdn.example/androidapp/help_swipe_[language-code].png";
        // The placeholder in the address is replaced with the app's language code, so each
        // language loads its own image through the shared Volley image loader.
        String url = remoteImgUrl.replace("[language-code]", SettingsHelper.getLanguageCode());
        mImgTutorial.setImageUrl(url, VolleyClient.getInstance().getImageLoader());

        mBtnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });

        // The flag is stored as soon as the overlay is shown, not when OK is tapped, so leaving
        // the screen without tapping still counts as shown. apply writes it in the background.
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("TUTORIAL_PROFILE_ACTION_SHOWED_KEY", true);
        editor.apply();
    }

    public static boolean isTutorialShown() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(OasisApplication.ApplicationContext);
        return settings.getBoolean("TUTORIAL_PROFILE_ACTION_SHOWED_KEY", false);
    }
}
