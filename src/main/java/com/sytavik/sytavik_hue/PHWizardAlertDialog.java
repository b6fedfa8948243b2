/*
 * Shows and dismisses the app's dialogs: one process-wide instance holds at most one indeterminate
 * progress dialog, and a static helper shows an error dialog with a single button. Opening a new
 * progress dialog first dismisses the previous one, and both kinds are skipped when the context is
 * a finishing Activity.
 */
package com.sytavik.sytavik_hue;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public final class PHWizardAlertDialog {
	/**
	 * The tracked progress dialog, or null when none is open. Because the instance is shared, any
	 * caller's close dismisses a dialog opened from another screen.
	 */
	private AlertDialog progressDialog;



	private static PHWizardAlertDialog dialogs = null;

	private PHWizardAlertDialog() {
	}

	/**
	 * synchronized ensures the lazy creation yields a single instance even when called from
	 * several threads.
	 */
	public synchronized static PHWizardAlertDialog getInstance() {
		if (dialogs == null) {
			dialogs = new PHWizardAlertDialog();
		}
		return dialogs;
	}

	public static void showErrorDialog(Context context, String errorString, int btnText) {

		// we need to stop showing dialogs if the activity is finishing
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}

		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.title_error).setMessage(errorString).setPositiveButton(btnText, null).create();

		if (alertDialog.getWindow() != null) {
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		alertDialog.show();
	}


	public void closeProgressDialog() {
		if (progressDialog != null) {
			try {
				// Any exception from dismissing is ignored, and the field is still cleared.
				progressDialog.dismiss();
			} catch (Exception ignored) {
			}
			progressDialog = null;
		}
	}

	public void showProgressDialog(final int messageId, final Context context) {
		final String message = context.getString(messageId);

		// Closing comes before the finishing check, so a call from a finishing activity still
		// dismisses the old dialog.
		closeProgressDialog();
		// we need to stop showing dialogs if the activity is finishing
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Converts 16 dp to pixels: at density 2.0 this gives 32 px, which is used on all sides
		// and as the text's left gap.
		int PADDING_CONTENT = (int)(linearLayout.getResources().getDisplayMetrics().density * 16F);
		linearLayout.setPadding(PADDING_CONTENT, PADDING_CONTENT, PADDING_CONTENT, PADDING_CONTENT);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);

		TextView tv = new TextView(context);
		tv.setText(message);

		// setTextAppearance(int) needs API 23; older versions keep the default text style.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			tv.setTextAppearance(R.style.TextAppearance_AppCompat_Body1);
		}
		tv.setPadding(PADDING_CONTENT, 0, 0, 0);

		linearLayout.addView(progressBar);
		linearLayout.addView(tv);

		// Not cancelable, so only closeProgressDialog removes it.
		progressDialog =  new AlertDialog.Builder(context).setView(linearLayout).setCancelable(false).create();

		if (progressDialog.getWindow() != null) {
			// don't dim the background behind the dialog
			progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		progressDialog.show();
	}
}
