package weibo4j.model;

/**
 * Stand-in for the Weibo SDK: a call to Weibo that failed, with the HTTP status it answered
 * (-1 when Weibo could not be reached).
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
