/*
 * Plain holder for one comment, built from a JSON object with short keys. CommentLikeHandler later
 * rewrites fav and likeCount from the server's reply.
 */
package ir.pellafen.del.posts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostComment {
	
		public long dbId;
		/**
		 * likeCount is kept as a string but must hold a decimal integer, because
		 * CommentLikeHandler parses it to show the optimistic count.
		 */
		public String user,text,date,color,likeCount;
		public boolean mine,fav;
		
		public PostComment(long dbId,String user,String text,String date,String likeCount,String color,
				boolean mine,boolean fav) {
			this.dbId = dbId;
			this.user = user;
			this.text = text;
			this.date = date;
			this.color = color;
			this.likeCount = likeCount;
			this.mine = mine;
			this.fav = fav;
		}
	
		public static PostComment getFromJson(JSONObject jsonObj) throws JSONException{
			// Key "i" is the server id, "l" the like count and "m" fills mine; any missing key
			// throws JSONException.
			final long dbId = jsonObj.getLong("i");
			final String likeCount = jsonObj.getString("l");
			final String user = jsonObj.getString("u");
			final String text = jsonObj.getString("t");
			final String date = jsonObj.getString("d");
			final String color = jsonObj.getString("co");
			final boolean fav = jsonObj.getBoolean("f");
			final boolean mine = jsonObj.getBoolean("m");
			
			return new PostComment(dbId	,
					user,
					text,
					date,
					likeCount,
					color,
					mine,
					fav);
		}
	
		public static ArrayList<PostComment> parseCommentsFromJson(final JSONArray jsonArr)
				throws JSONException {
			
			final ArrayList<PostComment> comments = new ArrayList<PostComment>();
			
			// Comments keep the order they have in the array.
			for (int i = 0; i < jsonArr.length(); i++) {
				PostComment comment = PostComment.getFromJson(jsonArr.getJSONObject(i));
				
				if(!comments.contains(comment)){
					comments.add(comment);
				}
			}
	
			return comments;
		}
		
}
