package com.fenvimex.platform.social;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.fenvimex.platform.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Base class for one social network, where subclasses supply the *Impl calls and report results
 * through the on*Completed methods.
 */
public abstract class SocialManager {

  //==========
  //
  // Member Data
  //
  //==========

  private WeakReference<Activity> mRefActivity = null;
  /**
   * Weak references keep the manager from holding the activity or view in memory.
   */
  private WeakReference<GLSurfaceView> mRefGLView = null;
  private SnsType mType = null;
  private Listener mDefaultListener = null;
  private LoginListener mLoginListener = null;
  private LogoutListener mLogoutListener = null;
  private UserInfoListener mUserInfoListener = null;
  private FriendListListener mFriendListener = null;
  private PublishFeedListener mPublishListener = null;
  private DirectMessageListener mDirectMessageListener = null;

  protected UserInfo mUserInfo = null;
  protected List<UserInfo> mFriendList = null;
  protected InviteInfo mInviteInfo = null;
  protected List<InviteInfo> mInviteList = null;
  /**
   * Static, so one image is shared by all managers until cleared.
   */
  protected static Bitmap mPublishImage = null;

  public static void setPublishImage(Bitmap bitmap) { mPublishImage = bitmap; }
  public static Bitmap getPublishImage() { return mPublishImage; }
  public static void clearPublishImage() { mPublishImage = null; }


  //==========
  //
  // Inner Types
  //
  //==========

  /**
   * Constant value for SnsType
   */
  public static enum SnsType {
    TYPE_FACEBOOK,
    TYPE_TWITTER,
    TYPE_RENREN,
    TYPE_WEIBO,
    TYPE_GOOGLE_PLUS
  }

  /**
   * Constant value for ResultCode
   */
  public static enum ResultCode {
    RESULT_SUCCESS,
    RESULT_FAILURE,
    RESULT_NOT_IMPLEMENTED,
    RESULT_CANCELED,
    RESULT_REJECTED,
    RESULT_NO_ACCOUNT
  }

  /**
   * User information
   */
  public class UserInfo {
    public String userId = null;
    public String name = null;

    public UserInfo() {
    }

    public UserInfo(String userId, String name) {
      this.userId = userId;
      this.name = name;
    }
  }

  /**
   * Invite information
   */
  public class InviteInfo {
    public String id = null;
    public String message = null;
    public UserInfo from = null;
    public List<UserInfo> to = null;

    public InviteInfo() {
    }

    public InviteInfo(String id, String message, UserInfo from, List<UserInfo> to) {
      this.id = id;
      this.message = message;
      this.from = from;
      this.to = to;
    }
  }

  /**
   * Interface to access SNS
   */
  public interface LoginListener {
    void onLoginCompleted(SocialManager sm, ResultCode resultCode, UserInfo info);
  }

  public interface LogoutListener {
    void onLogoutCompleted(SocialManager sm, ResultCode resultCode);
  }

  public interface UserInfoListener {
    void onUserInfoCompleted(SocialManager sm, ResultCode resultCode, UserInfo info);
  }

  public interface FriendListListener {
    void onFriendListCompleted(SocialManager sm, ResultCode resultCode, long cursor, List<UserInfo> infoList);
  }

  public interface PublishFeedListener {
    void onPublishFeedCompleted(SocialManager sm, ResultCode resultCode);
  }

  public interface DirectMessageListener {
    void onSendDirectMessageCompleted(SocialManager sm, ResultCode resultCode);
  }

  /**
   * Interface to receive result from SNS
   */
  public interface Listener {
    void onLoginCompleted(SocialManager sm, ResultCode resultCode, UserInfo info);
    void onLogoutCompleted(SocialManager sm, ResultCode resultCode);

    void onUserInfoCompleted(SocialManager sm, ResultCode resultCode, UserInfo info);
    void onFriendListCompleted(SocialManager sm, ResultCode resultCode, long cursor, List<UserInfo> infoList);

    void onPublishFeedCompleted(SocialManager sm, ResultCode resultCode);
    void onSendDirectMessageCompleted(SocialManager sm, ResultCode resultCode);
  }

  //==========
  //
  // Constructor
  //
  //==========

  /**
   * Constructor
   *
   * @param type Target SNS type
   * @param activity Reference to the UI activity
   */
  protected SocialManager(SnsType type, Activity activity) {
    mType = type;
    mRefActivity = new WeakReference<Activity>(activity);
  }


  //==========
  //
  // Get Social Information
  //
  //==========

  /**
   * Get type of this social manager
   *
   * @return type
   */
  public SnsType getType() {
    return mType;
  }

