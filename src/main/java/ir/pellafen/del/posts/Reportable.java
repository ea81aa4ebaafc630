package ir.pellafen.del.posts;

/**
 * Host that sends a report for a post id the user chose.
 */
public interface Reportable {
	public void sendReport(long postId);
}
