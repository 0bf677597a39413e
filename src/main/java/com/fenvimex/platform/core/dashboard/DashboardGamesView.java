/*
 * Shows the game catalogue as a vertical list of rows inside a dashboard content page. loadContent
 * either asks the connection for the game list or, when the shared GamesDocument already holds it,
 * schedules the build for shortly afterwards; both paths end in setupView. setupView reads the
 * GamesDocument singleton, leaves out the running app's own package, and puts a separator line
 * between rows. Each GameView row shows a play or install button depending on the game's installed
 * state when the row was built.
 */
package com.fenvimex.platform.core.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvimex.platform.NPLog;
import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.GameInfo;
import com.fenvimex.platform.api.GamesDocument;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.dialog.NPDialog;

import java.util.ArrayList;
import java.util.List;

public class DashboardGamesView extends DashboardContentView {
	
	/**
	 * Container inflated once in setupLayout. setupView looks up its error text in the failure
	 * case and empties it before adding rows in the success case.
	 */
	ViewGroup mGamesInner = null;
	/**
	 * Rows added by the current load. The list is recreated on every loadContent, and its size
	 * decides whether a separator goes before the next row.
	 */
	List<GameView> mGameViewList = null;	
	boolean	mLoading = false;
	
	public DashboardGamesView(DashboardActivity dashboard, IndicatorAdapter indicatorAdapter) {
		// Content id 6 is the id the root menu reports for its game button.
		super(dashboard, 6, indicatorAdapter);
		
		setupLayout();
	}
	
	private void setupLayout() {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGamesInner = (ViewGroup)inflater.inflate(R.layout.nbpf_dashboard_games, null);
		addContentView(mGamesInner, R.string.nbpf_str_games_title, R.drawable.nbpf_icon_game, true, false);

	}
	
	@Override
	public void loadContent(final OnLoadContentListener listener) {
		GamesDocument gamesDoc = GamesDocument.getInstance();
		// Reset before loading so that separator counting starts from zero each time.
		mGameViewList = new ArrayList<DashboardGamesView.GameView>();
		
		// Even when the list is already loaded, the build runs 50 ms later through a Handler, so
		// the listener is always called after loadContent returns. The status code is then passed
		// as 0.
		if (!gamesDoc.isLoaded()) {
			loadGameList(listener);
		} else {
			Handler task = new Handler();
			task.postDelayed(new Runnable() {
				@Override
				public void run() {
					setupView(listener, NPConst.RESULT_OK, 0);
				}
				
			}, 50);
		}
	}
			
	private void loadGameList(final OnLoadContentListener listener)
	{
		NPConnection connection = FenvimexPlatform.getConnection();
		connection.requestGameList(new NPConnection.OnSendRequestListener() {
			@Override
			public void onRequestCompleted(NPConnection.ConnectionResult result) {
				// setupView decides success by GamesDocument.isLoaded(), not by resultCode;
				// resultCode only picks the error message.
				setupView(listener, result.resultCode, result.statusCode);
			}
		});
	}
	
	private void setupView(OnLoadContentListener listener, int resultCode, int statusCode) {
		GamesDocument gamesDoc = GamesDocument.getInstance();
		Context context = getContext();
		if (!gamesDoc.isLoaded()) {
			// The listener is told the load finished with RESULT_OK even on failure; the error is
			// reported through the error text and an alert instead.
			listener.onLoadContentFinished(this, NPConst.RESULT_OK, null);
			String message;
			// A timeout selects the network message; any other result, including OK with no
			// document loaded, selects the not-found message.
			if (resultCode == NPConst.RESULT_ERROR_TIMEOUT) {
				message = context.getString(R.string.nbpf_str_games_error_network);
			} else {
				message = context.getString(R.string.nbpf_str_games_error_not_found);
			}
			TextView textView = (TextView)mGamesInner.findViewById(R.id.nbpf_games_error);
			textView.setText(message);
			NPDialog.showAlertDialog(context, 
	                context.getString(R.string.nbpf_str_error_title), 
	    		    message,
	                null);
		} else {
			// Removes everything from the container, including the error text and any rows from an
			// earlier load, before rebuilding.
			mGamesInner.removeAllViews();
			mLoading = true;
			
			Resources resources = context.getResources();
			Drawable contentLine = resources.getDrawable(R.drawable.nbpf_content_line);
			int contentLineMargin = resources.getDimensionPixelSize(R.dimen.npbf_games_margin);
			
			List<GameInfo> games = gamesDoc.getGames();
			if (games != null) {
				for (GameInfo game : games) {
					NPLog.d("Platform", "game: " + game.getName());
					// Skips a game whose scheme equals this app's package name, so the host game
					// is not listed.
					if (!context.getPackageName().equals(game.getScheme())) {
						GameView gameView = new GameView(context, game);
						// A separator goes only before the second and later added rows. With 3
						// listed games the result is row, line, row, line, row, and each line has
						// contentLineMargin above and below. Skipped games add neither.
						if (mGameViewList.size() > 0) {
							ImageView imageView = new ImageView(context);
							imageView.setImageDrawable(contentLine);
							LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParam.setMargins(0, contentLineMargin, 0, contentLineMargin);
							mGamesInner.addView(imageView, layoutParam);
						}
						mGameViewList.add(gameView);
						mGamesInner.addView(gameView);
					}
				}
			}
			listener.onLoadContentFinished(this, NPConst.RESULT_OK, null);
		}
	}
	
