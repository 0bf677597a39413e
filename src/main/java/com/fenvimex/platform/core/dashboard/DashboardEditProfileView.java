/*
 * Shows a profile edit form with name and about-me text fields, a gender spinner and an avatar
 * image. onReceiveUserProfile is the NPConnection.OnUserProfileListener callback; it fills the
 * form from a fetched profile or shows a network error dialog. The update button reads the form
 * back into a new UserProfile and sends it through the platform connection. The shared indicator
 * runs until the reply arrives.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.UserProfile;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.dialog.NPDialog;

/**
 * プロフィール更新のダッシュボードのレイアウトを管理します。
 */
public class DashboardEditProfileView extends FrameLayout
								implements NPConnection.OnUserProfileListener {

	//--------------------------------------------------------------
	// Variables
	//--------------------------------------------------------------
	/** インジケータアダプタ */
	private IndicatorAdapter mIndicatorAdapter = null;

	//--------------------------------------------------------------
	// パブリックインターフェース
	//--------------------------------------------------------------
	/**
	 * DashboardEditProfileViewを構築します。
	 * @param context コンテキスト
	 * @param indicatorAdapter インジケータアダプタ
	 */
	public DashboardEditProfileView(Context context,  IndicatorAdapter indicatorAdapter) {
		super(context);

		mIndicatorAdapter = indicatorAdapter;
		// Has to follow the superclass constructor, and setupLayout inside it has to run before
		// the button lookup, because the update button exists only once the layout is inflated and
		// added.
		this.initialize();
	}

	/**
	 * 初期化
	 */
	private void initialize() {
		this.setupLayout();
		Button btn = (Button)this.findViewById(R.id.nbpf_btn_update);
		btn.setOnClickListener(mOnClickListener);
	}

	/**
	 * レイアウトセットアップ
	 */
	private void setupLayout() {
		LayoutInflater inflater = (LayoutInflater)this.getContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(
				R.layout.nbpf_dashboard_edit_profile, null);

		// プロフィール編集画面を追加
		this.addView(view);
	}

	/**
	 * プロフィール更新
	 */
	private void updateProfile() {
		// A fresh UserProfile is filled with just the display name, about text and gender taken
		// from the form.
		UserProfile profile = new UserProfile();

		// 各種データ取得
        EditText editText = (EditText) findViewById(R.id.nbpf_edt_player_name);
		profile.displayName = editText.getText().toString();
		editText = (EditText)findViewById(R.id.nbpf_edt_player_about);
		profile.aboutMe = editText.getText().toString();
		Spinner spinner = (Spinner)findViewById(R.id.nbpf_spn_player_gender);
		// Gender is sent as the spinner's selected item ID in decimal, e.g. ID 1 becomes "1";
		// onReceiveUserProfile parses it back and uses it as the selection position.
		profile.gender = Long.valueOf( spinner.getSelectedItemId() ).toString();

		// 送信中
		mIndicatorAdapter.startIndicator();
		// 内部クラス用に固定
		final Context context = this.getContext();


		FenvimexPlatform.getConnection().updateUserProfile(profile,
				new NPConnection.OnSendRequestListener() {
					// The indicator is stopped whatever the result; only RESULT_OK leads to a
					// dialog, and any other result ends here without a message.
					@Override
					public void onRequestCompleted(NPConnection.ConnectionResult result) {
						// 通信中止
						mIndicatorAdapter.stopIndicator();
						if(result.resultCode == NPConst.RESULT_OK){
							// アラートダイアログ
							String msg = context.getString(R.string.nbpf_str_update_success);
							NPDialog.showAlertDialog(context, null, msg, null);
						}
					}
				});
	}

	/** UserProfileの受取リスナー */
	@Override
	public void onReceiveUserProfile(NPConnection.ConnectionResult result, UserProfile userProfile) {

		if (result.resultCode == NPConst.RESULT_OK) {

			/*---- エラーでない場合 ----*/
			EditText editText;
			// プレイヤーの表示名
			editText = (EditText)(this.findViewById(R.id.nbpf_edt_player_name));
			editText.setText(userProfile.displayName);
			// 自分について
			editText = (EditText)this.findViewById(R.id.nbpf_edt_player_about);
			editText.setText(userProfile.aboutMe);
			// 性別
			Spinner spinner = (Spinner)this.findViewById(R.id.nbpf_spn_player_gender);
			// A gender value that is not an integer, null included, throws NumberFormatException;
			// it is ignored, so the spinner keeps its current selection and the avatar below still
			// loads.
			try {
				spinner.setSelection(Integer.parseInt(userProfile.gender));
			} catch (NumberFormatException e) {
				// データが異常なのでスルー
			}
			// サムネイル
			DLImageView tmpView = (DLImageView)this.findViewById(R.id.nbpf_img_avatar);
			tmpView.startDownload(userProfile.photos, true);
		} else {
			/*---- エラーのとき ----*/
			Context context = getContext();

			/*---- エラーダイアログを表示する ----*/
			String title = context.getString(R.string.nbpf_str_error_title);
			// Both codes are joined as resultCode-statusCode for the message, e.g. result 2 with
			// status 404 gives "2-404".
			String message = context.getString(R.string.nbpf_str_error_network,
					String.valueOf(result.resultCode) + "-" + String.valueOf(result.statusCode));
			NPDialog.showAlertDialog(
					context, title, message, null);
		}
	}
	//--------------------------------------------------------------
	// Listener
	//--------------------------------------------------------------
	/** ボタンリスナー */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Only the update button is given this listener, in initialize; the ID check keeps any
			// other view from starting a send.
			if (id == R.id.nbpf_btn_update) {
				// プロフィール更新
				updateProfile();

			}
		}
	};
}
