/*
 * Builds the common frame for one dashboard content page. A subclass hands its body view, title
 * and icon to addContentView, which inflates the shared content layout around it and can wrap it
 * in a ScrollView. It also wires a help button that shows the subclass's getHelpTitle and
 * getHelpMessage in a dialog. The owning DashboardActivity is held weakly. loadContent reports
 * completion through OnLoadContentListener, and the base version reports success at once.
 * startScrollAnimation drives the ScrollView that addContentView creates, so it needs
 * addContentView to have run with isScrollable true.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvimex.platform.R;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.animation.ScrollAnimation;
import com.fenvimex.platform.core.dialog.NPDialog;

import java.lang.ref.WeakReference;

/**
 * 各コンテンツのレイアウトを行います。
 *
 */
public class DashboardContentView extends FrameLayout {
	//--------------------------------------------------------------
	// メンバ変数
	//--------------------------------------------------------------
	/** コンテンツID */
	protected int mContentId = 0;
	/** コンテンツのタイトルがスクロール可能かどうか
	 * true: タイトルと本文がスクロールする。
	 * false: 本文のみスクロールする。
	 * */
	private static boolean TITLE_IS_SCROLL = true;
	/** スクロールオブジェクト */
	protected ScrollView mScrollView = null;
	/** ダッシュボード */
	protected WeakReference<DashboardActivity> mRefDashboard = null;
	/** インジケータ */
	protected IndicatorAdapter mIndicatorAdapter = null;

	//--------------------------------------------------------------
	// パブリックインターフェース
	//--------------------------------------------------------------
	/**
	 * DashboardContentViewを構築します。
	 * @param activity ダッシュボード
	 * @param contentId コンテンツID
	 * @param indicatorAdapter インジケータ
	 */
	public DashboardContentView(DashboardActivity activity, int contentId,
			IndicatorAdapter indicatorAdapter) {
		super(activity);

		mContentId = contentId;
		// Held through a WeakReference so this view does not keep the activity reachable; get()
		// returns null once the activity has been collected, so callers must allow for that.
		mRefDashboard = new WeakReference<DashboardActivity>(activity);
		mIndicatorAdapter = indicatorAdapter;
	}

	/**
	 * ヘルプのタイトルを表示します。
	 * @return ヘルプのタイトル
	 */
	protected String getHelpTitle() {
		// Empty by default; subclasses override this and getHelpMessage to supply the text of the
		// dialog that the help button opens.
		return "";
	}
	/**
	 * ヘルプの説明文を表示します。
	 * @return ヘルプの説明文
	 */
	protected String getHelpMessage() {
		return "";
	}

