/*
 * Serializable record for one post, built from a JSON array by parsePostsFromJson and carried
 * between screens as an Intent extra. List rows read its public fields directly, and
 * PostLikeHandler rewrites fav and likeCount once the server answers a like.
 */
package ir.pellafen.del.posts;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Serializable {
    /**
     * An explicit id keeps serialized posts readable even when the default id computed from the
     * class shape would change.
     */
    private static final long serialVersionUID = 3577161378733334854L;
    public String name = "", likeCount = "",
	    text = "", desc = "", director = "", commentsCount = "";
    public String color = "", type = "";
    public long dbId;

    public String date;
    
    public boolean fav = false;

    public ArrayList<String> pics = new ArrayList<String>();

    public Post(String name, long dbId, String text,
	    String likeCount,String date,String commentsCount,
	    String color,boolean fav,String type) {
	super();

	this.name = name;

	this.dbId = dbId;

	this.text = text;
	this.likeCount = likeCount;
	this.commentsCount = commentsCount;
	this.fav = fav;
	this.date = date;
	this.color = color;
	this.type = type;
    }
    
    /**
     * Refreshes the fields the server can change; date, type, desc, director and pics keep their
     * old values.
     */
    public void update(String name,
		long dbId,
		String text,
		String likeCount,
		String commentsCount,
		String color,
		boolean fav){
	this.name = name;
	this.dbId = dbId;
	this.text = text;
	this.likeCount = likeCount;
	this.commentsCount = commentsCount;
	this.fav = fav;
	this.color = color;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getlikeCount() {
	return likeCount;
    }

    public void setlikeCount(String likeCount) {
	this.likeCount = likeCount;
    }

    /**
     * The brief is the text field, which holds the JSON "de" value and is rendered as HTML by the
     * list.
     */
    public String getBrief() {
	return text;
    }

    public void setBrief(String brief) {
	this.text = brief;
    }

    public long getDbId() {
	return dbId;
    }

    public void setDbId(long dbId) {
	this.dbId = dbId;
    }

    public boolean isFav() {
	return fav;
    }

    public void setFav(boolean fav) {
	this.fav = fav;
    }

    public ArrayList<String> getPics() {
	return pics;
    }

    public void setPics(ArrayList<String> pics) {
	this.pics = pics;
    }

    @Override
    public boolean equals(Object o) {
    	// Identity is the server id alone, so two copies of the same post with different counts
    	// compare equal.
    	if(((Post) o).dbId == dbId) return true;
		return false;
    }

	public void setDesc(String director, String desc) {
	    this.director = director;
	    this.desc = desc;
	}
	
	public static ArrayList<Post> parsePostsFromJson(final JSONArray jsonArr) throws JSONException {
		final ArrayList<Post> posts = new ArrayList<Post>();
		
		// Each element needs every key read below; a missing or mistyped one throws JSONException
		// and no list is returned. The "de" value goes into text, not desc, and pics stays empty.
		for (int i = 0; i < jsonArr.length(); i++) {
			final JSONObject postJson = jsonArr.getJSONObject(i);
			
			final String name = postJson.getString("n");
			final String desc = postJson.getString("de");
			final String date = postJson.getString("da");
			final String color = postJson.getString("co");
			final String likeCount = postJson.getString("lc");
			final String commentsCount = postJson.getString("cc");
			final String type = postJson.getString("ty");
			final long dbId = postJson.getLong("d");
			final boolean fav = postJson.getBoolean("f");
			
			posts.add(new Post(name, dbId, desc, likeCount,
					date, commentsCount, color,fav,type));
		}
	
		return posts;
	}
	
}
