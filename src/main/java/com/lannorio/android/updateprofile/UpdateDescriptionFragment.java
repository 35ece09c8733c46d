/*
 * Lets the user edit one free-text profile value and submit it on its own. getInstance packs the
 * title, preset text, hint resource and request parameter key into the arguments, and onCreate
 * reads them back before onCreateView builds the editor. Save sends a one-entry map, keyed by that
 * parameter key, to FullProfileService.updateProfile. On success the hosting activity finishes
 * with RESULT_OK and the submitted text under "com.lannorio.DESCRIPTION". On error only the progress
 * indicator is hidden, so the user stays on the screen and can retry.
 */
package com.lannorio.android.updateprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateDescriptionFragment extends BaseFragment {

    private static final String TAG = "UpdateDescriptionFragment";

    /**
     * Resolves to "UpdateDescriptionFragment_fragment".
     */
    public static final String FRAGMENT_TAG = TAG + "_fragment";

    public static final String EXTRA_TITLE = "com.lannorio.UPDATE_DESCRIPTION.title";
    public static final String EXTRA_PRE_SET_CONTENT = "com.lannorio.UPDATE_DESCRIPTION.content";
    public static final String EXTRA_HINT_RES = "com.lannorio.UPDATE_DESCRIPTION.default";
    /**
     * Key of the argument that names the request parameter under which the edited text is sent.
     */
    public static final String EXTRA_PARAM = "com.lannorio.UPDATE_DESCRIPTION.param";


    private EditText     mTxtDescription;
    private Button       mBtnSave;

    private String mTitle;
    private String mContent;
    private int mDefaultRes;
    private String mParam;

    public static UpdateDescriptionFragment getInstance(String title, String preSetContent, int hintRes, String param) {
        UpdateDescriptionFragment aboutMeFragment = new UpdateDescriptionFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_PRE_SET_CONTENT, preSetContent);
        args.putInt(EXTRA_HINT_RES, hintRes);
        args.putString(EXTRA_PARAM, param);
        aboutMeFragment.setArguments(args);
        return aboutMeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are null only when the fragment was built without getInstance; the fields then
        // keep their defaults (null strings, 0 hint).
        if (args != null) {
            mTitle = args.getString(EXTRA_TITLE);
            mContent = args.getString(EXTRA_PRE_SET_CONTENT);
            mDefaultRes = args.getInt(EXTRA_HINT_RES);
            mParam = args.getString(EXTRA_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_update_description, container, false);
        mTxtDescription = (EditText) view.findViewById(R.id.tv_description);
        // The hint resource shows whenever the field is empty.
        mTxtDescription.setHint(mDefaultRes);

        // Null or empty preset content is skipped, so the hint stays visible instead of an empty
        // value.
        if (!TextUtils.isEmpty(mContent)) {
            mTxtDescription.setText(mContent);
        }

        mBtnSave = (Button) view.findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgress();
                // Captured once as final, so the success callback returns exactly the text that
                // was sent, even if the field is edited while the request is pending.
                final String description = mTxtDescription.getText().toString();
                Map<String, Object> param = new HashMap<>();
                // The map always holds exactly one entry; mParam decides which profile field the
                // server updates.
                param.put(mParam, description);
                FullProfileService.getInstance().updateProfile(getActivity(), param, new OasisSuccessResponseCallback<JSONObject>() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {

                        // The response can arrive after the fragment is detached, when
                        // getActivity() no longer gives a usable activity, so nothing is touched
                        // unless the fragment is still added.
                        if (isAdded()) {
                            hideProgress();
                            Intent intent = new Intent();
                            intent.putExtra("com.lannorio.DESCRIPTION", description);
                            // Under standard Android result handling, the screen that started this
                            // activity receives the new text, and finish() closes the editor.
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    }
                }, new OasisErrorResponseCallback() {
                    @Override
                    public void onErrorResponse(OasisErrorResponse error) {
                        // On failure the typed text is left in place; only the progress indicator
                        // is cleared, and only while the fragment is still added.
                        if (isAdded()) {
                            hideProgress();
                        }
                    }

                    @Override
                    public boolean hasMyOwnPopUp() {
                        return false;
                    }
                });


            }
        });

        // The action bar title comes from the arguments through getTitle.
        setActionBarTitle(getTitle());
        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Also hides progress when the view is torn down, so an indicator started by a pending
        // save is not left showing.
        hideProgress();
    }

    @Override
    public String getTitle() {
        return mTitle;
    }
}
