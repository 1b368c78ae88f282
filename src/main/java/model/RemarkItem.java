package model;

/**
 * One remark on a station; the rating is the server's score, ten times the stars.
 */
public class RemarkItem {
	private final String postTime;
	private final String user;
	private final String rating;
	private final String comment;

	public RemarkItem(String postTime, String user, String rating, String comment) {
		this.postTime = postTime;
		this.user = user;
		this.rating = rating;
		this.comment = comment;
	}

	public String getPostTime() {
		return postTime;
	}

	public String getUser() {
		return user;
	}

	public String getRating() {
		return rating;
	}

	public String getComment() {
		return comment;
	}
}
