/*
 * Keeps remembered accounts and the last session in two UTF-8 text files under the app's external
 * files directory, one "account\tvalue" row per line with the newest row first. Every change reads
 * the whole file, rebuilds it through putFirst and rewrites it, so the public instance methods are
 * synchronized on the singleton to keep each read-modify-write pair from interleaving with
 * another. The static parse and putFirst are also used by SessionStorage for its preferences copy
 * of the same format. Files are resolved through AppConfig, so its context must be set first.
 */
package com.welvavan.sdk;

import com.welvavan.sdk.framework.AppConfig;
import com.welvavan.sdk.framework.base.log.HLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// 账号记录存在 SD 卡的文件里，每行 "账号\t密码MD5"，最近的在首位
public class AccountStorage
{
	private static final String FILE_ACCOUNTS = "hlx_accounts";
	private static final String FILE_SESSION = "hlx_session";

	public static class AccountItem
	{
		public String account;
		public String pwd;

		public AccountItem(String account, String pwd)
		{
			this.account = account;
			this.pwd = pwd;
		}
	}

	public static class SessionData
	{
		public String account;
		public String token;
	}

	private static final AccountStorage sInstance = new AccountStorage();

	public static AccountStorage shareInstance()
	{
		return sInstance;
	}

	/**
	 * Rows come back newest first; a missing or unreadable file yields an empty list.
	 */
	public synchronized List<AccountItem> loadAccount()
	{
		return parse(read(FILE_ACCOUNTS));
	}

	public synchronized void saveAccount(String account, String pwd)
	{
		write(FILE_ACCOUNTS, putFirst(read(FILE_ACCOUNTS), account, pwd));
	}

	public synchronized void removeAccount(String account)
	{
		// A null value makes putFirst drop the account's row without adding a new one.
		write(FILE_ACCOUNTS, putFirst(read(FILE_ACCOUNTS), account, null));
	}

	public synchronized SessionData loadSessionData()
	{
		// Reuses the account row format: the first field is the account and the second is the
		// token.
		List<AccountItem> rows = parse(read(FILE_SESSION));
		if (rows.isEmpty())
			return null;

		SessionData data = new SessionData();
		data.account = rows.get(0).account;
		data.token = rows.get(0).pwd;
		return data;
	}

	public synchronized void saveSessionData(String account, String token)
	{
		// Starting from empty text means the session file only ever holds the latest account and
		// token.
		write(FILE_SESSION, putFirst("", account, token));
	}

	public static List<AccountItem> parse(String text)
	{
		List<AccountItem> items = new ArrayList<>();
		// Lines without exactly two tab-separated fields, such as the empty piece after the final
		// newline, are skipped.
		for (String line : text.split("\n"))
		{
			String[] fields = line.split("\t");
			if (fields.length == 2)
				items.add(new AccountItem(fields[0], fields[1]));
		}
		return items;
	}

	// 把账号放到首位并去掉旧记录；value 为 null 时只删除
	public static String putFirst(String text, String account, String value)
	{
		// Example: text "a\tx\nb\ty\n" with account "b" and value "z" gives "b\tz\na\tx\n"; with
		// value null it gives "a\tx\n".
		StringBuilder builder = new StringBuilder(value == null ? "" : account + "\t" + value + "\n");
		for (AccountItem item : parse(text))
		{
			if (!item.account.equals(account))
				builder.append(item.account).append('\t').append(item.pwd).append('\n');
		}
		return builder.toString();
	}

	private String read(String name)
	{
		try
		{
			return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// Any I/O error, including the file not existing yet, is treated as empty content.
			return "";
		}
	}

	private void write(String name, String text)
	{
		try
		{
			Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			HLog.info(this, "write %s fail: %s", name, e);
		}
	}

	private File file(String name)
	{
		return new File(AppConfig.getInstance().getAppContext().getExternalFilesDir(null), name);
	}
}
