/*
 * Lets the user report another member. It shows whose profile is being reported, offers complaint
 * types from a lookup dictionary and accepts optional free text, then sends the report and goes
 * back once the server confirms. newInstance packs the display name and member id as arguments,
 * and onCreateView reads them. While this screen is attached, the target fragment's options menu
 * is hidden, and onDetach shows it again. The chosen complaint key is kept in index, and the
 * reason label's text serves as the flag for whether a choice has been made.
 */
package com.lannorio.android.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannorio.android.R;
import com.lannorio.android.fragments.base.BaseFragment;
import com.lannorio.android.services.FullProfileService;
import com.lannorio.android.utilities.GenericHelper;
import com.lannorio.android.utilities.LookupHelper;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;
import com.lannorio.android.widgets.SimpleAlert;
import com.lannorio.android.widgets.SingleSelectionList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportFragment extends BaseFragment {

    /**
     * Argument keys shared by newInstance and onCreateView; both sides must use the same strings
     * for the values to round-trip through the Bundle.
     */
    private static final String MEMBERID = "memberId";
    private static final String WHO = "who";

    private String memberId, who;

    private Button confirm;
    private SingleSelectionList dialog;
    private TextView reason, reporting;
    private EditText more;

    /**
     * Numeric key of the chosen complaint type. It stays 0 until a reason is picked, which is why
     * confirm checks the reason label rather than this field.
     */
    private int index;

    public static ReportFragment newInstance(String who, String memberId) {
        Bundle args = new Bundle();
        args.putString(WHO, who);
        args.putString(MEMBERID, memberId);
        ReportFragment fragment = new ReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.profile_action_report);
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// A retained instance is kept across configuration changes, so onCreate does not run again
    	// after a rotation, while onCreateView does.
    	setRetainInstance(true);
    	setHasOptionsMenu(false);
    	
    	if (getTargetFragment() != null)
    		getTargetFragment().setMenuVisibility(false);
	}
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	
		if (getTargetFragment() != null)
			getTargetFragment().setMenuVisibility(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_report, null);

        // A retained instance skips onCreate after a rotation, so hide the caller's menu again.
        if (getTargetFragment() != null)
            getTargetFragment().setMenuVisibility(false);

        confirm = (Button) v.findViewById(R.id.confirm);
        reason = (TextView) v.findViewById(R.id.reason);
        more = (EditText) v.findViewById(R.id.moreinfo);
        reporting = (TextView) v.findViewById(R.id.who);

        who = getArguments().getString(WHO);
        memberId = getArguments().getString(MEMBERID);

        reporting.setText(getString(R.string.report_reporting) + " " + who);

        // Ordered key-to-label dictionary of complaint types. The labels fill the list, and
        // mapping a position back to a key relies on keySet and values iterating in the same
        // order.
        final Map<String, String> map = LookupHelper.getInstance().getOrderedDictionaryWithSingleValueOnly("MemberComplaintType");

        String[] reasons = new String[map.size()];
        map.values().toArray(reasons);

        dialog = new SingleSelectionList(getActivity(), getString(R.string.report_reason), reasons, new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		dialog.dismiss();
        		
        		// Walks keySet up to the clicked position to recover the key. With keys 3 and 7
        		// and position 1, i reaches 1 on key 7, so the label for 7 is shown and index
        		// becomes 7. Keys must parse as integers, or parseInt throws.
        		int i = 0;
				for (String key : map.keySet()) {
					if (i == position) {
						reason.setText(map.get(key));
						index = Integer.parseInt(key);
						break;
					}
					i++;
				}
            }
        });
        
        reason.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		dialog.show();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// An empty reason label means nothing has been picked yet, so the list is shown
        		// again instead of sending.
        		if (reason.getText().toString().length() == 0) {
        			dialog.show();
        		} else {
        			Map<String, String> info = new HashMap<String, String>();
        			info.put("complaintTypeId", Integer.toString(index));

        			String comments = more.getText().toString();
        			// Blank or whitespace-only comments are left out of the request rather than
        			// sent empty.
        			if (comments.trim().length() > 0) {
        				info.put("furtherInfo", comments.trim());
        			}

            		FullProfileService.getInstance().report(getActivity(), memberId, info,
            				new OasisSuccessResponseCallback<JSONObject>() {
        				@Override
        				public void onSuccessResponse(JSONObject response) {
        					// The reply can arrive after the fragment has left its activity, when
        					// getActivity returns null, so the alert is skipped.
        					if (!isAdded()) return;
        					
        					final SimpleAlert alert = new SimpleAlert(getActivity(), false);
        					alert.setTitle(R.string.report_processed);
        					alert.setMessage(GenericHelper.replaceSiteName(getString(R.string.report_thanks)));
        					alert.setButtonText(R.string.ok_button);
        					// Dismissing the thank-you alert closes this screen by going back,
        					// which detaches the fragment and restores the caller's menu in
        					// onDetach.
        					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
        						@Override
        						public void onDismiss(DialogInterface dialog) {
        							alert.dismiss();
									getActivity().onBackPressed();
        						}
        					});
        					alert.show();
        				}
        			}, null);
        		}
            }
        });

        return v;
    }
}
