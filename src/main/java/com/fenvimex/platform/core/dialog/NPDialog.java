/*
 * Builds a themed dialog with a title, a message, an optional embedded view and close, OK and
 * cancel buttons. Setters return the dialog so calls can be chained, and the static helpers chain
 * them into common variants. Clicking any button records which one in mStatus and dismisses. The
 * dismiss listener, installed only when a Listener is set, then reports that status. Hiding the
 * cancel or close button recomputes whether the dialog can be cancelled, so the back key works
 * only while one of those two remains visible.
 */
package com.fenvimex.platform.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvimex.platform.R;
import com.fenvimex.platform.core.CoreUtilities;

public class NPDialog extends Dialog {

    public enum Status {
    	OK,
    	CANCEL,
    	CLOSE,
    };
    
    public interface Listener {
    	public void onClicked(Status status);
    }

    Listener mListener = null;
    /**
     * Set by the click handler just before dismiss. It stays null when the dialog closes another
     * way, such as a back-key cancel, so a listener can receive null.
     */
    Status mStatus = null;

    /**
     * Maps the clicked button's id to a status. Any other id leaves the previous status in place
     * but still dismisses.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.nbpf_btn_close) {
                mStatus = Status.CLOSE;
            } else if (id == R.id.nbpf_btn_ok) {
                mStatus = Status.OK;
            } else if (id == R.id.nbpf_btn_cancel) {
            	mStatus = Status.CANCEL;
            }

            dismiss();
        }
    };
    
    /**
     * Android routes a cancel through dismiss as well, so this fires for every way the dialog
     * closes, not only for button clicks.
     */
    private OnDismissListener mOnDismissListener = new OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
        	if (mListener != null)
            mListener.onClicked(mStatus);
        }
    };

    public NPDialog(Context context) {
        super(context, R.style.nbpf_dialog_theme);
        setContentView(R.layout.nbpf_dialog);

        // The layout must contain all three buttons, or these listener assignments fail.
        Button btnClose = (Button) findViewById(R.id.nbpf_btn_close);
        btnClose.setOnClickListener(mOnClickListener);

        Button btnOk = (Button) findViewById(R.id.nbpf_btn_ok);
        btnOk.setOnClickListener(mOnClickListener);

        Button btnCancel = (Button) findViewById(R.id.nbpf_btn_cancel);
        btnCancel.setOnClickListener(mOnClickListener);
    }

    public NPDialog setTitle(String title) {
        TextView textView = (TextView) findViewById(R.id.nbpf_dialog_title);
        textView.setText(title);
        return this;
    }

    public NPDialog setMessage(String message) {
        TextView textView = (TextView) findViewById(R.id.nbpf_dialog_message);
        textView.setText(message);
        return this;
    }

    /**
     * A null view is ignored. Each call appends one more child to the container, so calling it
     * twice shows both views.
     */
    public NPDialog setView(View view) {
    	if (view != null) {
    		ViewGroup viewBase = (ViewGroup)findViewById(R.id.nbpf_dialog_view_base);
    		viewBase.addView(view);
    	}
    	return this;
    }
    
    /**
     * Only OK and CANCEL are handled. CLOSE falls to the default branch and changes nothing.
     */
    public NPDialog setButtonDrawable(Status buttonId, int drawableId) {
        View btn = null;
        switch (buttonId) {
        case OK:
            btn = findViewById(R.id.nbpf_btn_ok);
            break;
        case CANCEL:
            btn = findViewById(R.id.nbpf_btn_cancel);
            break;
		default:
			break;
        }
        if (btn != null) {
	        Drawable drawable = getContext().getResources().getDrawable(drawableId);
	        CoreUtilities.setViewBackground(btn, drawable);
        }
        return this;
    }
    
    /**
     * Same mapping as setButtonDrawable: CLOSE is ignored.
     */
    public NPDialog setButtonText(Status buttonId, String text) {
        Button btn = null;
        switch (buttonId) {
        case OK:
            btn = (Button)findViewById(R.id.nbpf_btn_ok);
            break;
        case CANCEL:
            btn = (Button)findViewById(R.id.nbpf_btn_cancel);
            break;
		default:
			break;
        }
        if (btn != null) {
	        btn.setText(text);
        }
        return this;
    }

    /**
     * Does not recompute cancelability, because OK is not a cancel path.
     */
    public NPDialog disableOkButton() {
    	findViewById(R.id.nbpf_btn_ok).setVisibility(View.GONE);
    	return this;
    }

    public NPDialog disableCancelButton() {
    	findViewById(R.id.nbpf_btn_cancel).setVisibility(View.GONE);
        checkCancelable();
    	return this;
    }

    public NPDialog disableCloseButton() {
    	findViewById(R.id.nbpf_btn_close).setVisibility(View.GONE);
        checkCancelable();
    	return this;
    }
    
    /**
     * Passing null removes the dismiss listener entirely, so dismissal reports nothing.
     */
    public NPDialog setListener(Listener listener) {
    	mListener = listener;
    	if (mListener != null) {
        	this.setOnDismissListener(mOnDismissListener);
    	} else {
        	this.setOnDismissListener(null);
    	}
    	return this;
    }

    /**
     * showAlertDialog hides both close and cancel, leaving the dialog non-cancelable.
     * showYesNoDialog hides only close, and the visible cancel button keeps it cancelable.
     */
    private void checkCancelable() {
    	if (findViewById(R.id.nbpf_btn_cancel).getVisibility() == View.VISIBLE
    	 || findViewById(R.id.nbpf_btn_close).getVisibility() == View.VISIBLE) {
    		setCancelable(true);
    	} else {
    		setCancelable(false);
    	}
    }
    
    /**
     * Only the OK button remains and back-key cancel is off, so a user can close it only through
     * OK.
     */
    public static void showAlertDialog(Context context, String title, String message, Listener listener) {
        NPDialog dialog = new NPDialog(context);
        dialog.setTitle(title)
        .setMessage(message)
        .setListener(listener)
        .disableCloseButton()
        .disableCancelButton()
        .show();
    }

    /**
     * Only the close button remains. It stays cancelable, so a back-key dismissal reports a null
     * status.
     */
    public static void showMessageDialog(Context context, String title, String message, Listener listener) {
        NPDialog dialog = new NPDialog(context);
        dialog.setTitle(title)
        .setMessage(message)
        .setListener(listener)
        .disableOkButton()
        .disableCancelButton()
        .show();
    }
    
    /**
     * Shows OK and cancel. The dialog is cancelable, so the listener can also receive null.
     */
    public static void showYesNoDialog(Context context, String title, String message, Listener listener) {
        NPDialog dialog = new NPDialog(context);
        dialog.setTitle(title)
        .setMessage(message)
        .setListener(listener)
        .disableCloseButton()
        .show();
    }
    
    /**
     * Same as the plain yes/no variant, with the OK button's background and label replaced.
     */
    public static void showYesNoDialog(Context context, String title, String message, int okDrawable, String okText, Listener listener) {
        NPDialog dialog = new NPDialog(context);
        dialog.setTitle(title)
        .setMessage(message)
        .setButtonDrawable(Status.OK, okDrawable)
        .setButtonText(Status.OK, okText)
        .setListener(listener)
        .disableCloseButton()
        .show();
    }
    
    /**
     * Embeds the given view below the message. A null view leaves the layout unchanged.
     */
    public static void showYesNoDialog(Context context, String title, String message, View view, Listener listener) {
        NPDialog dialog = new NPDialog(context);
        dialog.setTitle(title)
        .setMessage(message)
        .setView(view)
        .setListener(listener)
        .disableCloseButton()
        .show();
    }

}
