/*
 * Adapter for the saved-account popup list. Each row inflates a layout found by name through
 * HResources, shows the account, colours it differently when it equals the account given at
 * construction, and wires the row's delete view to the callback with that row's account.
 * removeItem delegates to ArrayAdapter.remove, which also refreshes the list.
 */
package com.welvavan.sdk.login.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavan.sdk.AccountStorage.AccountItem;
import com.welvavan.sdk.framework.base.HResources;

import java.util.List;

// 已保存账号的下拉列表：当前输入的账号高亮，每行可删除
public class PopItemAdapter extends ArrayAdapter<AccountItem>
{
	public interface PopItemCallback
	{
		void OnClick(String account);
	}

	private final String mCurrentAccount;
	private final PopItemCallback mCallback;

	public PopItemAdapter(Context context, List<AccountItem> items, String currentAccount, PopItemCallback callback)
	{
		super(context, 0, items);
		mCurrentAccount = currentAccount;
		mCallback = callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(HResources.layout("hlx_pop_item"), parent, false);

		final AccountItem item = getItem(position);
		TextView account = convertView.findViewById(HResources.id("tv_account"));
		account.setText(item.account);
		// The current account is fixed at construction; a new adapter is needed for the highlight
		// to follow a different account.
		account.setTextColor(item.account.equals(mCurrentAccount) ? 0xff41ad3d : 0xff616161);
		convertView.findViewById(HResources.id("tv_delete")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mCallback.OnClick(item.account);
			}
		});
		return convertView;
	}

	public void removeItem(AccountItem item)
	{
		remove(item);
	}
}
