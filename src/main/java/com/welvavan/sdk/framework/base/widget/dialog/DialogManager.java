/*
 * Keeps at most one dialog open per manager: show dismisses the current dialog before displaying
 * and remembering the new one. The OK/Cancel dialog forwards its two buttons to the listener.
 * dismissDialog can be called at any time and clears the reference whether or not the dialog was
 * showing.
 */
package com.welvavan.sdk.framework.base.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManager
{
	public interface OkCancelDialogListener
	{
		void onOk();

		void onCancel();
	}

	private final Context mContext;
	private Dialog mDialog;

	public DialogManager(Context context)
	{
		mContext = context;
	}

	/**
	 * The dialog is built with the context passed here, not the one given to the constructor.
	 */
	public void showProgressDialog(Context context, String text, boolean cancelable)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(text);
		dialog.setCancelable(cancelable);
		show(dialog);
	}

	public void showOkCancelDialog(String text, boolean cancelable, final OkCancelDialogListener listener)
	{
		show(new AlertDialog.Builder(mContext).setMessage(text).setCancelable(cancelable)
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						listener.onOk();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						listener.onCancel();
					}
				}).create());
	}

	public void dismissDialog()
	{
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = null;
	}

	private void show(Dialog dialog)
	{
		// Dismissing first ensures an earlier dialog never stays on screen without a reference.
		dismissDialog();
		mDialog = dialog;
		mDialog.show();
	}
}
