/*
 * Shows the FAQ page by fetching question-and-answer data into the shared FaqDocument and laying
 * it out as category blocks of collapsible QaView items inside a scrolling content frame.
 * loadContent either fetches the data or reuses what is already loaded; when the config enables
 * it, the common FAQ is fetched first and then the game FAQ. Every path ends in setupView, which
 * builds the views or shows an error, then calls the load listener. Item heights are only known
 * after layout, so setupView sets mLoading and a global layout listener measures and collapses
 * each QaView before revealing the list. Opening one item closes any other open item and scrolls
 * so the opened one fits in view.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.FaqDocument;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.CoreUtilities;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.animation.HeightAnimation;
import com.fenvimex.platform.core.dialog.NPDialog;

import java.util.LinkedList;
import java.util.List;

public class DashboardFaqView extends DashboardContentView {
	//--------------------------------------------------------------
	// 定数
	//--------------------------------------------------------------
	/** アニメーションの時間 */
	private static final int ANIMATION_DURATION = 300;

	//--------------------------------------------------------------
	// メンバ変数
	//--------------------------------------------------------------
	/** FaqViewの窪みのレイアウト */
	ViewGroup mFaqInner = null;
	/** QaViewの配列 */
	List<QaView> mQaViewList = null;
	/** ローディングフラグ */
	boolean mLoading = false;
	/** QA開くリスナー */
	QaViewListener mItemOpenListener = new QaViewListener() {
		@Override
		public void onQaViewOpenEnd(QaView target) {
			// Do nothing.
		}
		@Override
		public void onQaViewOpenStart(QaView target) {
			// 既に開いている項目を閉じる
			QaView toAdjustQaView = null;
			if (mQaViewList != null) {
				for (QaView item : mQaViewList) {
					// Each other open item is closed with animation; the last one found is passed
					// on so the scroll target can allow for the height it is about to lose.
					if (item != target && item.isOpen()) {
						item.closeWithAnimation();
						// 既に開いている項目が上にある場合だけ補正対象
						toAdjustQaView = item;
					}
				}
			}
			// Runs before the opening item's answer starts to grow, so the positions read in
			// scrollToInside reflect the current, still-closed layout of that item.
			scrollToInside(target, toAdjustQaView);
		}
		public void scrollToInside(QaView open, QaView close) {
			/* 座標とサイズの情報を取得 */
			/* 各種情報を取得 */
			// 開くQAの絶対座標とサイズ
			Rect tempOpenRect = CoreUtilities.getGlobalRect(open);

			// 開くQAの高さ
			int openHeight = open.getOpenedHeight();

			// ScrollViewの絶対座標と高さ
			Rect scrollRect = CoreUtilities.getGlobalRect(mScrollView);

			// Starts from the opening item's y offset relative to mScrollView, which is used
			// directly as the scroll position to animate to.
			int toScrollY =
					CoreUtilities.getRelativePosition(mScrollView, open).y;

			int closeHeight = 0;
			if (close != null) {
				int closeY =
					CoreUtilities.getRelativePosition(mScrollView, close).y;
				// Only a closing item above the opening one shifts it: as it collapses, the
				// opening item moves up by its answer height. Example: opened height 300 and
				// closed height 60 give closeHeight 240, so a target of 900 becomes 660.
				if (closeY < toScrollY) {
					closeHeight = close.getOpenedHeight() - close.getClosedHeight();
					toScrollY -= closeHeight;
				}
			}

			// Scrolls down when the opened item's on-screen bottom, after the other item has
			// shrunk, would fall below the ScrollView's bottom edge.
			if (tempOpenRect.top + openHeight - closeHeight > scrollRect.bottom) {
				// スクロールする必要のあるとき
				int scrollHeight = mScrollView.getHeight();
				// An item shorter than the viewport is scrolled so its bottom meets the viewport
				// bottom, plus the frame margin; a taller one keeps its top at the top. Example:
				// target 660, viewport 500 and item 200 give 660 - 500 + 200 = 360 before the
				// margin.
				if (openHeight < scrollHeight) {
					// QAの方が小さい場合は下端を合わせる
					toScrollY = toScrollY - scrollHeight + openHeight;
					Resources res = DashboardFaqView.this.getResources();
					float margin = res.getDimension(R.dimen.nbpf_content_frame_margin);
					toScrollY += margin;
				}
				startScrollAnimation(450L, toScrollY);
			} else {
				// Otherwise it scrolls up to the item's top when that top, estimated as on-screen
				// bottom minus opened height minus closeHeight, would lie above the viewport.
				if (tempOpenRect.bottom - openHeight - closeHeight < scrollRect.top) {
					// スクロールする必要のあるとき
					startScrollAnimation(450L, toScrollY);
				}
			}
		}
	};

	//--------------------------------------------------------------
	// パブリックインターフェース
	//--------------------------------------------------------------
	/**
	 * DashboardFaqViewを構築します。
	 * @param dashboard ダッシュボード
	 * @param indicatorAdapter インジケータ
	 */
	public DashboardFaqView(DashboardActivity dashboard, IndicatorAdapter indicatorAdapter) {
		// The layout must be set up before setupListener, which looks up the contact button that
		// setupLayout added.
		super(dashboard, 5, indicatorAdapter);

		this.setupLayout();
		this.setupListener();
	}
	/**
	 * レイアウトを行います。
	 */
	private void setupLayout() {
		LayoutInflater inflater = (LayoutInflater)
				this.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.nbpf_dashboard_faq, null);

		mFaqInner = (ViewGroup)view.findViewById(R.id.nbpf_faq_inner);
		// Fires on every layout pass but does work only while mLoading is set, which setupView
		// does right after rebuilding the list; the flag is cleared after that first pass.
		final ViewTreeObserver viewTreeObserver = mFaqInner.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (mLoading) {
					/*---- レイアウトが終った後 ----*/
					if (mQaViewList != null) {
						for (QaView qaView : mQaViewList) {
							// Each item records its heights with its answer still laid out, then
							// collapses; on the fetch path the list was hidden in loadContent and
							// is shown only after this.
							qaView.setup(false);
						}
					}

					mFaqInner.setVisibility(VISIBLE);
					mLoading = false;
				}
			}
		});

		// Scrollable, with no help button; the FAQ item listener animates this scrolling to keep
		// an opened item in view.
		this.addContentView(view, R.string.nbpf_str_faq_title,
				R.drawable.nbpf_icon_support, true, false);
	}
	/**
	 * リスナーをセットアップします。
	 */
	private void setupListener() {
		Button btn = (Button)this.findViewById(R.id.nbpf_btn_contact);
		btn.setOnClickListener(mOnClickListener);
	}
	/**
	 * コンテンツをロードします。
	 * @param listener コンテンツの読み込み完了リスナー
	 */
	@Override
	public void loadContent(final DashboardContentView.OnLoadContentListener listener) {
		FaqDocument faqDoc = FaqDocument.getInstance();

		// Replaced on every load, so items from an earlier load are no longer closed or measured
		// by the listeners.
		mQaViewList = new LinkedList<QaView>();
		// Only the fetch path hides the list; it stays invisible until setupView shows it, either
		// directly on failure or through the layout listener.
		if (faqDoc.isLoaded() == false) {
			mFaqInner.setVisibility(INVISIBLE);
			if (FenvimexPlatform.getConfig().isEnableFaqCommon()) {
				/*---- コモンデータを読み込む ----*/
				this.loadCommonFaqData(listener);
			} else {
				/*---- ゲームデータだけを読み込む ----*/
				this.loadGameFaqData(listener);
			}

		} else {
			/*---- 既に読み込んでいる場合 ----*/
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// With data already loaded, setupView runs 50 ms later on the looper of the
					// thread that called loadContent, so the listener is still called after
					// loadContent returns, as on the fetch path.
					DashboardFaqView.this.setupView(listener, NPConst.RESULT_OK, 0);
				}
			}, 50);
		}
	}
	//--------------------------------------------------------------
	// FAQデータの読み込み
	//--------------------------------------------------------------
	/**
	 * コモンデータを読み込みます。
	 * @param listener コンテンツの読み込み完了リスナー
	 */
	private void loadCommonFaqData(final DashboardContentView.OnLoadContentListener listener) {
		FenvimexPlatform.getConnection().requestFaqCommon(
			new NPConnection.OnSendRequestListener() {
				@Override
				public void onRequestCompleted(NPConnection.ConnectionResult result) {
					// 一時的に保持
					int resultCode= result.resultCode;
					FaqDocument faqDoc = FaqDocument.getInstance();
					// resultCode is a local copy so a parse failure can turn success into
					// RESULT_ERROR_RESPONSE before setupView reports it.
					if (resultCode == NPConst.RESULT_OK) {

						try {
							String xmlString = result.response;

							// 共通FAQを解析する
							faqDoc.parseXml(xmlString);

							// ゲームごとのデータを読み込む
							DashboardFaqView.this.loadGameFaqData(listener);
							// Returns so setupView is not called for the common set alone; the
							// game fetch just started calls it when that fetch completes.
							return;
						} catch (Exception e) {
							NPLog.e("Platform", e.toString());
							resultCode = NPConst.RESULT_ERROR_RESPONSE;
							// Any parsing exception clears the shared document, so setupView sees
							// nothing loaded and shows the error; the failure is also logged and
							// sent to the server with the common file name.
							faqDoc.clear();
							FenvimexPlatform.getConnection().sendErrorLog(
								"warn",
								"FAQ ERROR: parse error: " + NPConnection.getFaqCommonXmlName() + "; "
								+ e.toString() + NPLog.getMetaInfo(e));
						}

					} else {
						faqDoc.clear();
						// Timeouts are not reported to the server; other failures send both codes
						// and the error text.
						if (resultCode != NPConst.RESULT_ERROR_TIMEOUT) {
							FenvimexPlatform.getConnection().sendErrorLog(
									"warn",
									"FAQ ERROR: server error: "  + NPConnection.getFaqCommonXmlName() + "; code: "
									+ result.resultCode + "-" + result.statusCode + "; "
									+ result.error);
						}
					}
					DashboardFaqView.this.setupView(listener, resultCode, result.statusCode);
				}
			});
	}

	/**
	 * ゲームごとのFAQを読み込みます。
	 *
	 * @param listener
	 *            コンテンツの読み込み完了リスナー
	 */
	private void loadGameFaqData(final DashboardContentView.OnLoadContentListener listener) {
		FenvimexPlatform.getConnection().requestFaqGame(
				new NPConnection.OnSendRequestListener() {
					@Override
					public void onRequestCompleted(NPConnection.ConnectionResult result) {
						int resultCode = result.resultCode;
						FaqDocument faqDoc = FaqDocument.getInstance();
						// Handled like the common fetch, except that success falls straight
						// through to setupView rather than starting another request.
						if (resultCode == NPConst.RESULT_OK) {
							try {
								String xmlString = result.response;

								// QA情報を取得する
								faqDoc.parseXml(xmlString);
							} catch (Exception e) {
								NPLog.e("Platform", e.toString());
								resultCode = NPConst.RESULT_ERROR_RESPONSE;
								faqDoc.clear();
								FenvimexPlatform.getConnection().sendErrorLog(
									"warn",
									"FAQ ERROR: parse error: " + NPConnection.getFaqGameXmlName() + "; "
									+ e.toString() + NPLog.getMetaInfo(e));
							}
						} else {
							faqDoc.clear();
							if (resultCode != NPConst.RESULT_ERROR_TIMEOUT) {
								FenvimexPlatform.getConnection().sendErrorLog(
										"warn",
										"FAQ ERROR: server error: "  + NPConnection.getFaqGameXmlName() + "; code: "
										+ result.resultCode + "-" + result.statusCode + "; "
										+ result.error);
							}
						}
						DashboardFaqView.this.setupView(listener, resultCode, result.statusCode);
					}
				});
	}
	/**
	 * FAQのデータををセットアップします。
	 * @param listener コンテンツの読み込み完了リスナー
	 * @param resultCode 結果コード
	 * @param statusCode ステータスコード
	 */
	private void setupView(
			final DashboardContentView.OnLoadContentListener listener, int resultCode, int statusCode) {

		FaqDocument faqDoc = FaqDocument.getInstance();
		if (faqDoc.isLoaded() == false) {
			/*---- FAQを読み込めない場合 ----*/
			mFaqInner.setVisibility(VISIBLE);
			// Even when nothing is loaded, the listener is told RESULT_OK; the failure is shown to
			// the user instead, as text behind the list and as an alert dialog.
			listener.onLoadContentFinished(this, NPConst.RESULT_OK, null);

			/*---- エラーダイアログを表示する ----*/
			Context context = this.getContext();
			String message = null;
			// A timeout gets the network message; every other failure, parse and server errors
			// alike, gets the not-found message.
			if (resultCode == NPConst.RESULT_ERROR_TIMEOUT) {
				message = context.getString(R.string.nbpf_str_faq_error_network);
			} else {
				message = context.getString(R.string.nbpf_str_faq_error_not_found);
			}

			/*---- FAQ背景にメッセージを表示する ----*/
			TextView textView = (TextView)mFaqInner.findViewById(R.id.nbpf_faq_error);
			textView.setText(message);

			/*---- エラーダイアログを表示する ----*/
			NPDialog.showAlertDialog(context,
					context.getString(R.string.nbpf_str_error_title), message, null);

		} else {
			/*---- FAQ情報を載せる ----*/
			mFaqInner.removeAllViews();

			// レイアウト完了後にQaViewをセットアップする
			mLoading = true;

			/*---- 見出し(Question), 中身(Answer)情報を表示する ----*/
			LayoutInflater inflater = (LayoutInflater)
					this.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			// Emptying mFaqInner above also removes its error text view. Each category then
			// inflates its own block, and each Q&A becomes a QaView that gets the shared open
			// listener and is added to mQaViewList.
			List<FaqDocument.Category> categories = faqDoc.getCategories();
			if (categories != null) {
				TextView title;
				for (FaqDocument.Category category : categories) {
					NPLog.d("Platform", "category: " + category.getName());
					View categoryView = inflater.inflate(R.layout.nbpf_dashboard_faq_category, null);
					title = (TextView)categoryView.findViewById(R.id.nbpf_faq_category_title);
					title.setText(category.getName());

					ViewGroup categoryInner = (ViewGroup)categoryView.findViewById(R.id.nbpf_faq_category_inner);
					categoryInner.removeAllViews();

					List<FaqDocument.Category.Qa> qas = category.getQas();
					if (qas != null) {
						for (FaqDocument.Category.Qa qa : qas) {
							NPLog.d("Platform", "qa: q: " + qa.getQuestion() + ", a: " + qa.getAnswer());
							QaView qaView = new QaView(this.getContext(), qa.getQuestion(), qa.getAnswer());
							qaView.setListener(mItemOpenListener);
							mQaViewList.add(qaView);
							categoryInner.addView(qaView);
						}
					}
					mFaqInner.addView(categoryView);
				}
			}
			// Called before the layout listener has measured the new items, so they are not yet
			// collapsed when loading is reported as finished.
			listener.onLoadContentFinished(this, NPConst.RESULT_OK, null);
		}
	}
	//--------------------------------------------------------------
	// QaView（Definition and Implementation）
	//--------------------------------------------------------------
	/**
	 * FAQの各項目のQA情報を編集を行います。
	 */
	class QaView extends FrameLayout {

		/** 項目を開くリスナー */
		QaViewListener mListener = null;
		/** QaViewの高さ */
		private int mHeight = 0;
		/** 答え情報欄の高さ */
		private int mAnswerHeight = 0;
		/**
		 * QaViewを構築します。
		 * @param context コンテキスト
		 * @param question 質問
		 * @param answer 回答
		 */
		public QaView(Context context, String question, String answer) {
			super(context);

			this.initialize(question, answer);
		}
		/**
		 * 開く際のリスナーを登録します。
		 * @param listener 開く項目のリスナー
		 */
		public void setListener(QaViewListener listener) {
			mListener = listener;
		}
		/**
		 * レイアウトセットアップを行います。
		 * @param question 質問
		 * @param answer 回答
		 */
		private void initialize(String question, String answer) {

			// Children are cleared first so the item holds exactly one inflated row.
			this.removeAllViews();

			LayoutInflater inflater = (LayoutInflater)
					this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.nbpf_dashboard_faq_item, null);

			/*---- Question部 ----*/
			TextView questionView = (TextView)view.findViewById(R.id.nbpf_faq_item_question_message);
			questionView.setText(question);

			/*---- Answer部 ----*/
			TextView answerView = (TextView)view.findViewById(R.id.nbpf_faq_item_answer_message);
			answerView.setText(answer);

			this.addView(view);

			Button btn = (Button)this.findViewById(R.id.nbpf_faq_item_question_button);
			btn.setOnClickListener(mOnClickListener);
		}
		/**
		 * セットアップを行います。
		 * @param isOpen 開いている状態かどうか
		 */
		public void setup(boolean isOpen) {
			// Questionの数行対応を行う
			View qBtn = this.findViewById(R.id.nbpf_faq_item_question_button);
			View qLabel = this.findViewById(R.id.nbpf_faq_item_question_message);
			// A multi-line question can make the label taller than the button; the button is then
			// resized to the label's height so it covers the whole question.
			if (qBtn.getHeight() < qLabel.getHeight()) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						qBtn.getWidth(), qLabel.getHeight());
				qBtn.setLayoutParams(params);
			}

			View answer = this.findViewById(R.id.nbpf_faq_item_answer);
			// Heights are recorded before open or close changes the answer's visibility, so
			// mHeight is the full height and mHeight - mAnswerHeight the closed one. Example: 180
			// full with a 120 answer gives 60 closed.
			mAnswerHeight = answer.getHeight();
			mHeight = this.getHeight();

			if (isOpen) {
				this.open();
			} else {
				this.close();
			}
		}

		/**
		 * QaViewの高さを取得します。
		 * @return QaViewの高さ
		 */
		public int getOpenedHeight() {
			return mHeight;
		}
		/**
		 * 閉じたときのQaViewの高さを取得します。
		 * @return 閉じたときのQaViewの高さ
		 */
		public int getClosedHeight() {
			return mHeight - mAnswerHeight;
		}
		/**
		 * 開いている状態かどうか。
		 * @return true: 開いている、false: 開いていない。
		 */
		public boolean isOpen() {
			View answer = this.findViewById(R.id.nbpf_faq_item_answer);
			// An item counts as open while its answer view is visible; during the closing
			// animation it stays visible until the end, so the item still counts as open then.
			return (answer.getVisibility() == View.VISIBLE);
		}
		/**
		 * 開いている状態に変更します。
		 */
		private void open() {
			View answer = this.findViewById(R.id.nbpf_faq_item_answer);
			answer.setVisibility(View.VISIBLE);
			this.setButtonState(true);
		}
		/**
		 * 閉じている状態に変更します。
		 */
		private void close() {
			View answer = this.findViewById(R.id.nbpf_faq_item_answer);
			answer.setVisibility(View.GONE);
			this.setButtonState(false);
		}
		/**
		 * ボタンの状態を変更します。
		 * @param isOpen
		 */
		private void setButtonState(boolean isOpen) {
			if (isOpen) {
				Button questionButton = (Button)findViewById(R.id.nbpf_faq_item_question_button);
				questionButton.setBackgroundResource(R.drawable.nbpf_button_default_selector);

				TextView questionLabel = (TextView)findViewById(R.id.nbpf_faq_item_question_message);
				questionLabel.setTextColor(getResources().getColor(R.color.nbpf_color_button_font));

			} else {
				Button questionButton = (Button)findViewById(R.id.nbpf_faq_item_question_button);
				questionButton.setBackgroundResource(R.drawable.nbpf_button_off_selector);

				TextView questionLabel = (TextView)findViewById(R.id.nbpf_faq_item_question_message);
				questionLabel.setTextColor(getResources().getColor(R.color.nbpf_color_button_off_font));
			}
		}
		/**
		 * 開くアニメーションを行います。
		 *
		 */
		private void openWithAnimation() {
			if (!this.isOpen()) {
				this.setButtonState(true);

				// The listener is notified before the answer appears, so the FAQ view can close
				// other items and plan its scroll from the current layout.
				if (mListener != null) {
					mListener.onQaViewOpenStart(this);
				}

				View answer = this.findViewById(R.id.nbpf_faq_item_answer);
				answer.setVisibility(View.VISIBLE);
				// The answer is collapsed to zero height right after being made visible, so the
				// animation starts closed and grows to mAnswerHeight over ANIMATION_DURATION
				// milliseconds.
				answer.layout(answer.getLeft(), answer.getTop(),
						answer.getRight(), answer.getTop());

				HeightAnimation anim = new HeightAnimation(answer, 0, mAnswerHeight);
				anim.setDuration(ANIMATION_DURATION);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// open() fixes the final visible state and button style, and only then
						// does the listener learn that opening has finished.
						QaView.this.open();

						if (mListener != null) {
							mListener.onQaViewOpenEnd(QaView.this);
						}
					}});
				answer.startAnimation(anim);
			}
		}
		/**
		 * 閉じるアニメーションを行います。
		 */
		private void closeWithAnimation() {
			if (this.isOpen()) {
				this.setButtonState(false);

				View answer = this.findViewById(R.id.nbpf_faq_item_answer);
				// The answer is forced back to its recorded full height before shrinking to zero;
				// only at the end does close() set it to GONE.
				answer.layout(answer.getLeft(), answer.getTop(),
						answer.getRight(), answer.getTop() + mAnswerHeight);

				HeightAnimation anim = new HeightAnimation(answer, mAnswerHeight, 0);
				anim.setDuration(ANIMATION_DURATION);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						QaView.this.close();
					}});
				answer.startAnimation(anim);
			}
		}
		/**
		 * クリック時のリスナー
		 */
		private OnClickListener mOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.nbpf_faq_item_question_button) {
					// Toggles based on the answer's current visibility, so a click during a
					// closing animation starts another close, which the isOpen check inside lets
					// through.
					if (QaView.this.isOpen()) {
						QaView.this.closeWithAnimation();
					} else {
						QaView.this.openWithAnimation();
					}
				}
			}
		};
	}
	/** 開くリスナー */
	interface QaViewListener {
		/**
		 * QAの項目を開くときに呼び出されます。
		 * @param target 開く項目
		 */
		public void onQaViewOpenStart(QaView target);
		/**
		 * QAの項目が開いた後に呼び出されます。
		 * @param target 開いた項目
		 */
		public void onQaViewOpenEnd(QaView target);
	}
	//--------------------------------------------------------------
	// Listener（Definition and Implementation）
	//--------------------------------------------------------------
	/** ボタンリスナー */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			// The contact button asks the weakly held dashboard activity to switch to content 2.
			if (id == R.id.nbpf_btn_contact) {
				// 問い合わせボタンが押されたとき
				mRefDashboard.get().nextContent(2);
			}
		}
	};
}
