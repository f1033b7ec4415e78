/*
 * Robolectric tests driving LoginActivity end to end against a local stub login server. Helpers
 * launch a fresh activity, fill and click views looked up by resource name, and poll with await,
 * which advances the main looper and sleeps so Volley responses and posted events are delivered.
 * State carries between launches only through storage and singletons, so newProcess clears
 * AccountMgr's logged-in user. A finished login is recognised by the activity finishing with a
 * success toast and a fixed result code.
 */
package com.welvavan.sdk.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sun.net.httpserver.HttpServer;
import com.welvavan.sdk.AccountStorage;
import com.welvavan.sdk.AccountStorage.AccountItem;
import com.welvavan.sdk.SdkEvent;
import com.welvavan.sdk.framework.AppConfig;
import com.welvavan.sdk.framework.base.HResources;
import com.welvavan.sdk.framework.base.notification.CallbackHandler;
import com.welvavan.sdk.framework.base.notification.EventNotifyCenter;
import com.welvavan.sdk.framework.base.utils.UtilsMD5;
import com.welvavan.sdk.login.AccountMgr;
import com.welvavan.sdk.login.LoginCode;
import com.welvavan.sdk.login.utils.SessionStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest
{
	private LoginServer mServer;
	private ActivityController<LoginActivity> mController;

	@Before
	public void setUp() throws Exception
	{
		mServer = new LoginServer(8760);
		// Must come before any storage, resource or HTTP use, since all of them read this context.
		AppConfig.getInstance().setAppContext(RuntimeEnvironment.getApplication());
		newProcess();
	}

	@After
	public void tearDown()
	{
		close();
		mServer.stop();
	}

	@Test
	public void startShowsTheLoginForm()
	{
		launch();
		// Child 1 of sw_login is the account-and-password form and child 0 the welcome-back view,
		// as the saved-token test shows.
		assertEquals(1, this.<ViewSwitcher>view("sw_login").getDisplayedChild());
		assertEquals(0, this.<ViewSwitcher>view("sw_patcha").getDisplayedChild());
		assertEquals(View.GONE, view("ll_bind").getVisibility());
		assertFalse(fragment().isKeyboardShown());
		assertFalse(fragment().isTipBindPhone());
		// showLogin(0) switches straight to the welcome view.
		fragment().showLogin(0);
		assertEquals(0, this.<ViewSwitcher>view("sw_login").getDisplayedChild());
	}

	@Test
	public void loginWithPasswordFinishesWithSuccess()
	{
		final LoginCode[] result = new LoginCode[1];
		CallbackHandler handler = new CallbackHandler()
		{
			// The method is found by annotation and must accept the event's arguments in order: a
			// LoginCode and a boolean.
			@EventNotifyCenter.MessageHandler(message = 1025)
			public void onResult(LoginCode code, boolean login)
			{
				result[0] = code;
			}
		};
		EventNotifyCenter.add(SdkEvent.class, handler);
		login("player", "123456");
		awaitFinished();
		// Event 1025 arrives through a posted runnable, so the result is polled after the activity
		// finishes.
		await(() -> result[0] != null && result[0].isSucc());
		EventNotifyCenter.remove(handler);
		// Both stores must hold the MD5 of the password, not the plain text, in their first row.
		assertEquals(UtilsMD5.getMD5String("123456"), AccountStorage.shareInstance().loadAccount().get(0).pwd);
		assertEquals(UtilsMD5.getMD5String("123456"), SessionStorage.shareInstance().loadAccount().get(0).pwd);
	}

	@Test
	public void inputIsCheckedBeforeSending()
	{
		launch();
		// Checks run in order: licence checkbox, account, then password; each failure toasts and
		// the button ends enabled.
		clickAndAwaitToast("tv_login", "你必须同意星云盒游戏许可及服务协议才能登陆");
		this.<CheckBox>view("cb_login_protocol").setChecked(true);
		clickAndAwaitToast("tv_login", "账号不合法");
		type("uin_edit_text", "player");
		clickAndAwaitToast("tv_login", "密码不能为空");
		assertTrue(view("tv_login").isEnabled());
	}

	@Test
	public void loginErrorsAreToasted() throws Exception
	{
		login("player", "wrong");
		awaitToast("账号或密码错误");
		assertTrue(view("tv_login").isEnabled());

		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the click reports the network error string.
		shadowOf(manager).setActiveNetworkInfo(null);
		clickAndAwaitToast("tv_login", fragment().getString(HResources.string("hlx_network_error")));
		shadowOf(manager).setActiveNetworkInfo(network);

		// Test mode switches the URL to the test-server meta-data; nothing answers there yet, so
		// the request maps to ERR_CLIENT.
		SessionStorage.shareInstance().setTestMode(true);
		clickAndAwaitToast("tv_login", "网络请求失败，请稍后再试");
		assertTrue(view("tv_login").isEnabled());

		// A server answering 500 with no body turns the same click into the server-side error.
		HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", 8761), 0);
		broken.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		broken.start();
		try
		{
			clickAndAwaitToast("tv_login", "服务器异常，请稍后再试");
		}
		finally
		{
			broken.stop(0);
		}
	}

	@Test
	public void captchaIsAskedShownRefreshedAndChecked()
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured so lastCaptcha can read the codes printed during the run.
		System.setOut(new PrintStream(printed, true));
		try
		{
			login("player", "wrong");
			awaitToast("账号或密码错误");
			// Wrong passwords are repeated until the server demands a captcha; the third attempt
			// switches sw_patcha to the captcha view.
			clickAndAwaitToast("tv_login", "账号或密码错误");
			clickAndAwaitToast("tv_login", "密码错误，请输入验证码");
			assertEquals(1, this.<ViewSwitcher>view("sw_patcha").getDisplayedChild());
			await(() -> captcha() != null);
			Bitmap first = captcha();
			click("iv_patcha");
			// A refresh must load a different Bitmap object, which works because the image cache
			// never reuses one.
			await(() -> captcha() != null && captcha() != first);

			type("blackberry_edit_text", "123456");
			type("tv_patcha", "x");
			String shown = lastCaptcha(printed);
			// A wrong code is rejected and a new code is printed before the correct one is typed.
			clickAndAwaitToast("tv_submit_patch", "验证码错误");
			await(() -> !lastCaptcha(printed).equals(shown));
			type("tv_patcha", lastCaptcha(printed));
			// Pressing Enter in the captcha field submits like the button.
			view("tv_patcha").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			awaitFinished();
		}
		finally
		{
			System.setOut(stdout);
		}
	}

	@Test
	public void afterLoginSuggestsBindingAndIdentifying()
	{
		login("nophone", "123456");
		await(() -> view("ll_bind").getVisibility() == View.VISIBLE);
		// The tip shows the user number from the response followed by a comma.
		assertEquals("10001,", this.<TextView>view("tv_tip_account").getText().toString());
		assertTrue(fragment().isTipBindPhone());
		click("tv_bind");
		// Binding opens its page for result with one request code and identifying with another.
		assertPage("bind_phone.html", 3850);
		click("tv_close");
		awaitFinished();

		launch();
		this.<CheckBox>view("cb_login_protocol").setChecked(true);
		click("tv_welcome_other");
		// Calls the fragment's login directly, after switching to the account form.
		fragment().login("noident", "123456", null);
		await(() -> view("ll_identify").getVisibility() == View.VISIBLE);
		click("tv_identify");
		assertPage("identify.html", 3851);
		this.<CheckBox>view("cb_login_protocol").setChecked(false);
		click("tv_ignore");
		assertEquals(View.VISIBLE, view("sw_login").getVisibility());
		assertEquals(View.GONE, view("ll_identify").getVisibility());
	}

	@Test
	public void welcomeBackLogsInWithTheSavedToken() throws Exception
	{
		login("player", "123456");
		awaitFinished();
		// Clearing the in-memory user simulates a restart, so the next launch relies on the saved
		// token and shows the welcome view.
		newProcess();
		launch();
		assertEquals(0, this.<ViewSwitcher>view("sw_login").getDisplayedChild());
		assertTrue(this.<TextView>view("tv_welcome_word").getText().toString().startsWith("player,"));
		click("tv_welcome_pwd");
		assertPage("change_password.html", -1);
		click("tv_welcome_login");
		awaitFinished();

		// A fresh stub server makes the same welcome login be refused as expired, returning to the
		// form.
		mServer.stop();
		mServer = new LoginServer(8760);
		newProcess();
		launch();
		clickAndAwaitToast("tv_welcome_login", "登录已过期，请重新登录");
		assertEquals(1, this.<ViewSwitcher>view("sw_login").getDisplayedChild());
	}

	@Test
	public void savedAccountsAreMergedPickedAndErased()
	{
		// Seeds overlapping rows: AccountStorage gets player then nophone, SessionStorage noident
		// then nophone, so nophone is newest in both and three distinct accounts exist once
		// merged.
		saveAccounts();
		launch();
		awaitFilledWith("nophone");
		click("tv_welcome_other");
		type("blackberry_edit_text", "1234567");
		assertEquals("", this.<EditText>view("blackberry_edit_text").getText().toString());

		click("ic_arrow");
		ListView list = popupList();
		assertEquals(3, list.getCount());
		assertEquals("nophone", ((AccountItem) list.getItemAtPosition(0)).account);
		list.performItemClick(null, 0, 0);
		awaitFilledWith("nophone");
		type("blackberry_edit_text", "wrongpassword");
		// After the failed try the popup is reopened and player is picked by name rather than by
		// position.
		clickAndAwaitToast("tv_login", "账号或密码错误");

		click("ic_arrow");
		list = popupList();
		for (int i = 0; i < list.getCount(); i++)
		{
			if ("player".equals(((AccountItem) list.getItemAtPosition(i)).account))
				list.performItemClick(null, i, i);
		}
		assertEquals("player", this.<EditText>view("uin_edit_text").getText().toString());
		assertEquals("12345678", this.<EditText>view("blackberry_edit_text").getText().toString());
		click("tv_login");
		awaitFinished();
	}

	@Test
	public void deletedAccountStaysGone()
	{
		saveAccounts();
		launch();
		awaitFilledWith("nophone");
		click("ic_arrow");
		ListView list = popupList();
		// Clicks the delete view of a freshly built first row, then confirms the OK/Cancel dialog.
		list.getAdapter().getView(0, null, list).findViewById(HResources.id("tv_delete")).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> list.getCount() == 2);
		assertFalse(contains(AccountStorage.shareInstance().loadAccount(), "nophone"));
		assertFalse(contains(SessionStorage.shareInstance().loadAccount(), "nophone"));

		// Emptying the fragment's list and pausing and resuming checks that it is reloaded from
		// storage without the deleted account.
		fragment().accountList.clear();
		mController.pause().resume();
		await(() -> !fragment().accountList.isEmpty());
		assertFalse(contains(fragment().accountList, "nophone"));
	}

	@Test
	public void forgotPasswordAndRegisterOpenTheirPages()
	{
		launch();
		click("tv_forgot_password");
		assertPage("forget_password.html", -1);
		click("tv_quickregister");
		assertPage("register.html", -1);
	}

	@Test
	public void licenceBoxIsRememberedAndItsLinkOpens()
	{
		launch();
		assertFalse(fragment().isCheckProtocol());
		this.<CheckBox>view("cb_login_protocol").setChecked(true);
		// Relaunching shows the checkbox state was stored.
		launch();
		assertTrue(fragment().isCheckProtocol());

		Spanned text = (Spanned) this.<TextView>view("tv_login_protocol").getText();
		// The first clickable span in the licence text opens the licence page.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view("tv_login_protocol"));
		assertPage("protocol_license.html", -1);
	}

	@Test
	public void titleTapsSwitchToTheTestServer() throws Exception
	{
		LoginServer testServer = new LoginServer(8761);
		try
		{
			launch();
			// Four title taps switch to the test server; the default server is then stopped so a
			// successful login proves the test server answered.
			for (int i = 0; i < 4; i++)
				click("tv_title");
			assertEquals("您已经切换到测试服", ShadowToast.getTextOfLatestToast());
			mServer.stop();
			login("player", "123456");
			awaitFinished();
		}
		finally
		{
			testServer.stop();
			// Recreates the default server so tearDown has one to stop.
			mServer = new LoginServer(8760);
		}
	}

	@Test
	public void formSurvivesRecreation()
	{
		AccountStorage.shareInstance().saveAccount("player", UtilsMD5.getMD5String("123456"));
		launch();
		awaitFilledWith("player");
		// Recreation must keep the filled account and password.
		mController.recreate();
		assertEquals("player", this.<EditText>view("uin_edit_text").getText().toString());
		assertEquals("12345678", this.<EditText>view("blackberry_edit_text").getText().toString());
		this.<CheckBox>view("cb_login_protocol").setChecked(true);
		click("tv_login");
		awaitFinished();
	}

	// 新进程：AccountMgr 里没有已登录的用户
	private static void newProcess() throws ReflectiveOperationException
	{
		// Reflection resets the private field because AccountMgr offers no logout.
		Field userInfo = AccountMgr.class.getDeclaredField("mUserInfo");
		userInfo.setAccessible(true);
		userInfo.set(AccountMgr.getInstance(), null);
	}

	private void launch()
	{
		close();
		// setup takes a new activity through create, start, resume and becoming visible.
		mController = Robolectric.buildActivity(LoginActivity.class).setup();
	}

	private void close()
	{
		if (mController != null)
			mController.pause().stop().destroy();
		mController = null;
	}

	private void login(String account, String password)
	{
		launch();
		this.<CheckBox>view("cb_login_protocol").setChecked(true);
		click("tv_welcome_other");
		type("uin_edit_text", account);
		// Clearing first means the password replaces whatever a saved account filled in.
		type("blackberry_edit_text", "");
		type("blackberry_edit_text", password);
		click("tv_login");
	}

	private void saveAccounts()
	{
		String md5 = UtilsMD5.getMD5String("123456");
		AccountStorage.shareInstance().saveAccount("player", md5);
		AccountStorage.shareInstance().saveAccount("nophone", md5);
		SessionStorage.shareInstance().saveAccount("noident", md5);
		SessionStorage.shareInstance().saveAccount("nophone", md5);
		SessionStorage.shareInstance().setUserLoginProtocolCheck(true);
	}

	private LoginFragment fragment()
	{
		return (LoginFragment) mController.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private <T extends View> T view(String id)
	{
		return mController.get().findViewById(HResources.id(id));
	}

	private void click(String id)
	{
		view(id).performClick();
	}

	private void type(String id, String text)
	{
		this.<EditText>view(id).setText(text);
	}

	private void clickAndAwaitToast(String id, String text)
	{
		// Resetting makes a toast identical to the previous one still count as new.
		ShadowToast.reset();
		click(id);
		awaitToast(text);
	}

	private static void awaitToast(String text)
	{
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void awaitFinished()
	{
		await(() -> mController.get().isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// The fixed result code expected on every successful finish.
		assertEquals(3843, shadowOf(mController.get()).getResultCode());
	}

	private void awaitFilledWith(String account)
	{
		await(() -> account.equals(this.<EditText>view("uin_edit_text").getText().toString()));
		assertEquals("12345678", this.<EditText>view("blackberry_edit_text").getText().toString());
	}

	private Bitmap captcha()
	{
		Drawable drawable = this.<ImageView>view("iv_patcha").getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	private static String lastCaptcha(ByteArrayOutputStream printed)
	{
		// Keeps the last match, so after a refresh it returns the newest code; an empty string if
		// none was printed.
		Matcher matcher = Pattern.compile("patcha player (\\d{4})").matcher(printed.toString());
		String code = "";
		while (matcher.find())
			code = matcher.group(1);
		return code;
	}

	private ListView popupList()
	{
		// The popup is found as the latest PopupWindow Robolectric recorded, with the list as its
		// content view.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static boolean contains(List<AccountItem> items, String account)
	{
		return items.stream().anyMatch(item -> item.account.equals(account));
	}

	private void assertPage(String page, int requestCode)
	{
		// Takes the next started intent; pages opened with plain startActivity are recorded with
		// request code -1.
		IntentForResult started = shadowOf(mController.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertTrue(started.intent.getDataString().endsWith(page));
		assertEquals(requestCode, started.requestCode);
	}

	private static void await(BooleanSupplier condition)
	{
		// Up to 500 rounds of 10 ms looper time plus 10 ms real sleep: idling runs posted
		// callbacks, sleeping gives Volley's threads time to respond.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		// Fails here if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}
}
