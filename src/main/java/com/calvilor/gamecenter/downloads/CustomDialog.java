/*
 * An AlertDialog with setters for a message by resource id and for positive or negative buttons by
 * text. Outside its package and subclasses, instances come from Builder.create, since the
 * constructor is protected.
 */
package com.calvilor.gamecenter.downloads;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's plain dialog: a title, a message and up to two buttons.
 */
public class CustomDialog extends AlertDialog {

	protected CustomDialog(Context context) {
		super(context);
	}

	public void setMessage(int messageId) {
		// getContext() resolves the string against the dialog's own context.
		setMessage(getContext().getString(messageId));
	}

	public void setPositiveButton(String text, OnClickListener listener) {
		setButton(BUTTON_POSITIVE, text, listener);
	}

	public void setNegativeButton(String text, OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, text, listener);
	}

	public static class Builder {
		private final Context mContext;

		public Builder(Context context) {
			mContext = context;
		}

		public CustomDialog create() {
			return new CustomDialog(mContext);
		}
	}
}
