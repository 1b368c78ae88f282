package session;

/**
 * The state the screens share for one run of the app: who is logged in, since when, the app
 * version and whether the reference data has been initialized.
 */
public class UserSession {
	private static final UserSession instance = new UserSession();

	private volatile String username;
	/**
	 * The server's login timestamp, restored from preferences at start and replaced on login.
	 */
	private volatile String loginTime;
	private volatile String version;
	/**
	 * 0 not asked yet, 1 granted, 2 refused.
	 */
	private volatile int locationAgreed;
	private volatile boolean initialized = false;
	/**
	 * Set until the first status check starts, so the grid waits for it.
	 */
	private volatile boolean initializing = true;

	public static UserSession getInstance() {
		return instance;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isLoggedIn() {
		return username != null;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getVersion() {
		return version;
	}

	public void setAppVersion(String version) {
		this.version = version;
	}

	public int getLocationAgreed() {
		return locationAgreed;
	}

	public void setLocationAgreed(int locationAgreed) {
		this.locationAgreed = locationAgreed;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void markInitialized() {
		initialized = true;
		initializing = false;
	}

	public boolean isInitializing() {
		return initializing;
	}

	public void resetInitializing() {
		initializing = false;
	}

	/**
	 * Forgets the logged-in user and the login time.
	 */
	public void clear() {
		clearLogin();
		clearTimestamp();
	}

	public void clearLogin() {
		username = null;
	}

	public void clearTimestamp() {
		loginTime = null;
	}
}