	/**
	 * One catalogue row: the inflated item layout inside a FrameLayout, with the game and its
	 * installed flag captured when the row is built.
	 */
	class GameView extends FrameLayout {
		private GameInfo mGameInfo = null;
		private boolean mIsInstalled = false;
		public GameView(Context context, GameInfo game) {
			super(context);
			this.initialize(game);
		}
		
		private void initialize(final GameInfo game) {
			mGameInfo = game;
			LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.nbpf_dashboard_games_item, null);
			
			TextView title = (TextView)view.findViewById(R.id.nbpf_games_title);
			title.setText(game.getTitle());
			
			TextView titleTag = (TextView)view.findViewById(R.id.nbpf_games_title_tag);
			String titleTagStr = game.getTitleTag();
			// The tag is shown only when it is non-null and non-empty. Otherwise it is GONE, so it
			// takes up no space.
			if (titleTagStr != null && !titleTagStr.equals("")) {
				titleTag.setVisibility(View.VISIBLE);
				titleTag.setText(titleTagStr);
			} else {
				titleTag.setVisibility(View.GONE);
			}
			
			TextView description = (TextView)view.findViewById(R.id.nbpf_games_description);
			description.setText(game.getDescription());

			
			// Create Game Icon
			DLImageView dlImage = new DLImageView(this.getContext());
			// The default icon stays visible until the download replaces it.
			dlImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.nbpf_icon_default));
			dlImage.startDownload(game.getImageUrl(), true);
			
			ViewGroup iconBase = (ViewGroup)view.findViewById(R.id.nbpf_games_icon_base);
			// Clears any placeholder children of the icon slot before the downloadable image is
			// added to fill it.
			iconBase.removeAllViews();
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			layoutParam.setMargins(0, 0, 0, 0);
			iconBase.addView(dlImage, layoutParam);
			
			// Action button
			Button button = (Button)view.findViewById(R.id.nbpf_games_item_action);
			// Read once. The button text, colours and click action keep this value until the row
			// is rebuilt.
			mIsInstalled = game.isInstalled();
			if (mIsInstalled) {
				button.setText(R.string.nbpf_str_games_play);
				button.setTextColor(getResources().getColor(R.color.nbpf_color_button_off_font));
				button.setBackgroundResource(R.drawable.nbpf_button_game_play_selector);
			} else {
				button.setText(R.string.nbpf_str_games_install);
				button.setTextColor(getResources().getColor(R.color.nbpf_color_button_font));
				button.setBackgroundResource(R.drawable.nbpf_button_game_install_selector);
			}
			
			this.addView(view);
			Button btn = (Button)this.findViewById(R.id.nbpf_games_item_action);
			btn.setOnClickListener(this.mOnClickListener);
		}

		private View.OnClickListener mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// View action
				if (id == R.id.nbpf_games_item_action) {
					Context context = getContext();
					// An installed game whose scheme is this app's package finishes the current
					// Activity instead of launching it. The cast requires the row's context to be
					// an Activity.
					if (mIsInstalled) {
						if (context.getPackageName().equals(mGameInfo.getScheme())) {
							((Activity)context).finish();
						} else {
							mGameInfo.launch();
						}
					} else {
						// Games that are not installed open the store page instead.
						mGameInfo.showStore();
					}
				}
			}
		};
	}
}