  /**
   * Get string name of specified SNS
   *
   * @param context
   * @param type Social network type
   * @return string name
   */
  public static String getSnsName(Context context, SnsType type) {
    // SNS types with no case here, such as TYPE_GOOGLE_PLUS, return the literal string "null".
    String name = "null";
    switch (type) {
      case TYPE_FACEBOOK:
        name = context.getString(R.string.nbpf_str_facebook);
        break;
      case TYPE_TWITTER:
        name = context.getString(R.string.nbpf_str_twitter);
        break;
      case TYPE_RENREN:
        name = context.getString(R.string.nbpf_str_renren);
        break;
      case TYPE_WEIBO:
        name = context.getString(R.string.nbpf_str_weibo);
        break;
    }
    return name;
  }

  /**
   * Get string name of this SNS
   */
  public String getSnsName() {
    return getSnsName(getActivity(), mType);
  }

  /**
   * Get icon resource ID of specified SNS
   */
  public static int getSnsIcon(SnsType type) {
    // Types without an icon return -1.
    int resId = -1;
    switch (type) {
      case TYPE_FACEBOOK:
        resId = R.drawable.nbpf_icon_facebook;
        break;
      case TYPE_TWITTER:
        resId = R.drawable.nbpf_icon_twitter;
        break;
      case TYPE_RENREN:
        resId = R.drawable.nbpf_icon_renren;
        break;
      case TYPE_WEIBO:
        resId = R.drawable.nbpf_icon_weibo;
        break;
    }
    return resId;
  }

  /**
   * Get icon resource ID of this SNS
   */
  public int getSnsIcon() {
    return getSnsIcon(mType);
  }


  //==========
  //
  // Implemented Method
  //
  //==========

  /**
   * Set common listener for social network access
   *
   * @param listener
   * @param view GLSurfaceView reference to execute listener on the OpenGL thread
   */
  public void setListener(Listener listener, GLSurfaceView view) {
    // The GL view is only replaced when one is given, so a null view keeps any previous one.
    mDefaultListener = listener;
    if (view != null) {
      mRefGLView = new WeakReference<GLSurfaceView>(view);
    }
  }

  /**
   * Set common listener for social network access
   *
   * @param listener
   */
  public void setListener(Listener listener) {
    // Leaves any earlier GL view in place, so callbacks still go to the GL thread if one was set
    // before.
    mDefaultListener = listener;
  }

  /**
   * Get reference to the UI activity
   * @return activity, or null if it is no longer available
   */
  protected Activity getActivity() {
    // May be null once the activity has been garbage collected.
    return (mRefActivity != null) ? mRefActivity.get() : null;
  }


  //==========
  //
  // Common Interface
  //
  //==========

  /**
   * Login to SNS
   */
  public final void login() {
    login(null);
  }

