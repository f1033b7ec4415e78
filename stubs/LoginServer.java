package stubs;

// A plain stand-in for the account SDK's sign-in service, not the service itself: it checks MD5 passwords of the
// accounts in stubs/accounts.txt, issues and checks tokens, asks for a captcha after repeated wrong passwords and
// draws it as a PNG (the code is also printed here), and says whether to suggest binding a phone or identifying.
// Run: java stubs/LoginServer.java PORT   (from the project root)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;

public class LoginServer
{
	private static final int PATCHA_AFTER_FAILURES = 3;

	private static class User
	{
		String pwdMd5;
		boolean phoneBound;
		boolean identified;
		long number;
		int failures;
		String patcha;
		final Set<String> tokens = new HashSet<>();
	}

	private final Map<String, User> mUsers = new HashMap<>();
	private final Random mRandom = new Random();
	private final HttpServer mServer;

	public LoginServer(int port) throws Exception
	{
		for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt")))
		{
			String[] fields = line.trim().split("\\s+");
			if (fields.length < 4 || fields[0].startsWith("#"))
				continue;
			User user = new User();
			user.pwdMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(fields[1].getBytes(StandardCharsets.UTF_8))));
			user.phoneBound = "yes".equals(fields[2]);
			user.identified = "yes".equals(fields[3]);
			user.number = 10000 + mUsers.size();
			mUsers.put(fields[0], user);
		}
		System.setProperty("java.awt.headless", "true");
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mServer.createContext("/login", exchange -> send(exchange, "application/json; charset=utf-8", login(query(exchange)).getBytes(StandardCharsets.UTF_8)));
		mServer.createContext("/patcha", this::patcha);
		mServer.start();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		new LoginServer(Integer.parseInt(args[0]));
		System.out.println("LoginServer listening on localhost:" + args[0]);
	}

	private String login(Map<String, String> query)
	{
		User user = mUsers.get(query.get("account"));
		if (user == null)
			return error(1, "账号不存在");
		if (query.containsKey("token"))
			return user.tokens.contains(query.get("token")) ? success(user) : error(4, "登录已过期，请重新登录");
		if (user.failures >= PATCHA_AFTER_FAILURES)
		{
			String patcha = user.patcha;
			user.patcha = null;
			if (query.getOrDefault("patcha", "").isEmpty())
				return error(2, "请输入验证码");
			if (!query.get("patcha").equals(patcha))
				return error(3, "验证码错误");
		}
		if (!user.pwdMd5.equals(query.get("pwd")))
			return ++user.failures >= PATCHA_AFTER_FAILURES ? error(2, "密码错误，请输入验证码") : error(1, "账号或密码错误");
		return success(user);
	}

	private String success(User user)
	{
		user.failures = 0;
		String token = UUID.randomUUID().toString();
		user.tokens.add(token);
		return String.format("{\"code\":0,\"msg\":\"登录成功\",\"token\":\"%s\",\"number\":%d,\"bindPhone\":%b,\"identify\":%b}",
				token, user.number, !user.phoneBound, !user.identified);
	}

	private static String error(int code, String msg)
	{
		return String.format("{\"code\":%d,\"msg\":\"%s\"}", code, msg);
	}

	private void patcha(HttpExchange exchange) throws IOException
	{
		String account = query(exchange).get("account");
		String code = String.format("%04d", mRandom.nextInt(10000));
		if (mUsers.containsKey(account))
			mUsers.get(account).patcha = code;
		System.out.println("patcha " + account + " " + code);

		BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, 80, 30);
		graphics.setColor(Color.BLACK);
		graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
		graphics.drawString(code, 16, 22);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, "image/png", png.toByteArray());
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
