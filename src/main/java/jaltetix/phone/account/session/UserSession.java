package jaltetix.phone.account.session;

import java.net.URLEncoder;

/**
 * The reader who is logged in to the library service, kept for the whole process.
 * LoginTask sets account and password and copies the login reply (LoginXmlHandler) into the
 * other fields. Logged in means account and getLoginInfo() are both non-null.
 */
public final class UserSession {

	private static final UserSession instance = new UserSession();

	public String account;
	public String password;
	/** Token of the login reply; null until a login succeeds. */
	public String token;
	public String loginMessage;
	public String userName;
	public String displayName;
	public String readerCode;
	public String displayReaderCode;
	/** Count of the reader's notices, shown as the tab badge. */
	public int userCount;
	/** Set-Cookie header of the login reply. */
	public String cookie;

	private UserSession() {
	}

	public static UserSession getInstance() {
		return instance;
	}

	/** The password as the "pw" request parameter. */
	public String getPasswordParam() {
		return password == null ? "" : URLEncoder.encode(password);
	}

	public String getLoginInfo() {
		return token;
	}

	public void logout() {
		account = null;
		password = null;
		token = null;
		loginMessage = null;
		userName = null;
		displayName = null;
		readerCode = null;
		displayReaderCode = null;
		userCount = 0;
		cookie = null;
	}
}
