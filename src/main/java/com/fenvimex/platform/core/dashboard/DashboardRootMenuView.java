/*
 * Animated pop-out menu with one open button and six item buttons that fly out of the open
 * button's position, and back into it, while spinning. initialize() copies each item button's
 * width, height and global position, so it should run once layout has been measured. It does this
 * only once. setupButtons replaces every item button with a copy placed by absolute margins in
 * this frame and hides the inflated original. m_menuStatus goes CLOSED, MOVING, OPENED and back
 * again; taps on the open button are ignored while it is MOVING. Picking an item closes the menu
 * and reports a content id to the Listener.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenvimex.platform.R;
import com.fenvimex.platform.core.CoreUtilities;

public class DashboardRootMenuView extends FrameLayout {
	/**
	 * Length in milliseconds of every open and close animation.
	 */
	private static final int MENU_DURATION = 400;
	/**
	 * Size of m_menuButtons. Index 0 is the open button, and the assignment order in setupButtons
	 * fixes the other indices.
	 */
	private static final int NUM_BUTTONS = 7;
	private static final int BTN_MENU = 0;
	
	
	public interface Listener {
		public void onMenuSelected(DashboardRootMenuView menu, int id);
	}
	
	public enum MenuStatus {
		CLOSED,
		OPENED,
		MOVING,
	};
	
	/**
	 * Pairs a button with the global position captured when the pair is created. The position is
	 * not updated when setupButtons swaps in the copy, so the copy keeps the original's
	 * coordinates.
	 */
	class ButtonInfo {
		Button m_button;
		Point m_pos;
		ButtonInfo(Button button) {
			m_button = button;
			m_pos = CoreUtilities.getGlobalPosition(m_button);	
		};
	}
	
	private ButtonInfo[] m_menuButtons;
	private Listener m_listener = null;;
	private MenuStatus m_menuStatus = MenuStatus.CLOSED;
	/**
	 * Stops a second initialize() call from copying and adding the buttons again.
	 */
	private boolean m_isInitialized = false;
	
	public DashboardRootMenuView(Context context) {
		super(context);
		setupLayout();
	}
	
	public DashboardRootMenuView(Context context, AttributeSet attrs) {
	    super(context, attrs);
		setupLayout();
	}

	public DashboardRootMenuView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
		setupLayout();
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}
	
	public void initialize() {
		if (!m_isInitialized) {
			setupButtons();
			this.setOnTouchListener(mOnTouchEventListener);
			m_isInitialized = true;	
		}
	}
	
	public boolean isOpened() {
		return (m_menuStatus == MenuStatus.OPENED);
	}

	public boolean isClosed() {
		return (m_menuStatus == MenuStatus.CLOSED);
	}
	
	/**
	 * Changes only the flag, with no animation or visibility change. Set before initialize(),
	 * OPENED makes the copies start visible with the menu background.
	 */
	public void setStatus(MenuStatus status) {
		m_menuStatus = status;
	}
	
	private void setupLayout() {
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.nbpf_dashboard_root_menu, null);
		this.addView(view);
		// Kept invisible until setupButtons has placed the copies and makes the frame visible.
		this.setVisibility(View.INVISIBLE);
		
	}
	
	private void setupButtons() {
		m_menuButtons = new ButtonInfo[NUM_BUTTONS];
		
		int i = 0;
		m_menuButtons[i++] = new ButtonInfo((Button)this.findViewById(R.id.nbpf_btn_menu_open));
		m_menuButtons[i++] = new ButtonInfo((Button)this.findViewById(R.id.nbpf_btn_migration));
		m_menuButtons[i++] = new ButtonInfo((Button)this.findViewById(R.id.nbpf_btn_support));
		m_menuButtons[i++] = new ButtonInfo((Button)this.findViewById(R.id.nbpf_btn_friend));
		m_menuButtons[i++] = new ButtonInfo((Button)this.findViewById(R.id.nbpf_btn_profile));
		m_menuButtons[i++] = new ButtonInfo((Button)this.findViewById(R.id.nbpf_btn_game));
		m_menuButtons[i++] = new ButtonInfo((Button)this.findViewById(R.id.nbpf_btn_top));
		
		// The open button at index 0 stays the original inflated button; only the item buttons are
		// replaced.
		for (i=0; i<NUM_BUTTONS; i++) {
			if (i == BTN_MENU) {
				continue;
			}
			Button orgButton = m_menuButtons[i].m_button;
			
			// Create new button 
			Button button = new Button(this.getContext());
			// The copy keeps the original id so the click listener's id checks still match.
			button.setId(orgButton.getId());
			CoreUtilities.setViewBackground(button, orgButton.getBackground());
			
			// Prepare position param
			orgButton.setVisibility(View.GONE);
			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(orgButton.getWidth(), orgButton.getHeight());
			layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
			// Uses the captured global position as left and top margins, at the same size as the
			// original.
			layoutParam.setMargins(m_menuButtons[i].m_pos.x, m_menuButtons[i].m_pos.y, 0, 0);
			
			this.addView(button, layoutParam);
			m_menuButtons[i].m_button = button;
			if (m_menuStatus != MenuStatus.OPENED) {
				m_menuButtons[i].m_button.setVisibility(View.INVISIBLE);
			}
		}

		// All seven buttons, including the original open button, share one click listener.
		for (i=0; i<NUM_BUTTONS; i++) {
			m_menuButtons[i].m_button.setOnClickListener(mOnClickListener);
		}
		
		if (m_menuStatus == MenuStatus.OPENED) {
			setBg();
		}
		setVisibility(View.VISIBLE);
	}
	
	private void setBg() {
		this.setBackgroundColor(this.getResources().getColor(R.color.nbpf_color_menu_bg));
	}
	
	private void clearBg() {
		this.setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void openMenu() {
		m_menuStatus = MenuStatus.MOVING;
		
		setBg();
		ButtonInfo btnMenu = m_menuButtons[BTN_MENU];
		AnimationSet animation = null;
		
		// Each item starts at the open button's offset and travels to its own spot, spinning 1080°
		// about its centre. For example, with the open button at (20, 500) and an item at (20,
		// 300), the item starts 200 px lower and moves up to 0.
		for (int i=1; i<NUM_BUTTONS; i++) {
			ButtonInfo button = m_menuButtons[i];
			button.m_button.setVisibility(View.VISIBLE);
			animation = new AnimationSet(true);
			TranslateAnimation translate = new TranslateAnimation(btnMenu.m_pos.x - button.m_pos.x, 0, btnMenu.m_pos.y - button.m_pos.y, 0);
			RotateAnimation rotate = new RotateAnimation(0, 360*3, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animation.addAnimation(rotate);
			animation.addAnimation(translate);
			animation.setDuration(MENU_DURATION);
			button.m_button.startAnimation(animation);
		}
		// Only the last item's animation gets the listener. All items start together with the same
		// duration, so its end marks the menu OPENED.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				m_menuStatus = MenuStatus.OPENED;
			}
		});
	}
	
	public void closeMenu() {
		m_menuStatus = MenuStatus.MOVING;
		ButtonInfo btnMenu = m_menuButtons[BTN_MENU];
		AnimationSet animation = null;
		
		for (int i=1; i<NUM_BUTTONS; i++) {
			ButtonInfo button = m_menuButtons[i];
			button.m_button.setVisibility(View.VISIBLE);
			animation = new AnimationSet(true);
			// The reverse of openMenu: each item moves from its own spot to the open button's
			// position and unwinds its three turns.
			TranslateAnimation translate = new TranslateAnimation(0, btnMenu.m_pos.x - button.m_pos.x, 0, btnMenu.m_pos.y - button.m_pos.y);
			RotateAnimation rotate = new RotateAnimation(360*3, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			animation.addAnimation(rotate);
			animation.addAnimation(translate);
			animation.setDuration(MENU_DURATION);
			button.m_button.startAnimation(animation);
		}
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The animations do not keep their end state, so the items would jump back to
				// their own spots. They are hidden here and the background is cleared.
				m_menuStatus = MenuStatus.CLOSED;
				for (int i=1; i<NUM_BUTTONS; i++) {
					ButtonInfo button = m_menuButtons[i];
					button.m_button.setVisibility(View.GONE);
				}
				clearBg();
			}
		});
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.nbpf_btn_menu_open) {
				// While MOVING, taps on the open button do nothing.
				switch (m_menuStatus) {
				case CLOSED:
					openMenu();
					break;
				case OPENED:
					closeMenu();
					break;
				}
			} else {
				// Item taps act only when the menu is fully open. The content ids match those used
				// by the dashboard content views: 6 for games and 2 for support.
				if (m_menuStatus == MenuStatus.OPENED) {
					closeMenu();
					// Ids without a mapping, such as friend, report content id 0 to the listener.
					int contentId = 0;
					if (id == R.id.nbpf_btn_top) {
						contentId = 1;
					} else
					if (id == R.id.nbpf_btn_game) {
						contentId = 6;
					} else
					if (id == R.id.nbpf_btn_profile) {
						contentId = 7;
					} else
					if (id == R.id.nbpf_btn_migration) {
						contentId = 4;
					} else
					if (id == R.id.nbpf_btn_support) {
						contentId = 2;
					}
					if (m_listener != null) {
						m_listener.onMenuSelected(DashboardRootMenuView.this, contentId);
					}
				}
			}
		}
	};
		
	View.OnTouchListener mOnTouchEventListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			// A touch on the frame around the buttons closes an open menu and consumes the event;
			// otherwise it returns false so the touch passes on.
			if (m_menuStatus == MenuStatus.OPENED) {
				closeMenu();
				ret = true;
			}
			return ret;
		}
	};
}
