/*
 * Hosts the dashboard screen: a tab bar for game list, account linkage, migration and support sits
 * above a content area that shows one DashboardContentView at a time. Content changes go through
 * nextContent and prevContent, which call loadContentView to build the view and, on the activity's
 * first load, fetch the user profile. On success the new view slides in, and the old one slides
 * out and is removed by the close animation listener. A history list and index drive back
 * navigation; they are saved with the current content id in the instance-state bundle, and
 * showCachedContent later reloads that content without animation. The header shows the profile's
 * name, id and linked SNS icons.
 */
package com.fenvimex.platform.core.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.FaqDocument;
import com.fenvimex.platform.api.GamesDocument;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.UserProfile;
import com.fenvimex.platform.config.NPConfig;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.CoreUtilities;
import com.fenvimex.platform.core.dialog.IndicatorDialog;
import com.fenvimex.platform.core.dialog.NPDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardActivity extends Activity {
    /**
     * Bundle keys used by onSaveInstanceState to store the menu state, content id, history list
     * and history index, which onRestoreInstanceState reads back.
     */
    private static final String STATE_MENU_OPENED = "menu_opened";
    private static final String STATE_CONTENT_ID = "content_id";
    private static final String STATE_HISTORIES = "histories";
    private static final String STATE_HISTORY_INDEX = "history_index";
    
    /**
     * Content ids that nextContent records in m_histories; ids 1 to 7 each map to true, and the
     * lookup is unboxed, so a new content id needs an entry here before it is shown through
     * nextContent.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Boolean> enableHistory = new HashMap<Integer, Boolean>() {
        private static final long serialVersionUID = -8465903962581714840L;

        {
			put(1, true);
			put(2, true);
			
			put(3, true);
			put(4, true);
			put(5, true);
            put(6, true);
			
			put(7, true);
		}
	};
	
	/**
	 * Length in milliseconds of both the slide-in and the slide-out content animations.
	 */
	private static final int ANIMATION_DURATION = 500;
	
	/**
	 * Intent extra read in onCreate: 1 is the game list, 2 linkage, 3 migration and 4 support; 0,
	 * a missing extra or any other value falls back to the default that contentIdFilter picks.
	 */
	public static final String INTENT_EXTRA_LAUNCH_OPTION = "option";
	
	private int m_contentId = 0;			/* 現在選択中のコンテンツID */
	private ViewGroup m_contentBase = null;	/* コンテンツを配置するルートView */
	private View m_content = null;			/* 現在配置されているコンテンツView */
	/**
	 * The outgoing content view; it is set just before its slide-out starts and is removed from
	 * m_contentBase by mContentCloseAnimationListener.
	 */
	private View m_animContent = null;
	/**
	 * Visited content ids in order, with m_historyIndex pointing at the entry for the shown
	 * content; going back only moves the index, and the next forward move through nextContent
	 * drops the entries after it.
	 */
	private ArrayList<Integer> m_histories = new ArrayList<Integer>();
	private int m_historyIndex = 0;
    @SuppressWarnings("unused")
	private DashboardRootMenuView m_menu = null;

    /**
     * Shared progress indicator, passed to every content view this activity builds; it is enabled
     * between onStart and onStop, and tab taps are ignored while it reports active.
     */
    private IndicatorDialog mIndicatorAdapter = null;
    /**
     * Set to true after the first successful profile fetch, after which loadContentView loads
     * content directly; each onCreate resets it, so every new activity instance fetches the
     * profile once.
     */
    private boolean mIsRequestUserProfile = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nbpf_dashboard_root);
		
        mIsRequestUserProfile = false;
        mIndicatorAdapter = new IndicatorDialog(this, true);

        // コンテンツ用ボタンのイベントを設定
        Button closeButton = (Button)findViewById(R.id.nbpf_btn_close);
        // All five buttons share mOnClickListener, which dispatches by view id.
        closeButton.setOnClickListener(mOnClickListener);
        Button gameButton = (Button)findViewById(R.id.nbpf_btn_game);
        gameButton.setOnClickListener(mOnClickListener);
        Button linkageButton = (Button)findViewById(R.id.nbpf_btn_linkage);
        linkageButton.setOnClickListener(mOnClickListener);
        Button migrationButton = (Button)findViewById(R.id.nbpf_btn_migration);
        migrationButton.setOnClickListener(mOnClickListener);
        Button supportButton = (Button)findViewById(R.id.nbpf_btn_support);
        supportButton.setOnClickListener(mOnClickListener);
        
        // コンテンツViewを設定するベースViewを取得
        m_contentBase = (ViewGroup)findViewById(R.id.nbpf_content_base);
        // The base starts empty: on a fresh start nextContent fills it, and after a restore
        // showCachedContent does so from onRestoreInstanceState, which is why the initial load
        // runs only when there is no saved state.
        m_contentBase.removeAllViews();
        if (savedInstanceState == null) {
            int contentId = 0;
            
            // Intentから表示コンテンツを取得
            Intent intent = getIntent();
            int option = intent.getIntExtra(INTENT_EXTRA_LAUNCH_OPTION, 0);
            // Example: option 2 gives contentId 3, which contentIdFilter passes through unchanged;
            // option 0 leaves 0, which the filter replaces with a default.
            switch (option) {
            case 1:	/* GAME_LIST */
                contentId = 6;
                break;
            case 2:	/* LINKAGE */
                contentId = 3;
                break;
            case 3:	/* MIGRATION */
                contentId = 4;
                break;
            case 4:	/* SUPPORT */
                contentId = 5;
                break;
            case 0:	/* DASHBOARD */
            default:
                break;
            }

            // On a fresh start m_contentId is still 0 and the filtered id is positive, so the
            // same-id check in nextContent never skips this first load.
            nextContent(contentIdFilter(contentId));
        }

        // Background and header are set from cached data here; the header is built again once the
        // profile request in loadContentView returns.
        setupBackground();
        setupHeader(FenvimexPlatform.getConnection().getProfile());
	}
	
	/**
	 * Maps a requested content id to one that can be shown: zero or negative picks the game list
	 * (6) when it is enabled and account linkage (3) otherwise, and the game list becomes linkage
	 * when the feature is off. Example: launch option 1 with the game list disabled gives 6, which
	 * becomes 3; any other positive id passes through.
	 */
	private int contentIdFilter(int contentId) {
	    int filtered = contentId;
        boolean enableGameList = (FenvimexPlatform.getConfig().isEnableGameList());

        if (contentId <= 0) {
            // コンテンツIDが未定義場合
            if (enableGameList) {
                filtered = 6;
            } else {
                filtered = 3;
            }
        } else if (!enableGameList && contentId == 6) {
            // ゲーム一覧機能が無効の場合に、ゲーム一覧画面を選択
            filtered = 3;
        }
        
        return filtered;
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Lets the indicator show while the activity is visible; onStop turns it off again.
        mIndicatorAdapter.setEnable(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIndicatorAdapter.setEnable(false);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on both gaining and losing focus, and each time it rebuilds the background and the
        // header from the config and the connection's current profile.
        super.onWindowFocusChanged(hasFocus);
        
        setupBackground();
        if (m_menu != null) {
            m_menu.initialize();
        }
        setupHeader(FenvimexPlatform.getConnection().getProfile());
    }
    
    /**
     * Applies the config's background drawable to the root view; if the config, the view or the
     * drawable is null, nothing changes and the layout's own background stays.
     */
    private void setupBackground() {
        NPConfig config = FenvimexPlatform.getConfig();
        if (config != null) {
            View view = findViewById(R.id.nbpf_root_view);
            if (view != null) {
                Drawable bg = config.getBackgroundDrawable(this);
                if (bg != null) {
                    CoreUtilities.setViewBackground(view, bg);
                }
            }
        }
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // 設定メニューの状態を記録
        if (m_menu != null) {
            outState.putBoolean(STATE_MENU_OPENED, m_menu.isOpened());
        }
	    // The content id and history index are saved as plain ints and the history as an integer
	    // list; on restore only the content id passes through contentIdFilter again.
	    outState.putInt(STATE_CONTENT_ID, m_contentId);
	    outState.putIntegerArrayList(STATE_HISTORIES, m_histories);
	    outState.putInt(STATE_HISTORY_INDEX, m_historyIndex);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // 設定メニューの状態を復元
        if (m_menu != null && savedInstanceState.getBoolean(STATE_MENU_OPENED)) {
            m_menu.setStatus(DashboardRootMenuView.MenuStatus.OPENED);
        }
        
        // Filtering again means a saved game-list id falls back to linkage if the game list is now
        // disabled; history entries are restored without filtering.
        m_contentId = contentIdFilter(savedInstanceState.getInt(STATE_CONTENT_ID));
        m_histories = savedInstanceState.getIntegerArrayList(STATE_HISTORIES);
        m_historyIndex = savedInstanceState.getInt(STATE_HISTORY_INDEX);
        
        // Reloads the restored content without animation and leaves the restored history as it is.
        showCachedContent();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for keys handled here so the system does not act on them as well; the back
        // key is always consumed, even when it closes the activity.
        boolean result = true;
        
	    switch (keyCode) {
	    // With a menu present, a closed menu opens and an opened menu closes; in any other state,
	    // or with no menu, the key is reported as unhandled.
	    case KeyEvent.KEYCODE_MENU:
	        if (m_menu != null) {   // 設定メニューのUIが有効な場合、設定メニューの表示状態を切り替え
	            if (m_menu.isClosed()) {
	                m_menu.openMenu();
	                break;
	            }
	            if (m_menu.isOpened()) {
	                m_menu.closeMenu();
	                break;
	            }
	        }
	        // メニューを切り替えなかった場合は未処理とする
	        result = false;
	        break;
	    case KeyEvent.KEYCODE_BACK:
	        doBackOrClose();
	        break;
	        
        default:
            result = false;
            break;
        }
	    
		return result;
	}
	
	/**
	 * バックまたはクローズ処理を実行します。
	 */
    private void doBackOrClose() {
	    // Back at the first history entry, or with fewer than two entries, the dashboard closes
	    // instead.
	    if (canBack()) {
	        doBack();
	    } else {
	        doClose();
	    }
	}

	/**
	 * 履歴をたぐってバックできるか否かを返します。
	 */
    private boolean canBack() {
		// Example: histories [6, 3] at index 1 can go back to 6; [6], or any list at index 0,
		// cannot, so the back key closes the dashboard.
		return (m_histories.size() > 1) && (m_historyIndex > 0);
	}
	
	/**
	 * 履歴をたぐってバックします。
	 */
	private void doBack() {
		NPLog.d("Platform", "doBack()");
		
		if (canBack()) {
		    printHistories();
			// Read the entry before the current one, then step the index back; prevContent steps
			// it forward again when the load fails. prevContent never changes m_histories, so the
			// forward entries stay in the list until the next forward move truncates them.
			int contentId = m_histories.get(m_historyIndex - 1);
			m_historyIndex--;
	        
			// prevContent does not record history; it only moves the index forward again if
			// loading fails.
			prevContent(contentId);
		}
	}

	/**
	 * アクティビティをクローズします。
	 */
	private void doClose() {
	    // finish is overridden below to add the exit transition and to clear the shared documents.
	    finish();
	}
	
    /**
     * Builds a fresh view for a content id: 6 games, 3 account linkage, 4 account migration, 2
     * support, 5 FAQ; any other id yields null. Every view shares the activity's indicator.
     */
    private DashboardContentView createContentView(int contentId) {
        DashboardContentView contentView = null;
        
        switch (contentId) {
        case 6:
            contentView = new DashboardGamesView(this, mIndicatorAdapter);
            break;
        case 3:
            contentView = new DashboardAccountLinkage(this, mIndicatorAdapter);
            break;
        case 4:
            contentView = new DashboardAccountMigrate(this, mIndicatorAdapter);
            break;
        case 2:
            contentView = new DashboardSupportView(this, mIndicatorAdapter);
            break;
        case 5:
            contentView = new DashboardFaqView(this, mIndicatorAdapter);
            break;
        default:
            break;
        }
        
        return contentView;
    }
    
	/**
	 * 指定したコンテンツIDに対応したViewをロードします。<br>
	 * 
	 * @param contentId コンテンツID
	 * @param listener （必須）データロード完了を通知するコールバック
	 */
	private void loadContentView(int contentId, final DashboardContentView.OnLoadContentListener listener) {
	    // A new view is created on every load, even when returning to content that was shown
	    // before.
	    final DashboardContentView view = createContentView(contentId);
	    
        // Only the first load per activity instance waits for the profile. The view loads its
        // content only after an OK result with a non-null profile; otherwise the listener gets
        // RESULT_ERROR_RESPONSE with a message made of resultCode, a hyphen and statusCode. A
        // failed fetch leaves the flag false, so the next load tries again.
        if (!mIsRequestUserProfile) {
            requestUserProfile(view, new NPConnection.OnUserProfileListener() {
                @Override
                public void onReceiveUserProfile(NPConnection.ConnectionResult connectionResult, UserProfile userProfile) {
                    if ((connectionResult.resultCode == NPConst.RESULT_OK) && (userProfile != null)) {
                        mIsRequestUserProfile = true;
                        view.loadContent(listener);
                    } else {
                        listener.onLoadContentFinished(view, NPConst.RESULT_ERROR_RESPONSE, connectionResult.resultCode + "-" + connectionResult.statusCode);
                    }
                }
            });
    	} else {
            view.loadContent(listener);  
    	}
	}
	
	/**
	 * Starts the indicator and requests the profile. In the callback an OK result is first passed
	 * to the view if it implements the profile listener, then the header is rebuilt (cleared on
	 * any other result), then the caller's listener runs, and the indicator stops last.
	 */
	private void requestUserProfile(final View view, final NPConnection.OnUserProfileListener listener) {
        mIndicatorAdapter.startIndicator();
        FenvimexPlatform.getConnection().requestUserProfile(new NPConnection.OnUserProfileListener() {
            @Override
            public void onReceiveUserProfile(NPConnection.ConnectionResult connectionResult, UserProfile userProfile) {
                if (connectionResult.resultCode == NPConst.RESULT_OK) {
                    if (view instanceof NPConnection.OnUserProfileListener) {
                        ((NPConnection.OnUserProfileListener)view).onReceiveUserProfile(connectionResult, userProfile);
                    }
                    
                    // ヘッダーをセットアップ
                    setupHeader(userProfile);
                } else {
                    setupHeader(null);
                }
                
                if (listener != null) {
                    listener.onReceiveUserProfile(connectionResult, userProfile);
                }
                mIndicatorAdapter.stopIndicator();
            }
        });
	}
	
	/**
	 * 現在のプロファイル情報を再取得します。<br>
	 * プロファイル情報とコンテンツの内容に基づき表示コンテンツの更新処理が必要です。（アカウント連携等）
	 */
	public void updateUserProfile() {
        // Fetches the profile again for the current content and header with no follow-up callback;
        // the indicator runs until the response arrives.
        requestUserProfile(m_content, null);
	}
	
	/**
	 * Fills the header from a profile; a null profile or null fields give empty label text, and
	 * any missing SNS id hides its icon.
	 */
	private void setupHeader(UserProfile userProfile) {
        String welcome = "";
        if (userProfile != null && userProfile.displayName != null) {
            welcome = getString(R.string.nbpf_str_welcome, userProfile.displayName);
        }
        TextView welcomeLabel = (TextView)findViewById(R.id.nbpf_lbl_welcome);
        welcomeLabel.setText(welcome);

        String fenvimexId = "";
        if (userProfile != null && userProfile.fenvimexId != null) {
            fenvimexId = getString(R.string.nbpf_str_fenvimex_id, userProfile.fenvimexId);
        }
        TextView idLabel = (TextView)findViewById(R.id.nbpf_lbl_id);
        idLabel.setText(fenvimexId);
        
        class SnsInfo {
            public int iconId;
            public boolean isLinkage;
            public SnsInfo(int id, boolean linkage) {
                iconId = id;
                isLinkage = linkage;
            }
        }
        
        // Each icon is visible only when the profile carries the matching SNS id; for example, a
        // profile with only twitterId set shows the Twitter icon and hides the other three.
        List<SnsInfo> snsInfos = Arrays.asList(
                new SnsInfo(R.id.nbpf_linkage_icon_facebook, (userProfile != null && userProfile.facebookId != null)),
                new SnsInfo(R.id.nbpf_linkage_icon_twitter,  (userProfile != null && userProfile.twitterId != null)),
                new SnsInfo(R.id.nbpf_linkage_icon_renren,   (userProfile != null && userProfile.renrenId != null)),
                new SnsInfo(R.id.nbpf_linkage_icon_weibo,    (userProfile != null && userProfile.weiboId != null))
           );
        
        for (SnsInfo sns : snsInfos) {
            ImageView v = (ImageView)findViewById(sns.iconId);
            v.setVisibility(sns.isLinkage ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used after a restore, when the content base is empty: for a positive m_contentId it
     * highlights the tab and loads that content with no slide, leaving m_histories and
     * m_historyIndex as they were restored.
     */
    private void showCachedContent() {
        if (m_contentId > 0) {
            changeTab(m_contentId);
            
            NPLog.d("Platform", "showCachedContent(): activity=" + this);
            // The indicator is stopped at the end of the callback, since no open animation runs
            // here to stop it.
            mIndicatorAdapter.startIndicator();
            loadContentView(m_contentId, new DashboardContentView.OnLoadContentListener() {
                @Override
                public void onLoadContentFinished(DashboardContentView view, int resultCode, String errorMessage) {
                    if (resultCode == NPConst.RESULT_OK) {
                        m_contentBase.addView(view);

                        // The old view is hidden at once, and its removal is posted with a 1 ms
                        // delay so it is detached after this callback returns rather than during
                        // it.
                        if (m_content != null) {
                            final View old = m_content;
                            old.setVisibility(View.INVISIBLE);
                            
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    m_contentBase.removeView(old);
                                }
                            }, 1);
                        }
                        m_content = view;
                    } else {
                        // エラー表示
                        NPDialog.showAlertDialog(DashboardActivity.this, 
                                getString(R.string.nbpf_str_error_title), 
                                getString(R.string.nbpf_str_error_network,
                                        errorMessage), 
                                null);
                    }
                    mIndicatorAdapter.stopIndicator();
                }
            });
        }
        
    }
    
	/**
	 * 次のコンテンツを表示します。
	 * 
	 * @param nextContentId 表示するコンテンツのID
	 */
	public void nextContent(final int nextContentId) {
        // Public callers always go through the history-recording path, since historyForward is
        // false here.
        nextContent(nextContentId, false);
	}
	
	/**
	 * 次のコンテンツを表示します。
	 * 
	 * @param nextContentId 表示するコンテンツのID
	 * @param historyForward 表示するコンテンツを履歴的に進む方向か否か
	 */
	private void nextContent(final int nextContentId, final boolean historyForward) {
	    // コンテンツIDが前と同じ場合は、表示を更新しない
        if (nextContentId != m_contentId) {
            // m_contentId changes only after a successful load, so a tap on the tab that is
            // already shown does nothing; the tab highlight moves before loading starts.
            mIndicatorAdapter.startIndicator();
            changeTab(nextContentId);

            // アニメーションの準備
            final int startX = (m_content != null) ? m_content.getLeft() : 0;
            // Position and size are captured before the asynchronous load, so the slide uses the
            // layout as it was when the switch began. Example: a 720-pixel-wide base with the
            // current view at left 0 slides the new view from x 720 to 0 and the old one from 0 to
            // -720 over 500 ms.
            final int viewWidth = m_contentBase.getWidth();
            final int viewHeight = m_contentBase.getHeight();

            // コンテンツViewをアニメーションさせながら次のコンテンツに切り替える
            loadContentView(nextContentId, new DashboardContentView.OnLoadContentListener() {
                @Override
                public void onLoadContentFinished(DashboardContentView view, int resultCode, String errorMessage) {
                    if (resultCode == NPConst.RESULT_OK) {
                        int contentId = view.getContentId();
                        
                        m_contentBase.addView(view);
                        // Explicit layout gives the new view the base's full size at once, so its
                        // animation starts from a sized view.
                        view.layout(0, 0, viewWidth, viewHeight);
                        
                        // 次のコンテンツの表示アニメーションを設定
                        TranslateAnimation anim = new TranslateAnimation(viewWidth + startX, 0, 0, 0);
                        anim.setDuration(ANIMATION_DURATION);
                        // The end of the open animation stops the indicator started above, so on
                        // success the indicator spans the whole slide.
                        anim.setAnimationListener(mContentOpenAnimationListener);
                        view.startAnimation(anim);
                        
                        if (m_content != null) {
                            // 現在のコンテンツをアニメインで非表示にし、削除
                            m_animContent = m_content;
                            m_content.layout(0, 0, viewWidth, viewHeight);
                            TranslateAnimation a = new TranslateAnimation(startX, -viewWidth, 0, 0);
                            a.setDuration(ANIMATION_DURATION);
                            a.setAnimationListener(mContentCloseAnimationListener);
                            m_content.startAnimation(a);
                        }
                        m_content = view;
                        
                        // 選択コンテンツの情報を更新
                        if (!historyForward && contentId > 0 && m_contentId != contentId && enableHistory.get(contentId)) {
                            // The enclosing check records only forward moves to a different id
                            // listed in enableHistory; entries after the current index are dropped
                            // before the new id is appended. Example: [6, 3, 4] at index 1 showing
                            // 3, then opening 5, gives [6, 3, 5] at index 2.
                            if (m_historyIndex < m_histories.size() - 1) {
                                m_histories.subList(m_historyIndex + 1, m_histories.size()).clear();
                            }
                            m_histories.add(contentId);
                            m_historyIndex = m_histories.size() - 1;
                        }
                        // Set after the history check, because that check compares against the
                        // previous id.
                        m_contentId = contentId;
                    } else {
                        // エラー表示
                        NPDialog.showAlertDialog(DashboardActivity.this, 
                                getString(R.string.nbpf_str_error_title), 
                                getString(R.string.nbpf_str_error_network,
                                        errorMessage), 
                                null);
                        // On failure the old content and the history stay as they were, though the
                        // tab highlight has already moved.
                        mIndicatorAdapter.stopIndicator();
                    }
                    
                    printHistories();
                }
            });
        }
	}
	
	/**
	 * Logs every history entry and the index, and only when the config is in debug mode.
	 */
	private void printHistories() {
	    NPConfig config = FenvimexPlatform.getConfig();
        if (config.isDebug()) {
            for (int i = 0; i < m_histories.size(); i++) {
                NPLog.d("Platform", "h[" + i + "]=" + m_histories.get(i));
            }
            NPLog.d("Platform", "index=" + m_historyIndex);
        }
	}

    /**
     * 指定したIDのコンテンツを表示します。<br>
     * 履歴が既に存在することが前提です。
     * 
     * @param contentId IDに対応するコンテンツを表示します。
     */
    private void prevContent(final int contentId) {
        NPLog.d("Platform", "prevContent(" + contentId + ")");

        changeTab(contentId);
        
        mIndicatorAdapter.startIndicator();
        
        // アニメーションの準備
        final int startX = (m_content != null) ? m_content.getLeft() : 0;
        // Mirrors nextContent in the other direction: the new view enters from the left (from
        // -viewWidth + startX to 0) and the old one leaves to the right (from startX to
        // viewWidth). Example: width 720 and startX 0 give -720 to 0 and 0 to 720.
        final int viewWidth = m_contentBase.getWidth();
        final int viewHeight = m_contentBase.getHeight();

        // コンテンツViewをアニメーションさせながら前のコンテンツに切り替える
        loadContentView(contentId, new DashboardContentView.OnLoadContentListener() {
            @Override
            public void onLoadContentFinished(DashboardContentView view, int resultCode, String errorMessage) {
                if (resultCode == NPConst.RESULT_OK) {
                    int id = view.getContentId();
                    m_contentBase.addView(view);
                    view.layout(0, 0, viewWidth, viewHeight);
                    
                    // 次のコンテンツの表示アニメーションを設定
                    TranslateAnimation anim = new TranslateAnimation(-viewWidth + startX, 0, 0, 0);
                    anim.setDuration(ANIMATION_DURATION);
                    anim.setAnimationListener(mContentOpenAnimationListener);
                    view.startAnimation(anim);
                    
                    if (m_content != null) {
                        // 現在のコンテンツをアニメインで非表示にし、削除
                        m_animContent = m_content;
                        m_content.layout(0, 0, viewWidth, viewHeight);
                        TranslateAnimation a = new TranslateAnimation(startX, viewWidth, 0, 0);
                        a.setDuration(ANIMATION_DURATION);
                        a.setAnimationListener(mContentCloseAnimationListener);
                        m_content.startAnimation(a);
                    }
                    // Unlike nextContent, a successful back step leaves m_histories untouched,
                    // because doBack has already moved the index.
                    m_content = view;
   
                    // 選択コンテンツの情報を更新
                    m_contentId = id;
                } else {
                    // The content stays, so the back step doBack took is undone.
                    m_historyIndex++;
                    // エラー表示
                    NPDialog.showAlertDialog(DashboardActivity.this, 
                            getString(R.string.nbpf_str_error_title), 
                            getString(R.string.nbpf_str_error_network,
                                    errorMessage), 
                            null);
                    mIndicatorAdapter.stopIndicator();
                }
            }
        });
    }

	/**
	 * コンテンツIDに該当するタブ（ボタン）の表示状態を更新します。
	 * 
	 * @param contentId コンテンツID
	 */
	private void changeTab(int contentId) {
	    
	    class ButtonInfo {
	        public int buttonId;
	        public int labelId;
	        public int offBgId;
	        public int onBgId;
	        public ButtonInfo(int buttonId, int labelId, int offBgId, int onBgId) {
	            this.buttonId = buttonId;
	            this.labelId = labelId;
	            this.offBgId = offBgId;
	            this.onBgId = onBgId;
            }
	    }
	    ButtonInfo[] buttonInfo = null;
	    boolean enableGameList = (FenvimexPlatform.getConfig().isEnableGameList());
	    // With the game list enabled there are four tabs and the game tab holds the left-edge
	    // backgrounds; when it is disabled the game base is hidden and linkage takes the left-edge
	    // backgrounds.
	    if (enableGameList) {
	        buttonInfo = new ButtonInfo[] {
	            new ButtonInfo(R.id.nbpf_btn_game,      R.id.nbpf_label_game,      R.drawable.nbpf_tab_left_off_selector,   R.drawable.nbpf_tab_left_on_selector),
	            new ButtonInfo(R.id.nbpf_btn_linkage,   R.id.nbpf_label_linkage,   R.drawable.nbpf_tab_center_off_selector, R.drawable.nbpf_tab_center_on_selector),
	            new ButtonInfo(R.id.nbpf_btn_migration, R.id.nbpf_label_migration, R.drawable.nbpf_tab_center_off_selector, R.drawable.nbpf_tab_center_on_selector),
	            new ButtonInfo(R.id.nbpf_btn_support,   R.id.nbpf_label_support,   R.drawable.nbpf_tab_right_off_selector,  R.drawable.nbpf_tab_right_on_selector),
	        };
	        View base = findViewById(R.id.nbpf_base_game);
	        base.setVisibility(View.VISIBLE);
	    } else {
            buttonInfo = new ButtonInfo[] {
                new ButtonInfo(R.id.nbpf_btn_linkage,   R.id.nbpf_label_linkage,   R.drawable.nbpf_tab_left_off_selector,   R.drawable.nbpf_tab_left_on_selector),
                new ButtonInfo(R.id.nbpf_btn_migration, R.id.nbpf_label_migration, R.drawable.nbpf_tab_center_off_selector, R.drawable.nbpf_tab_center_on_selector),
                new ButtonInfo(R.id.nbpf_btn_support,   R.id.nbpf_label_support,   R.drawable.nbpf_tab_right_off_selector,  R.drawable.nbpf_tab_right_on_selector),
            };
	        View base = findViewById(R.id.nbpf_base_game);
            base.setVisibility(View.GONE);
	    }
	    
	    for (int i = 0; i < buttonInfo.length; ++i) {
	        Button button = (Button)findViewById(buttonInfo[i].buttonId);
	        TextView label = (TextView)findViewById(buttonInfo[i].labelId);
	        // Content ids 2 and 5 both light the support tab; an id with no tab, such as 1 or 7,
	        // leaves every tab off.
	        if ((contentId == 3 && buttonInfo[i].buttonId == R.id.nbpf_btn_linkage) ||
                (contentId == 4 && buttonInfo[i].buttonId == R.id.nbpf_btn_migration) ||
                ((contentId == 2 || contentId == 5) && buttonInfo[i].buttonId == R.id.nbpf_btn_support) ||
                (contentId == 6 && buttonInfo[i].buttonId == R.id.nbpf_btn_game)) {
	            button.setBackgroundResource(buttonInfo[i].onBgId);
	            label.setTextColor(getResources().getColor(R.color.nbpf_color_button_font));
	        } else {
	            button.setBackgroundResource(buttonInfo[i].offBgId);
                label.setTextColor(getResources().getColor(R.color.nbpf_color_button_off_font));
	        }
	    }
	}

	/**
	 * 表示コンテンツViewの開くアニメーションのリスナ<br>
	 * 開くアニメーションが終了した際にインジケータを停止します。
	 */
	Animation.AnimationListener mContentOpenAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		    // Stops the indicator that nextContent or prevContent started, once the new content
		    // has slid in.
		    mIndicatorAdapter.stopIndicator();
		}
	};

	/**
	 * 遷移元の表示コンテンツViewの閉じるアニメーションのリスナ<br>
	 * 閉じるアニメーションが終わったら、遷移元のViewをコンテンツベースから削除します。
	 */
	Animation.AnimationListener mContentCloseAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		    // Hides the view first, then posts its removal by 1 ms so it is not detached inside
		    // the animation callback; the runnable removes whatever m_animContent holds when it
		    // runs.
		    m_animContent.setVisibility(View.INVISIBLE);
		    
		    new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_contentBase.removeView(m_animContent);
                }
            }, 1);
		}
	};

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Taps are ignored while the indicator reports active; this class starts the indicator
		    // for every profile fetch, content load and slide.
		    if (mIndicatorAdapter.isActive()) {
		        return;
		    }
		    
			int id = v.getId();
			// The support tab opens content 5, the FAQ view, which changeTab also highlights as
			// support.
			if (id == R.id.nbpf_btn_close) {
				// クローズボタン
				doClose();
			} else if (id == R.id.nbpf_btn_game) {
				// ゲーム一覧ボタン
				nextContent(6);
			} else if (id == R.id.nbpf_btn_linkage) {
				// アカウント連携ボタン
				nextContent(3);
			} else if (id == R.id.nbpf_btn_migration) {
				// データ引き継ぎボタン
				nextContent(4);
			} else if (id == R.id.nbpf_btn_support) {
				// サポートボタン
				nextContent(5);
			}
		}
	};

	/**
	 * Menu selections are content ids passed straight to nextContent; 0 means no selection and is
	 * ignored.
	 */
	DashboardRootMenuView.Listener mOnMenuListener = new DashboardRootMenuView.Listener() {
        @Override
        public void onMenuSelected(DashboardRootMenuView menu, int menuId) {
            if (menuId != 0) {
                nextContent(menuId);
            }
        }
	};
    
    @Override
    public void finish() {
        super.finish();
        
        // Called after super.finish so that the close-down exit animation replaces the default
        // transition.
        overridePendingTransition(R.anim.nbpf_dashboard_activity_none, R.anim.nbpf_dashboard_activity_close_down);
        
        // The shared FAQ and games documents are cleared on every finish, whether it comes from
        // the close button or the back key.
        FaqDocument.getInstance().clear();
        GamesDocument.getInstance().clear();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on to FenvimexPlatform, and its boolean return does not change
        // anything here.
        super.onActivityResult(requestCode, resultCode, data);
        
        // 結果をプラットフォームに渡す
        if (FenvimexPlatform.onActivityResult(requestCode, resultCode, data)) {
        }
    }

}
