/*
 * Header panel that fills its notification labels and avatar when a user profile arrives through
 * the OnUserProfileListener callback. Nothing changes unless the result is RESULT_OK, so on
 * failure the labels keep their inflated text.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.UserProfile;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;

public class DashboardTopView extends FrameLayout implements NPConnection.OnUserProfileListener {

	IndicatorAdapter mIndicatorAdapter = null;
	
	public DashboardTopView(Context context, IndicatorAdapter indicatorAdapter) {
		super(context);
		this.mIndicatorAdapter = indicatorAdapter;
		
		initialize();
	}

	private void initialize() {
        setupLayout();
	}

	private void setupLayout() {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.nbpf_dashboard_top_view, null);
		this.addView(view);
	}
	
	@Override
	public void onReceiveUserProfile(NPConnection.ConnectionResult result,
			UserProfile userProfile) {
		if (result.resultCode == NPConst.RESULT_OK) {
			Context context = getContext();
			// The notification texts use fixed format arguments rather than profile fields; only
			// the avatar comes from the profile.
			String notification = context.getString(R.string.nbpf_str_request_friend, "he");
			String notification_num = context.getString(R.string.nbpf_str_notification_num, 1, 4);
			
			TextView label = (TextView)this.findViewById(R.id.nbpf_lbl_notification);
			label.setText(notification);
			
			TextView numLabel = (TextView)this.findViewById(R.id.nbpf_lbl_notification_num);
			numLabel.setText(notification_num);
			
			DLImageView imageView = (DLImageView)this.findViewById(R.id.nbpf_img_avatar);
			// Starts downloading the avatar from the profile's photos value into the layout's
			// DLImageView.
			imageView.startDownload(userProfile.photos, true);
		}
	}
}
