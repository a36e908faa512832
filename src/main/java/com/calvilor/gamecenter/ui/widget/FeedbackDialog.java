/*
 * A dialog built in code: a text field of at least three lines above a send button, with the
 * dialog itself as the click listener.
 */
package com.calvilor.gamecenter.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brinonix.sjztk.R;

/**
 * Mails the user's feedback to the app's address.
 */
public class FeedbackDialog extends Dialog implements View.OnClickListener {
	private final EditText mText;

	public FeedbackDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mText = new EditText(context);
		mText.setHint(R.string.feedback_hint);
		mText.setMinLines(3);
		layout.addView(mText);
		Button send = new Button(context);
		send.setText(R.string.feedback_send);
		send.setOnClickListener(this);
		layout.addView(send);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		String text = mText.getText().toString().trim();
		// Blank or whitespace-only input does nothing and leaves the dialog open.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// ACTION_SEND with plain text lets the user pick the sending app, addressed to the
		// R.string.email string; the dialog closes once that app starts.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getContext().getString(R.string.email) });
		intent.putExtra(Intent.EXTRA_TEXT, text);
		getContext().startActivity(intent);
		dismiss();
	}
}