	/**
	 * コンテンツID取得します。
	 * @return コンテンツID
	 */
	public int getContentId() {
		return mContentId;
	}
	/**
	 * コンテンツビューを追加します。
	 * <pre>
	 * 処理内容:
	 *  自分にnbpf_dashboard_content.xmlをaddします。
	 *  タイトルとアイコンをセットします。
	 *  本文のレイアウトをセットします。
	 *  スクロールが可能な場合、自分のaddViewはScrollVieをaddします。
	 * </pre>
	 * @param contentView コンテンツのビュー
	 * @param titleId タイトルID
	 * @param iconId アイコンID
	 * @param isScrollable スクロール可能かどうか
	 * @param isNeedHelpButton ヘルプボタンが必要か
	 */
	protected void addContentView(View contentView, int titleId,
			int iconId, boolean isScrollable, boolean isNeedHelpButton) {
		// 多国語対応する
		String title = (titleId > 0) ? this.getContext().getString(titleId) : null;
		// A resource ID of zero or below means no icon here (and no title on the line above); the
		// resulting null makes the other overload hide that part of the header.
		Drawable icon = (iconId > 0) ?
				this.getContext().getResources().getDrawable(iconId) : null;
		this.addContentView(contentView, title, icon, isScrollable, isNeedHelpButton);
	}
	/**
	 * コンテンツビューを追加します。
	 * <pre>
	 * 処理内容:
	 *  自分にnbpf_dashboard_content.xmlをaddします。
	 *  タイトルとアイコンをセットします。
	 *  本文のレイアウトをセットします。
	 *  スクロールが可能な場合、自分のaddViewはScrollVieをaddします。
	 * </pre>
	 * @param contentView コンテンツのビュー
	 * @param title タイトル
	 * @param icon アイコン
	 * @param isScrollable スクロール可能かどうか
	 * @param isNeedHelpButton ヘルプボタンが必要か
	 */
	protected void addContentView(View contentView, String title, Drawable icon,
			boolean isScrollable, boolean isNeedHelpButton){
		LayoutInflater inflater = (LayoutInflater)
				getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent so it can be attached either straight to this frame or
		// inside a new ScrollView; TITLE_IS_SCROLL decides which.
		View base = inflater.inflate(
				R.layout.nbpf_dashboard_content, null);

		// スクロールを付ける
		if (TITLE_IS_SCROLL && isScrollable) {
			// With TITLE_IS_SCROLL true, the whole inflated frame scrolls as one, title included.
			mScrollView = new ScrollView(this.getContext());
			this.addView(mScrollView);
			mScrollView.addView(base);
		} else {
			this.addView(base);
		}

		/*---- コンテンツの内側のレイアウトを設定する ----*/
		ViewGroup frameInner = (ViewGroup)this.findViewById(R.id.nbpf_frame_inner);
		// The lookups below search this view's own subtree, so they only work after base has been
		// added above; emptying the inner frame leaves contentView as its only child.
		frameInner.removeAllViews();

		/*---- タイトル部分のレイアウトを設定する ----*/
		TextView textView = (TextView)this.findViewById(R.id.nbpf_content_title);
		if (title != null) {
			textView.setText(title);
		} else {
			// A null title hides the text view; if the icon is also null, the underbar is hidden
			// too, so no header is shown at all.
			textView.setVisibility(View.GONE);
		}

		ImageView imageView = (ImageView)this.findViewById(R.id.nbpf_content_title_icon);
		if (icon != null) {
			imageView.setImageDrawable(icon);
		} else {
			imageView.setVisibility(View.GONE);
		}
		if (title == null && icon == null) {
			View underbar = this.findViewById(R.id.nbpf_content_title_underbar);
			underbar.setVisibility(View.GONE);
		}

		/*---- 本文のレイアウトを設定する ----*/
		if (TITLE_IS_SCROLL == false && isScrollable) {
			// Only reached when TITLE_IS_SCROLL is false: the header stays fixed and just the body
			// gets its own ScrollView.
			mScrollView = new ScrollView(this.getContext());
			frameInner.addView(mScrollView);
			mScrollView.addView(contentView);
		} else {
			frameInner.addView(contentView);
		}

		/*---- コンテンツのヘルプボタンのレイアウトを設定する ----*/
		Button button = (Button)this.findViewById(R.id.nbpf_btn_help);
		if (isNeedHelpButton) {
			button.setOnClickListener(mOnHelpClickListener);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * コンテンツを読込みます。コンテンツの読み込みが完了したときは、
	 * DashboardContentView.OnLoadContentListener#onLoadContentFinishedを呼び出します。
	 * @param listener コンテンツの読み込み完了リスナー
	 */
	public void loadContent(OnLoadContentListener listener) {
		// ロードは終了しているとき
		listener.onLoadContentFinished(this, NPConst.RESULT_OK, null);
	}

	/**
	 * スクロールのアニメーションを行います。
	 * @param duration 継続時間(ms)
	 * @param toYPos アニメーションのフレームごとの差分値Y軸の差分値
	 */
	public void startScrollAnimation(long duration, int toYPos) {
		// Relies on mScrollView, which is assigned only when addContentView ran with isScrollable
		// true; the animation is attached to the ScrollView itself and lasts duration
		// milliseconds.
		ScrollAnimation anim = new ScrollAnimation(mScrollView, true, toYPos);
		anim.setDuration(duration);
		mScrollView.startAnimation(anim);
	}
	//--------------------------------------------------------------
	// Listener (Definition and Implementation)
	//--------------------------------------------------------------
	/**
	 * コンテンツの取得完了リスナー
	 */
	interface OnLoadContentListener {
		/**
		 * コンテンツの読み込みが完了したときに呼び出されます。
		 * @param view コンテンツ
		 * @param resultCode 結果コード
		 * @param errorMessage エラーメッセージ
		 */
		public void onLoadContentFinished(DashboardContentView view, int resultCode,
				String errorMessage);
	}

	/** ヘルプボタンのクリックリスナー */
	private OnClickListener mOnHelpClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The help text is read at click time, so a subclass's overrides decide what the
			// dialog shows; the dialog gets no listener.
			String title = DashboardContentView.this.getHelpTitle();
			String message = DashboardContentView.this.getHelpMessage();
			NPDialog.showMessageDialog(
					DashboardContentView.this.getContext(), title, message, null);
		}
	};
}