  /**
   * Login to SNS
   */
  public final void login(final LoginListener listener) {
    // Replaces any pending one-shot login listener, so an earlier request's listener never gets
    // its callback.
    mLoginListener = listener;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Clears the cached user so getUserInfo returns null until the new login fills it.
        mUserInfo = null;
        loginImpl();
      }
    });
  }

  /**
   * Get user information
   *
   * @note This method will return a value that is set after the SNS access.
   */
  public UserInfo getUserInfo() {
    return mUserInfo;
  }


  /**
   * Get logged in state
   *
   * @return true = logged in state
   */
  public abstract boolean isLoggedIn();

  /**
   * Get access token
   *
   * @return access token
   */
  public abstract AccessToken getAccessToken();


  /**
   * Logout from SNS
   */
  public final void logout() {
    logout(null);
  }

  /**
   * Logout from SNS
   */
  public final void logout(final LogoutListener listener) {
    mLogoutListener = listener;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        logoutImpl();
      }
    });
  }


  /**
   * Request user information
   */
  public final void requestUserInfo() {
    requestUserInfo(null);
  }

  /**
   * Request user information
   */
  public final void requestUserInfo(final UserInfoListener listener) {
    mUserInfoListener = listener;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        requestUserInfoImpl();
      }
    });
  }


  /**
   * Request friend list
   *
   * @param cursor Cursor
   */
  public final void requestFriendList(long cursor) {
    requestFriendList(cursor, null);
  }

  /**
   * Request friend list
   *
   * @param cursor Cursor
   */
  public final void requestFriendList(final long cursor, final FriendListListener listener) {
    // Each request stores one listener; a second call before completion overwrites the first.
    mFriendListener = listener;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Cleared before the request so stale results are not handed to the callback.
        mFriendList = null;
        requestFriendListImpl(cursor);
      }
    });
  }

  /**
   * Get friend list
   *
   * @return friend information list
   * @note This method will return a value that is set after the SNS access.
   */
  public List<UserInfo> getFriendList() {
    return mFriendList;
  }


  /**
   * Publish a message
   *
   * @param message Message
   * @param name Name of application
   * @param iconUrl Application That's included in the message to an icon image Url
   * @param caption Name of person included in the message
   * @param description The message.
   * @param link Destination when clicking on the message.
   */
  public final void publishFeed(final String message, final String name, final String iconUrl, final String caption, final String description, final String link) {
    publishFeed(message, name, iconUrl, caption, description, link, null);
  }

  /**
   * Publish a message
   *
   * @param message Message
   * @param name Name of application
   * @param iconUrl Application That's included in the message to an icon image Url
   * @param caption Name of person included in the message
   * @param description The message.
   * @param link Destination when clicking on the message.
   */
  public final void publishFeed(final String message, final String name, final String iconUrl, final String caption, final String description, final String link, PublishFeedListener listener) {
    mPublishListener = listener;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        publishFeedImpl(message, name, iconUrl, caption, description, link);
      }
    });
  }

  /**
   * Publish a message
   *
   * @param message Message
   */
  public final void publishFeed(final String message) {
    // The cast picks the listener overload instead of the Bitmap one.
    publishFeed(message, (PublishFeedListener)null);
  }

  /**
   * Publish a message
   *
   * @param message Message
   */
  public final void publishFeed(final String message, PublishFeedListener listener) {
    mPublishListener = listener;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        publishFeedImpl(message);
      }
    });
  }


  /**
   * Publish a message
   *
   * @param message Message
   * @param bitmap Image
   */
  public final void publishFeed(final String message, final Bitmap bitmap) {
    publishFeed(message, bitmap, null);
  }

  /**
   * Publish a message
   *
   * @param message Message
   * @param bitmap Image
   */
  public final void publishFeed(final String message, final Bitmap bitmap, PublishFeedListener listener) {
    mPublishListener = listener;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        publishFeedImpl(message, bitmap);
      }
    });
  }


  /**
   * Send a direct message
   *
   * @param message Message
   * @param name Name of application
   * @param iconUrl Application That's included in the message to an icon image Url
   * @param caption Name of person included in the message
   * @param description The message.
   * @param link Destination when clicking on the message.
   */
  public void sendDirectMessage(final String message, final String name, final String iconUrl, final String caption, final String description, final String link, DirectMessageListener listener) {
    mDirectMessageListener = listener;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        sendDirectMessageImpl(message, name, iconUrl, caption, description, link);
      }
    });
  }
  /**
   * Send a direct message
   *
   * @param message Message
   * @param to Recipient
   */
  public void sendDirectMessage(final String message, final List<String> to, DirectMessageListener listener) {
    mDirectMessageListener = listener;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        sendDirectMessageImpl(message, to);
      }
    });
  }


  //==========
  //
  // Common Impl
  //
  //==========

  /**
   * Login to SNS
   */
  protected abstract void loginImpl();

  /**
   * Logout from SNS
   */
  protected abstract void logoutImpl();


  /**
   * Called when login is completed
   *
   * @param resultCode Result code
   */
  protected void onLoginCompleted(final ResultCode resultCode) {
    // Skips posting any callback when neither listener is set.
    if (mDefaultListener != null || mLoginListener != null) {
      runOnTargetThread(new Runnable() {
        @Override
        public void run() {
          // A per-call listener takes priority and is used once; only without one does the default
          // listener receive the result.
          if (mLoginListener != null) {
            mLoginListener.onLoginCompleted(SocialManager.this, resultCode, getUserInfo());
            mLoginListener = null;
          } else if (mDefaultListener != null) {
            mDefaultListener.onLoginCompleted(SocialManager.this, resultCode, getUserInfo());
          }
        }
      });
    }
  }

  /**
   * Called when logout is completed
   *
   * @param resultCode Result code
   */
  protected void onLogoutCompleted(final ResultCode resultCode) {
    if (mDefaultListener != null || mLogoutListener != null) {
      runOnTargetThread(new Runnable() {
        @Override
        public void run() {
          if (mLogoutListener != null) {
            mLogoutListener.onLogoutCompleted(SocialManager.this, resultCode);
            mLogoutListener = null;
          } else if (mDefaultListener != null) {
            mDefaultListener.onLogoutCompleted(SocialManager.this, resultCode);
          }
        }
      });
    }
  }


  /**
   * Request user information
   */
  protected abstract void requestUserInfoImpl();

  /**
   * Called when user information request is completed
   *
   * @param resultCode Result code
   */
  protected void onUserInfoCompleted(final ResultCode resultCode) {
    if (mDefaultListener != null || mUserInfoListener != null) {
      runOnTargetThread(new Runnable() {
        @Override
        public void run() {
          if (mUserInfoListener != null) {
            mUserInfoListener.onUserInfoCompleted(SocialManager.this, resultCode, getUserInfo());
            mUserInfoListener = null;
          } else if (mDefaultListener != null) {
            mDefaultListener.onUserInfoCompleted(SocialManager.this, resultCode, getUserInfo());
          }
        }
      });
    }
  }


  /**
   * Request friend list
   *
   * @param cursor Cursor
   */
  protected abstract void requestFriendListImpl(long cursor);

  /**
   * Called when friend list request is completed
   *
   * @param resultCode Result code
   * @param cursor Cursor
   */
  protected void onFriendListCompleted(final ResultCode resultCode, final long cursor) {
    if (mDefaultListener != null || mFriendListener != null) {
      runOnTargetThread(new Runnable() {
        @Override
        public void run() {
          if (mFriendListener != null) {
            mFriendListener.onFriendListCompleted(SocialManager.this, resultCode, cursor, getFriendList());
            mFriendListener = null;
          } else if (mDefaultListener != null) {
            mDefaultListener.onFriendListCompleted(SocialManager.this, resultCode, cursor, getFriendList());
          }
        }
      });
    }
  }

  /**
   * Publish message to SNS
   *
   * @param message Message
   * @param name Name of application
   * @param iconUrl Application That's included in the message to an icon image Url
   * @param caption Name of person included in the message
   * @param description The message.
   * @param link Destination when clicking on the message.
   */
  protected abstract void publishFeedImpl(String message, String name, String iconUrl, String caption, String description, String link);

  /**
   * Publish message to SNS
   *
   * @param message Message
   */
  protected abstract void publishFeedImpl(String message);

  /**
   * Called when publish feed completed.
   *
   * @param resultCode Result code
   */
  protected void onPublishFeedCompleted(final ResultCode resultCode) {
    if (mDefaultListener != null || mPublishListener != null) {
      runOnTargetThread(new Runnable() {
        @Override
        public void run() {
          if (mPublishListener != null) {
            mPublishListener.onPublishFeedCompleted(SocialManager.this, resultCode);
            mPublishListener = null;
          } else if (mDefaultListener != null) {
            mDefaultListener.onPublishFeedCompleted(SocialManager.this, resultCode);
          }
        }
      });
    }
  }

  /**
   * Publish message to SNS
   *
   * @param message Message
   * @param image Image to post
   */
  protected abstract void publishFeedImpl(String message, Bitmap image);


  /**
   * Send a direct message
   *
   * @param message Message
   * @param name Name of application
   * @param iconUrl Application That's included in the message to an icon image Url
   * @param caption Name of person included in the message
   * @param description The message.
   * @param link Destination when clicking on the message.
   */
  protected void sendDirectMessageImpl(String message, String name, String iconUrl, String caption, String description, String link) {
    // Subclasses that do not override this report RESULT_NOT_IMPLEMENTED straight away.
    onSendDirectMessageCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
  }

  /**
   * Send a direct message
   *
   * @param message Message
   * @param to Recipient
   */
  protected void sendDirectMessageImpl(String message, List<String> to) {
    onSendDirectMessageCompleted(ResultCode.RESULT_NOT_IMPLEMENTED);
  }

  /**
   * Called when send direct message completed.
   *
   * @param resultCode Result code
   */
  protected void onSendDirectMessageCompleted(final ResultCode resultCode) {
    if (mDefaultListener != null || mDirectMessageListener != null) {
      runOnTargetThread(new Runnable() {
        @Override
        public void run() {
          if (mDirectMessageListener != null) {
            mDirectMessageListener.onSendDirectMessageCompleted(SocialManager.this, resultCode);
            mDirectMessageListener = null;
          } else if (mDefaultListener != null) {
            mDefaultListener.onSendDirectMessageCompleted(SocialManager.this, resultCode);
          }
        }
      });
    }
  }

  //==========
  //
  // Helper Method
  //
  //==========

  /**
   * Run specified Runnable on the UI thread
   *
   * @param action Action to run
   */
  public void runOnUiThread(Runnable action) {
    // Once the activity is gone the action is dropped silently and its listener is never called.
    if (getActivity() != null) {
      getActivity().runOnUiThread(action);
    }
  }

  /**
   * Run specified Runnable on the UI or OpenGL thread
   *
   * @param action Action to run
   */
  private void runOnTargetThread(Runnable action) {
    GLSurfaceView view = (mRefGLView != null) ? mRefGLView.get() : null;
    if (view != null) {
      view.queueEvent(action);
    } else if (getActivity() != null) {
      // Without a GL view, or once it has been collected, callbacks run on the UI thread.
      getActivity().runOnUiThread(action);
    }
  }

  //==========
  //
  // Inner Types
  //
  //==========

  /**
   * AccessToken Interface
   * This has "toJsonString()" for writing data to json.
   */
  public interface AccessToken {
    /**
     * Lets a token be serialized to JSON whatever the network's own token type.
     */
    String toJsonString();
  }
}
