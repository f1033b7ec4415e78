/*
 * Runs the SDK login screen. It looks up its layout and view ids by name through HResources, wires
 * buttons that sign in, switch accounts or open helper screens, and listens on EventNotifyCenter
 * for login and captcha results. On resume it loads saved accounts from two stores on background
 * tasks and merges them into accountMap and accountList. It then pre-fills the newest account with
 * the fixed text DEFAULT_PWD, while that account's saved password hash is kept in mPwdMd5. A
 * sign-in sends either that hash or the MD5 of the typed text to AccountMgr, and the 1026 result
 * handler then closes the activity, shows a bind or identify prompt, or shows the captcha row and
 * an error toast. mPageIndex tracks which of the three panels is visible and is carried across
 * recreation in the saved-state bundle.
 */
package com.welvavan.sdk.login.ui;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.welvavan.sdk.AccountStorage;
import com.welvavan.sdk.AccountStorage.AccountItem;
import com.welvavan.sdk.AccountStorage.SessionData;
import com.welvavan.sdk.Code;
import com.welvavan.sdk.SdkConfig;
import com.welvavan.sdk.SdkEvent;
import com.welvavan.sdk.SdkHttp;
import com.welvavan.sdk.UIHelper;
import com.welvavan.sdk.framework.AppConfig;
import com.welvavan.sdk.framework.base.HResources;
import com.welvavan.sdk.framework.base.http.toolbox.image.NetworkImageView;
import com.welvavan.sdk.framework.base.log.HLog;
import com.welvavan.sdk.framework.base.notification.CallbackHandler;
import com.welvavan.sdk.framework.base.notification.EventNotifyCenter;
import com.welvavan.sdk.framework.base.utils.UtilsFunction;
import com.welvavan.sdk.framework.base.utils.UtilsMD5;
import com.welvavan.sdk.framework.base.utils.UtilsNetwork;
import com.welvavan.sdk.framework.base.utils.UtilsString;
import com.welvavan.sdk.framework.base.widget.dialog.DialogManager;
import com.welvavan.sdk.framework.base.widget.dialog.DialogManager.OkCancelDialogListener;
import com.welvavan.sdk.login.AccountMgr;
import com.welvavan.sdk.login.LoginCode;
import com.welvavan.sdk.login.LoginHelper;
import com.welvavan.sdk.login.LoginUserInfo;
import com.welvavan.sdk.login.Session;
import com.welvavan.sdk.login.ui.PopItemAdapter.PopItemCallback;
import com.welvavan.sdk.login.utils.SessionStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginFragment extends Fragment
{
	private static final String TAG = "LoginFragment";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onActivityCreated.
	 */
	private static final String PARA_ACCOUNT = "PARA_ACCOUNT";
	private static final String PARA_PASSWORD = "PARA_PASSWORD";
	private static final String PARA_PASSWORDMD5 = "PARA_PASSWORDMD5";
	private static final String PARA_PAGEINDEX = "PARA_PAGEINDEX";
	/**
	 * Text put in the password field when a saved account is chosen. afterTextChanged keeps
	 * mPwdMd5 only while the field still equals this text, so login sends the stored hash instead
	 * of hashing these characters.
	 */
	private static final String DEFAULT_PWD = "12345678";

	/**
	 * Values of mPageIndex for the login switcher, the bind prompt and the identify prompt.
	 * showLogin, showTipBind and showIdentify each set one of them and show the matching panel.
	 */
	private static final int PAGE_LOGIN = 1;
	private static final int PAGE_BIND = 2;
	private static final int PAGE_IDENTIFY = 3;

	private View mRootView;
	private TextView mTvTitle;
	/**
	 * Child 0 is the welcome-back panel and child 1 the account and password form. Every failure
	 * path in showWelcome and autoLogin falls back to child 1.
	 */
	private ViewSwitcher mSwLogin;
	/**
	 * Child 1 shows the captcha row and is chosen only when the server reports a missing or wrong
	 * captcha. Child 0 hides it.
	 */
	private ViewSwitcher mSwPatcha;
	private TextView mWelcomeWord;
	private TextView mWelcomeLogin;
	private TextView mWelcomePwd;
	private TextView mWelcomeOther;

	private View layoutLeft;
	private ListView menulistLeft;
	private PopupWindow popLeft;
	/**
	 * Pixel height of one dropdown row, set from 76dp in onCreateView. The popup is built two rows
	 * tall.
	 */
	private int popItemHeight = 0;
	private PopItemAdapter menuAdapter;
	/**
	 * Saved accounts in display order with the most recent first. onGetAccountList rebuilds it
	 * from accountMap, and the dropdown adapter reads it.
	 */
	public List<AccountItem> accountList = new ArrayList<>();
	/**
	 * Saved accounts keyed by account name, used to merge the two storage sources without
	 * duplicate rows.
	 */
	public Map<String, AccountItem> accountMap = new HashMap<>();

	private View mLyAccount;
	private View mRlyMail;
	private EditText mEmail;
	private ImageView mArrow;
	private EditText mPassword;
	/**
	 * Stored hash for the pre-filled account. While it is non-empty, login sends it as is instead
	 * of hashing the field text. The key listener and the text watcher clear it as soon as the
	 * user edits the password.
	 */
	private String mPwdMd5 = null;
	private View mRlyPatcha;
	private NetworkImageView mIvPatcha;
	private EditText mTvPatcha;
	private View mBtnPatch;
	private View mBtnLogin;
	private View mForgetPwd;
	private View mQuickReg;

	private CheckBox mCbLoginProtocol;
	private TextView mTvLoginProtocol;

	private View mLyBind;
	private TextView mTipAccount;
	private TextView mTipBind;
	private TextView mClose;
	private TextView mBind;

	private View mLyIdentify;
	private TextView mTipIdentify;
	private TextView mIgnore;
	private TextView mIdentify;

	/**
	 * Refers to this fragment from inside anonymous listeners, where this would mean the listener.
	 */
	private LoginFragment mSelf;
	private int mPageIndex = PAGE_LOGIN;
	/**
	 * True while the captcha row is shown. It decides which field's Enter key starts a login, so a
	 * single Enter press never fires from both fields.
	 */
	private boolean isPatchVisible = false;

	public static LoginFragment getInstance()
	{
		return new LoginFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the handler's registration follows the
		// fragment's lifetime rather than its view's.
		EventNotifyCenter.add(SdkEvent.class, mLoginCallback);
		mSelf = this;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A new dialog manager is made for each view; onDestroyView dismisses it and sets the
		// field to null, and showLoading skips it while it is null.
		mDialog = new DialogManager(getActivity());
		// Resource ids are resolved by name at run time. Ids that listeners need after this method
		// returns are kept in fields; the rest stay local.
		int id_layout = HResources.layout("hlx_fragment_login");

		id_tv_title = HResources.id("tv_title");
		id_sw_login = HResources.id("sw_login");
		id_sw_patcha = HResources.id("sw_patcha");
		id_welcome_word = HResources.id("tv_welcome_word");
		id_welcome_login = HResources.id("tv_welcome_login");
		id_welcome_pwd = HResources.id("tv_welcome_pwd");
		id_welcome_other = HResources.id("tv_welcome_other");
		id_layout_menulist = HResources.layout("hlx_pop_menulist");
		id_menulist = HResources.id("menulist");
		id_ly_account = HResources.id("ly_account");
		id_rly_mail = HResources.id("rly_mail");
		id_uin_edit_text = HResources.id("uin_edit_text");
		id_ic_arrow = HResources.id("ic_arrow");
		id_drawable_arrow_up = HResources.drawable("hlx_ic_arrow_up");
		id_drawable_arrow_down = HResources.drawable("hlx_ic_arrow_down");
		id_ll_bind = HResources.id("ll_bind");
		id_tv_tip_account = HResources.id("tv_tip_account");
		id_tv_tip_bind = HResources.id("tv_tip_bind");
		id_tv_close = HResources.id("tv_close");
		id_tv_bind = HResources.id("tv_bind");
		id_ll_identify = HResources.id("ll_identify");
		id_tv_tip_identify = HResources.id("tv_tip_identify");
		id_tv_ignore = HResources.id("tv_ignore");
		id_tv_identify = HResources.id("tv_identify");
		int id_rly_patcha = HResources.id("rly_patcha");
		int id_iv_patcha = HResources.id("iv_patcha");
		int id_tv_patcha = HResources.id("tv_patcha");
		int id_tv_submit_patcha = HResources.id("tv_submit_patch");
		int id_blackberry_edit_text = HResources.id("blackberry_edit_text");
		int id_tv_login = HResources.id("tv_login");
		int id_tv_forgot_password = HResources.id("tv_forgot_password");
		int id_tv_quickregister = HResources.id("tv_quickregister");

		// May be null, in which case the themed login-button background is skipped.
		final int[] styleable_login_style = HResources.styles("hlx_login_style");
		final int styleable_login_style_login_btn_bg = HResources.styleable("hlx_login_style_login_btn_bg");

		int id_cb_login_protocol = HResources.id("cb_login_protocol");
		int id_tv_login_protocol = HResources.id("tv_login_protocol");

		View view = inflater.inflate(id_layout, container, false);
		// Root of the window's view tree, compared with the visible display frame by
		// isKeyboardShown.
		mRootView = view.getRootView();
		mTvTitle = view.findViewById(id_tv_title);
		mSwLogin = view.findViewById(id_sw_login);
		mSwPatcha = view.findViewById(id_sw_patcha);
		mWelcomeWord = view.findViewById(id_welcome_word);
		mWelcomeLogin = view.findViewById(id_welcome_login);
		mWelcomePwd = view.findViewById(id_welcome_pwd);
		mWelcomeOther = view.findViewById(id_welcome_other);
		mWelcomeLogin.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				autoLogin();
			}
		});

		mWelcomePwd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LoginHelper.startChangePwd(mSelf.getActivity());
			}
		});

		mWelcomeOther.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				useOtherAccount();
			}
		});

		mLyAccount = view.findViewById(id_ly_account);
		mRlyMail = view.findViewById(id_rly_mail);
		mEmail = view.findViewById(id_uin_edit_text);
		mArrow = view.findViewById(id_ic_arrow);
		mArrow.setOnClickListener(popListener);
		mPassword = view.findViewById(id_blackberry_edit_text);
		// Any delete key press while a stored hash is in use empties the whole field and drops the
		// hash, so the fixed text is never edited one character at a time.
		mPassword.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_DEL)
				{
					if (!UtilsFunction.empty(mPwdMd5))
					{
						mPassword.setText("");
						mPwdMd5 = null;
					}
				}
				else if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					// Acts only on ACTION_DOWN, so an Enter press (which sends a down and an up
					// event) logs in once. It is skipped while the captcha row is visible, because
					// the captcha field handles Enter then.
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						if (!isPatchVisible)
							login();
					}
				}

				// Returning false lets the EditText still process the key itself.
				return false;
			}
		});
		mPassword.addTextChangedListener(mTextWatcher);
		mRlyPatcha = view.findViewById(id_rly_patcha);
		mIvPatcha = view.findViewById(id_iv_patcha);
		mIvPatcha.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Tapping the captcha image asks for a new one for the current account. The image
				// arrives later through the 1041 handler.
				AccountMgr.getInstance().getLoginPatcha(mEmail.getText().toString(), true);
			}
		});
		mTvPatcha = view.findViewById(id_tv_patcha);
		mTvPatcha.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
					{
						// Mirrors the password field's Enter handling: this field logs in only
						// while the captcha row is visible.
						if (isPatchVisible)
							login();
					}
				}
				return false;
			}
		});
		mBtnPatch = view.findViewById(id_tv_submit_patcha);
		mBtnPatch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				login();
			}
		});
		mBtnLogin = view.findViewById(id_tv_login);
		mBtnLogin.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				login();
			}
		});
		mForgetPwd = view.findViewById(id_tv_forgot_password);
		mForgetPwd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LoginHelper.startForget(getActivity());
			}
		});
		mQuickReg = view.findViewById(id_tv_quickregister);
		mQuickReg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LoginHelper.startQuickReg(LoginFragment.this);
			}
		});
		if (styleable_login_style != null)
		{
			// getResourceId returns -1 when the theme sets no login button background, and only
			// positive ids are applied. The TypedArray is recycled in both cases.
			TypedArray ta = getActivity().obtainStyledAttributes(styleable_login_style);
			int loginBg = ta.getResourceId(styleable_login_style_login_btn_bg, -1);
			if (loginBg > 0)
			{
				mBtnLogin.setBackgroundDrawable(getResources().getDrawable(loginBg));
			}

			ta.recycle();
		}
		// 76dp converted to pixels for the screen density, e.g. 228px at density 3.0.
		popItemHeight = UIHelper.dipToPx(mSelf.getActivity(), 76);

		mLyBind = view.findViewById(id_ll_bind);
		mTipAccount = view.findViewById(id_tv_tip_account);
		mTipBind = view.findViewById(id_tv_tip_bind);
		mClose = view.findViewById(id_tv_close);
		mBind = view.findViewById(id_tv_bind);
		mLyIdentify = view.findViewById(id_ll_identify);
		mTipIdentify = view.findViewById(id_tv_tip_identify);
		mIgnore = view.findViewById(id_tv_ignore);
		mIdentify = view.findViewById(id_tv_identify);
		mClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		mBind.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LoginHelper.startBind(mSelf.getActivity(), 3850);
			}
		});
		mIgnore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Skipping identification ends the flow as a successful login only when the
				// agreement box is checked. Otherwise it returns to the login panel.
				if(isCheckProtocol())
				{
					finish();
				}
				else
				{
					showLogin();
				}
			}
		});
		mIdentify.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LoginHelper.startIdentify(mSelf.getActivity(), 3851);
			}
		});

		mTvLoginProtocol = view.findViewById(id_tv_login_protocol);
		mCbLoginProtocol = view.findViewById(id_cb_login_protocol);
		initLoginProtocol();

		setFocusSelection();
		setDebug();
		return view;
	}

	private void initLoginProtocol()
	{
		String displayString = "我已经详细阅读并同意星云盒游戏许可及服务协议";
		// Characters from index 10 to the end of the sentence form the tappable link; the first
		// ten stay plain text.
		int index = 10;
		SpannableString mSpannableString = new SpannableString(displayString);
		mSpannableString.setSpan(new ClickableSpan()
		{
			@Override
			public void onClick(@NonNull View widget)
			{
				UIHelper.openUrl(mSelf.getActivity(),"http://www.sdk-portal.example/protocol/protocol_license.html");
			}
		},index,displayString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod is what lets the ClickableSpan receive taps.
		mTvLoginProtocol.setMovementMethod(LinkMovementMethod.getInstance());
		mTvLoginProtocol.setText(mSpannableString);

		// The box state is saved to SessionStorage on every change and restored here, and
		// showWelcome and login both read it.
		mCbLoginProtocol.setChecked(SessionStorage.shareInstance().getUserLoginProtocolCheck());
		mCbLoginProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SessionStorage.shareInstance().setUserLoginProtocolCheck(isChecked);
			}
		});
	}

	private void setFocusSelection()
	{
		// Each field moves its cursor to the end of its text when it gains focus, so typing
		// continues after the existing text.
		mEmail.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					mEmail.setSelection(mEmail.getText().length());
				}
			}
		});
		mPassword.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					mPassword.setSelection(mPassword.getText().length());
				}
			}
		});
		mTvPatcha.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					mTvPatcha.setSelection(mTvPatcha.getText().length());
				}
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// After this, showLoading skips the dialog until onCreateView creates a new one.
		if(mDialog != null)
		{
			mDialog.dismissDialog();
			mDialog = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Starts two background loads whose results arrive later through onGetAccountList. On the
		// first resume, accountList may therefore still be empty when the pre-fill below runs; the
		// late result fills the email field itself.
		restoreAccountList();
		showWelcome();
		// Any child index other than 0 means the form panel is showing. With both fields filled,
		// the cursor goes to the end of the password and the keyboard opens after 500 ms. With
		// only the email filled, the password field gets focus.
		int index = mSwLogin.getDisplayedChild();

		String etEmail= mEmail.getText().toString();
		String etPassword = mPassword.getText().toString();

		if(!UtilsFunction.empty(etEmail) && !UtilsFunction.empty(etPassword) && index !=0)
		{
			mPassword.requestFocus();
			mPassword.setSelection(etPassword.length());
			UIHelper.showInputMethod(mPassword, 500L);
		}
		else if(!UtilsFunction.empty(etEmail) && index !=0)
		{
			mPassword.requestFocus();
			UIHelper.showInputMethod(mPassword, 500L);
		}
		else
		{
			if (accountList.size() > 0)
			{
				AccountItem accountItem = accountList.get(0);
				if (accountItem != null && !UtilsFunction.empty(accountItem.account))
				{
					mEmail.setText(accountItem.account.trim());
					mEmail.setSelection(accountItem.account.trim().length());
					mEmail.requestFocus();
					mPassword.setText(DEFAULT_PWD);
					mPwdMd5 = accountItem.pwd;
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The password text is saved as shown. When it is DEFAULT_PWD, the saved hash under
		// PARA_PASSWORDMD5 is what a later login sends.
		savedInstanceState.putString(PARA_ACCOUNT, mEmail.getText().toString());
		savedInstanceState.putString(PARA_PASSWORD, mPassword.getText().toString());
		savedInstanceState.putString(PARA_PASSWORDMD5, mPwdMd5);
		savedInstanceState.putInt(PARA_PAGEINDEX, mPageIndex);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null)
		{
			String account = savedInstanceState.getString(PARA_ACCOUNT);
			String password = savedInstanceState.getString(PARA_PASSWORD);
			// Reverses onSaveInstanceState. The hash is restored before the password text is set,
			// and that setText also runs mTextWatcher.
			mPwdMd5 = savedInstanceState.getString(PARA_PASSWORDMD5);
			mPageIndex = savedInstanceState.getInt(PARA_PAGEINDEX);
			mEmail.setText(account);
			mPassword.setText(password);
		}
	}

	private void autoLogin()
	{
		// With no saved token there is nothing to reuse, so the form panel is shown for manual
		// entry. Otherwise a progress dialog blocks input until the 1026 result hides it.
		String token = Session.sharedSession().getToken();
		if (UtilsFunction.empty(token))
		{
			mSwLogin.setDisplayedChild(1);
			return;
		}

		showLoading(true);
		AccountMgr.getInstance().autoLogin(true);
	}

	private void useOtherAccount()
	{
		mSwLogin.setDisplayedChild(1);
	}

	private void login()
	{
		// The agreement box must be checked before a button or Enter key sign-in. The public
		// three-argument login does not check it.
		if(!mCbLoginProtocol.isChecked())
		{
			UIHelper.toast(getActivity(), "你必须同意星云盒游戏许可及服务协议才能登陆");
			return;
		}

		String email = mEmail.getText().toString();
		String passwd = mPassword.getText().toString();
		String patcha = mTvPatcha.getText().toString();
		login(email, passwd, patcha);
	}

	/**
	 * Public entry that skips the agreement check. An empty account or password only shows a
	 * toast, and no request is sent.
	 */
	public void login(String email, String passwd, String patcha)
	{
		if (UtilsFunction.empty(email))
		{
			UIHelper.toast(getActivity(), "账号不合法");
			return;
		}

		if (UtilsFunction.empty(passwd))
		{
			UIHelper.toast(getActivity(), "密码不能为空");
			return;
		}

		showLoading(true);
		// A stored hash takes priority over the field text. While the field shows DEFAULT_PWD,
		// mPwdMd5 holds the saved account's hash and is sent unchanged. After any edit, the
		// watcher has already cleared it, so the typed text is hashed with MD5 here.
		if (!UtilsFunction.empty(mPwdMd5))
		{
			AccountMgr.getInstance().login(email, mPwdMd5, null, patcha, 0L);
		}
		else
		{
			AccountMgr.getInstance().login(email, UtilsMD5.getMD5String(passwd), null, patcha, 0L);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		EventNotifyCenter.remove(mLoginCallback);
	}

	/**
	 * true disables the login button and shows a progress dialog so a request in flight cannot be
	 * sent twice; false dismisses the dialog and enables the button again. Both views are
	 * null-checked, so late results after onDestroyView do not use a dismissed dialog.
	 */
	private void showLoading(boolean show)
	{
		if (show)
		{
			if (mBtnLogin != null)
				mBtnLogin.setEnabled(false);
			if (mDialog != null)
				mDialog.showProgressDialog(getActivity(), "正在处理...", false);
		}
		else
		{
			if (mDialog != null)
				mDialog.dismissDialog();
			if (mBtnLogin != null)
				mBtnLogin.setEnabled(true);
		}
	}

	/**
	 * Switches only the login ViewSwitcher child. Unlike showLogin() it leaves mPageIndex and the
	 * bind and identify panels unchanged. The null check allows calls before the view exists.
	 */
	public void showLogin(int index)
	{
		if (mSwLogin != null)
			mSwLogin.setDisplayedChild(index);
	}

	/**
	 * Both tasks go to AsyncTask's default serial executor, so the file-store result is normally
	 * delivered first. The merge rules in onGetAccountList keep the file-store record for an
	 * account whichever order the two results arrive in.
	 */
	public void restoreAccountList()
	{
		new GetSDFileAccountTask().execute("");
		new GetSPFileAccountTask().execute("");
	}

	/**
	 * Loads accounts from the file store. Its entries replace any record already in accountMap.
	 */
	private class GetSDFileAccountTask extends AsyncTask<String, Integer, List<AccountItem>>
	{
		@Override
		protected List<AccountItem> doInBackground(String... params)
		{
			// 账号密码存在 SD 文件中
			return AccountStorage.shareInstance().loadAccount();
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{}

		@Override
		protected void onPostExecute(List<AccountItem> result)
		{
			onGetAccountList(result, true);
		}

		@Override
		protected void onPreExecute()
		{}

		@Override
		protected void onCancelled()
		{}
	}

	/**
	 * Loads accounts from SharedPreferences. Its entries only add accounts that accountMap does
	 * not have yet.
	 */
	private class GetSPFileAccountTask extends AsyncTask<String, Integer, List<AccountItem>>
	{
		@Override
		protected List<AccountItem> doInBackground(String... params)
		{
			// 账号密码存在 SharedPreference 中
			return SessionStorage.shareInstance().loadAccount();
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{}

		@Override
		protected void onPostExecute(List<AccountItem> result)
		{
			onGetAccountList(result, false);
		}

		@Override
		protected void onPreExecute()
		{}

		@Override
		protected void onCancelled()
		{}
	}

	/**
	 * Merges one source into accountMap, then rebuilds accountList with this source's first item
	 * on top and the map's other entries after it. Example: the map holds a from preferences and
	 * the file store returns [b, a]; a is replaced by the file record, b is added, and the list
	 * becomes b, a. A null or empty result leaves both collections unchanged.
	 */
	private void onGetAccountList(List<AccountItem> items, boolean replaceOld)
	{
		if (accountList == null || accountMap == null)
			return;

		if (UtilsFunction.empty(items))
			return;

		// SD 文件中的记录覆盖已有记录，其它来源只补充尚未存在的账号
		for (AccountItem sdItem : items)
		{
			if (accountMap.containsKey(sdItem.account) && !replaceOld)
			{
				continue;
			}
			accountMap.put(sdItem.account, sdItem);
		}

		// 最近的账号放在首位
		accountList.clear();
		// The first item of the latest source is taken as the most recent account. Reading it back
		// from the map means the top row uses whichever record won the merge.
		AccountItem lastAccountItem = items.get(0);
		if (accountMap.containsKey(lastAccountItem.account))
		{
			accountList.add(accountMap.get(lastAccountItem.account));
		}
		else
		{
			accountList.add(items.get(0));
		}
		// The remaining rows follow HashMap iteration order, not recency.
		for (Map.Entry<String, AccountItem> entry : accountMap.entrySet())
		{
			if (entry.getKey().equals(items.get(0).account))
			{
				continue;
			}
			accountList.add(entry.getValue());
		}

		// 如果之前没有显示账号密码，则重新更新
		if (mEmail.getText().length() == 0 && accountList.size() > 0)
		{
			AccountItem accountItem = accountList.get(0);
			if (accountItem != null && !UtilsFunction.empty(accountItem.account))
			{
				mEmail.setText(accountItem.account.trim());
				mEmail.setSelection(accountItem.account.trim().length());
				mEmail.requestFocus();
				mPassword.setText(DEFAULT_PWD);
				mPwdMd5 = accountItem.pwd;
			}
		}
	}

	/**
	 * Shows the welcome-back panel only when a latest account is known and the agreement box is
	 * checked. Every failed check switches to the form panel instead.
	 */
	private void showWelcome()
	{
		if (!AccountMgr.getInstance().isLogin())
		{
			// When not logged in, the saved session from AccountStorage is copied into Session and
			// SessionStorage before the latest account is read below.
			SessionData sessionData = AccountStorage.shareInstance().loadSessionData();
			if (sessionData == null)
			{
				HLog.info(TAG, "showWelcome fail because token null and sessionData null");
				mSwLogin.setDisplayedChild(1);
				return;
			}

			Session.sharedSession().setLatestAccount(sessionData.account);
			SessionStorage.shareInstance().putToken(sessionData.account, sessionData.token);
		}

		String account = Session.sharedSession().getLatestAccount();
		if (UtilsFunction.empty(account))
		{
			HLog.info(TAG, "showWelcome fail because account empty");
			mSwLogin.setDisplayedChild(1);
			return;
		}

		if(!mCbLoginProtocol.isChecked())
		{
			mSwLogin.setDisplayedChild(1);
			return;
		}

		// The account goes through UtilsString.getLimitString with 11 before it is inserted into
		// the coloured HTML greeting.
		String tip = "<font color='#41ad3d' >" + UtilsString.getLimitString(account, 11)
				+ ",</font> <font color='#616161' > 欢迎回来！</font>";
		mWelcomeWord.setText(Html.fromHtml(tip));
		mSwLogin.setDisplayedChild(0);
	}

	/**
	 * Records the length before each change to tell deletions from insertions. A deletion while a
	 * hash is stored empties the field and drops the hash. Any other change that leaves text
	 * different from DEFAULT_PWD also drops the hash. Example: the field shows 12345678 with a
	 * hash, the user types 9, the text 123456789 differs, so mPwdMd5 becomes null and login hashes
	 * the typed text.
	 */
	public TextWatcher mTextWatcher = new TextWatcher()
	{
		private boolean backSpace;
		private int previousLength;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			previousLength = s.length();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{}

		@Override
		public void afterTextChanged(Editable s)
		{
			backSpace = previousLength > s.length();
			if (backSpace)
			{
				if (!UtilsFunction.empty(mPwdMd5))
				{
					// setText("") re-enters this watcher; the nested pass ends once it sees an
					// already empty field with no length drop.
					mPassword.setText("");
					mPwdMd5 = null;
				}
			}
			else if (!DEFAULT_PWD.contentEquals(s))
			{
				mPwdMd5 = null;
			}
		}
	};

	/**
	 * Toggles the saved-account dropdown. A tap while the dropdown is showing dismisses it.
	 * Otherwise a new list, adapter and PopupWindow are built from the current accountList, with
	 * the current email passed to the adapter.
	 */
	private OnClickListener popListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id =v.getId();
			if(id == id_ic_arrow)
			{
				if (popLeft != null && popLeft.isShowing())
				{
					popLeft.dismiss();
				}
				else
				{
					layoutLeft = mSelf.getActivity().getLayoutInflater().inflate(id_layout_menulist, null);
					menulistLeft = layoutLeft.findViewById(id_menulist);
					menuAdapter = new PopItemAdapter(mSelf.getActivity(), accountList,
							mEmail.getText().toString(), popItemCallback);
					menulistLeft.setAdapter(menuAdapter);
					mArrow.setImageResource(id_drawable_arrow_up);
					menulistLeft.setOnItemClickListener(new OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId)
						{
							AccountItem accountItem = (AccountItem)menulistLeft.getItemAtPosition(position);
							if (accountItem != null && !UtilsFunction.empty(accountItem.account))
							{
								mEmail.setText(accountItem.account.trim());
								mEmail.setSelection(accountItem.account.trim().length());
								mEmail.requestFocus();
								mPassword.setText(DEFAULT_PWD);
								mPwdMd5 = accountItem.pwd;
							}
							if (popLeft != null && popLeft.isShowing())
							{
								popLeft.dismiss();
							}
						}
					});
					// Width matches the account row and height fits two rows, so longer lists
					// scroll. The background drawable together with outside-touch lets a tap
					// outside close the popup, and the dismiss listener flips the arrow back.
					popLeft = new PopupWindow(layoutLeft, mLyAccount.getWidth(), popItemHeight*2);
					popLeft.update();
					popLeft.setTouchable(true);
					popLeft.setOutsideTouchable(true);
					popLeft.setBackgroundDrawable(new BitmapDrawable());
					popLeft.setFocusable(true);
					// Shifts left by half the width difference, so the wider popup is centred
					// under the mail field. Example: row 600px and mail field 500px give x = 50,
					// shown at -50.
					int x = (mLyAccount.getWidth() - mRlyMail.getWidth()) / 2;
					popLeft.showAsDropDown(mRlyMail, -x, 0);

					popLeft.setOnDismissListener(new PopupWindow.OnDismissListener()
					{
						@Override
						public void onDismiss()
						{
							mArrow.setImageResource(id_drawable_arrow_down);
						}
					});
				}
			}
		}
	};

	/**
	 * Delete-button callback from the dropdown adapter. The account is removed only after the user
	 * confirms the dialog.
	 */
	private PopItemCallback popItemCallback = new PopItemCallback()
	{
		@Override
		public void OnClick(final String delAccount)
		{
			String msg = "您确定要删除该账号记录吗？\n" + delAccount;
			DialogManager dialogManager = new DialogManager(mSelf.getActivity());
			dialogManager.showOkCancelDialog(msg, true, new OkCancelDialogListener()
			{
				@Override
				public void onOk()
				{
					removeAccount(delAccount);
				}

				@Override
				public void onCancel()
				{
				}
			});
		}
	};

	/**
	 * Removes the account from the list, the adapter, the map and both persistent stores, so it
	 * does not come back on the next restoreAccountList.
	 */
	private void removeAccount(String account)
	{
		if (accountList != null)
		{
			for (int i = 0; i < accountList.size(); i++)
			{
				AccountItem item = accountList.get(i);
				if (item != null && item.account != null && item.account.equals(account))
				{
					accountList.remove(i);
					menuAdapter.removeItem(item);
				}
			}
		}
		accountMap.remove(account);

		SessionStorage.shareInstance().removeAccount(account);
		AccountStorage.shareInstance().removeAccount(account);
	}

	/**
	 * Hides the login switcher and shows the bind prompt with the account underlined. mPageIndex
	 * lets isTipBindPhone report this state.
	 */
	private void showTipBind(String account)
	{
		mPageIndex = PAGE_BIND;
		mTvTitle.setText("温馨提示");
		mTipAccount.setText(Html.fromHtml("<u>" + account + ",</u>"));
		mSwLogin.setVisibility(View.GONE);
		mLyBind.setVisibility(View.VISIBLE);
		mLyIdentify.setVisibility(View.GONE);
	}

	private void showIdentify()
	{
		mPageIndex = PAGE_IDENTIFY;
		mTvTitle.setText("温馨提示");
		mSwLogin.setVisibility(View.GONE);
		mLyBind.setVisibility(View.GONE);
		mLyIdentify.setVisibility(View.VISIBLE);
	}

	public void showLogin()
	{
		mPageIndex = PAGE_LOGIN;
		mTvTitle.setText("账号登录");
		mSwLogin.setVisibility(View.VISIBLE);
		mLyBind.setVisibility(View.GONE);
		mLyIdentify.setVisibility(View.GONE);
	}

	public boolean isCheckProtocol(){return mCbLoginProtocol.isChecked();}

	/**
	 * Posts success as event 1025 on the UI thread, sets result 3843 and closes the activity. It
	 * runs after a plain successful login and when the bind or identify prompt is dismissed.
	 */
	private void finish()
	{
		UIHelper.toast(getActivity(), "登录成功");
		EventNotifyCenter.notifyEventUiThread(SdkEvent.class, 1025, LoginCode.createSuccCode(), true);
		getActivity().setResult(3843);
		getActivity().finish();
	}

	/**
	 * Each method is bound to the event number in its MessageHandler annotation: 1026 carries the
	 * login outcome and 1041 a captcha image.
	 */
	private CallbackHandler mLoginCallback = new CallbackHandler()
	{
		@EventNotifyCenter.MessageHandler(message = 1026)
		public void onLogin(LoginCode code, boolean bindPhoneSuggest,boolean identifySuggest)
		{
			// On success, the identify prompt takes priority over the bind prompt, and with
			// neither suggested the activity closes. A failure is first forwarded as event 1025;
			// if there is no network connection, only a network toast follows.
			HLog.info(this, "login result %d", code.getCode().Value());
			showLoading(false);
			if (code.isSucc())
			{
				LoginUserInfo userInfo = AccountMgr.getInstance().getLoginUserInfo();
				if(identifySuggest)
				{
					showIdentify();
				}
				else if (bindPhoneSuggest)
				{
					// The bind tip shows the user's number, or 0 when no user info is available.
					showTipBind(userInfo != null ? String.valueOf(userInfo.number) : "0");
				}
				else
				{
					finish();
				}
			}
			else
			{
				notifyLoginResult(code);
				if (!UtilsNetwork.isNetworkConnected(getActivity()))
				{
					UIHelper.toast(getActivity(), getString(HResources.string("hlx_network_error")));
					return;
				}

				// Captcha errors reveal the captcha row, clear and focus its field and fetch a new
				// image. The other listed errors hide the row and show the message. Token and
				// status expiry return to the form panel. Any unlisted code changes nothing beyond
				// the 1025 event.
				if (code.getCode() == Code.ERR_DEFINE)
				{
					isPatchVisible = false;
					mSwPatcha.setDisplayedChild(0);
					UIHelper.toast(getActivity(), code.getMessage());
				}
				else if (code.getCode() == Code.ERR_PATCH_ERROR || code.getCode() == Code.ERR_PATCH_NULL)
				{
					isPatchVisible = true;
					mSwPatcha.setDisplayedChild(1);
					mTvPatcha.setText("");
					mTvPatcha.requestFocus();
					AccountMgr.getInstance().getLoginPatcha(mEmail.getText().toString(), false);
					UIHelper.toast(getActivity(), code.getMessage());

				}
				else if (code.getCode() == Code.ERR_CLIENT)
				{
					isPatchVisible = false;
					mSwPatcha.setDisplayedChild(0);
					UIHelper.toast(getActivity(), code.getMessage());
				}
				else if (code.getCode() == Code.ERR_SERVER)
				{
					isPatchVisible = false;
					mSwPatcha.setDisplayedChild(0);
					UIHelper.toast(getActivity(), code.getMessage());
				}
				else if (code.getCode() == Code.ERR_UNKNOWN)
				{
					isPatchVisible = false;
					mSwPatcha.setDisplayedChild(0);
					UIHelper.toast(getActivity(), code.getMessage());
				}
				else if(code.getCode() == Code.ERR_TOKEN_OUTDATE)
				{
					UIHelper.toast(getActivity(), code.getMessage());
					mSwLogin.setDisplayedChild(1);
				}
				else if(code.getCode() == Code.ERR_STATUS_OUTDATE)
				{
					UIHelper.toast(getActivity(), code.getMessage());
					mSwLogin.setDisplayedChild(1);
				}
			}
		}
	
		@EventNotifyCenter.MessageHandler(message = 1041)
		public void onPatcha(LoginCode code, String imageUrl)
		{
			// A successful fetch loads the image URL through the shared image loader. Of the
			// failures, only ERR_DEFINE is shown, as a toast on the application context.
			HLog.info(this, "onPatcha result %d", code.getCode().Value());
			if (code.isSucc())
			{
				mIvPatcha.setImageUrl(imageUrl, SdkHttp.getInstance().getImageLoader());
			}
			else
			{
				if (code.getCode() == Code.ERR_DEFINE)
				{
					UIHelper.toast(AppConfig.getInstance().getAppContext(), code.getMessage());
				}
			}
		}
	};

	DialogManager mDialog;
	/**
	 * Forwards a failed result to other SDK listeners under event 1025, the same event finish
	 * posts for success.
	 */
	private void notifyLoginResult(LoginCode code)
	{
		EventNotifyCenter.notifyEventUiThread(SdkEvent.class, 1025, code, true);
	}

	// 判断软键盘是否弹出
	public boolean isKeyboardShown()
	{
		int heightDiff;// 两次高度的差
		Rect r = new Rect();// 矩形（相当于窗口大小）

		mRootView.getWindowVisibleDisplayFrame(r);// 获取当前程序的绘图区域
		DisplayMetrics dm = mRootView.getResources().getDisplayMetrics();
		// 100dp in pixels, e.g. 300 at density 3.0. If the root's bottom lies more than that below
		// the visible frame's bottom, the soft keyboard is treated as open.
		float dis = dm.density * 100.0F;

		heightDiff = mRootView.getBottom() - r.bottom;// 根布局底部与可见区域底部的差
		if (heightDiff > dis)// 大于 100dp 时认为键盘已弹出
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * True while the bind or identify prompt is shown in place of the login form.
	 */
	public boolean isTipBindPhone()
	{
		return mPageIndex == PAGE_BIND || mPageIndex == PAGE_IDENTIFY;
	}

	/**
	 * Ids resolved in onCreateView and kept as fields because listeners such as popListener read
	 * them after that method returns.
	 */
	private int id_tv_title, id_sw_login, id_sw_patcha;
	private int id_welcome_word, id_welcome_login, id_welcome_pwd, id_welcome_other;
	private int id_layout_menulist;
	private int id_menulist;
	private int id_ly_account, id_rly_mail, id_uin_edit_text, id_ic_arrow;
	private int id_drawable_arrow_up, id_drawable_arrow_down;
	private int id_ll_bind, id_tv_tip_account, id_tv_tip_bind, id_tv_close, id_tv_bind;
	private int id_tv_tip_identify, id_tv_ignore, id_tv_identify, id_ll_identify;

	private void setDebug()
	{
		// Only when the apk id is "1000": each tap on the title raises mCount, and once it passes
		// three the SessionStorage test-mode flag is flipped and the count resets. The toast names
		// the mode being switched to. Example: the fourth tap flips it, and four more taps are
		// needed to flip it back.
		if ("1000".equals(SdkConfig.getInstance().getApkId()))
		{
			mTvTitle.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (++mCount > 3)
					{
						boolean isTest = SessionStorage.shareInstance().isTestMode();
						SessionStorage.shareInstance().setTestMode(!isTest);
						UIHelper.toast(getActivity(), String.format("您已经切换到%s", isTest ? "正式服" : "测试服"));
						mCount = 0;
					}
				}
			});
		}
	}

	/**
	 * Title tap counter used by setDebug.
	 */
	private int mCount = 0;
}
