/*
 * Toggles the like on one comment optimistically: the heart icon and count change at once, then a
 * request goes to the server and its reply sets the final state. Only handleJSON writes to the
 * comment object, so until a reply comes the comment still holds its state from before the tap.
 * Both the optimistic guess and the rollback in onFailRequest read that state. Without a session
 * the request waits for the login flow driven by AuthHandler.
 */
package ir.pellafen.del.posts;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.auth.AuthHandler;
import ir.pellafen.del.auth.LoginListener;
import ir.pellafen.del.tasks.Callback;
import ir.pellafen.del.tasks.GetJsonTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentLikeHandler {
	
	private PostComment comment;
	private ImageView isFav;
	private TextView likeCount;
	private Context context;
	
	public CommentLikeHandler(PostComment comment,ImageView isFav,
			TextView likeCount,Context context) {
		this.comment = comment;
		this.isFav = isFav;
		this.likeCount = likeCount;	
		this.context = context;
	}
	
	public void process(){
		
		// The guess comes from the unchanged comment: with fav true and likeCount "5" the view
		// shows fav_d and "4". Integer.valueOf throws NumberFormatException if likeCount is not a
		// decimal integer.
		if(comment.fav == true){
			isFav.setImageResource(R.drawable.fav_d);
			likeCount.setText(""+(Integer.valueOf(comment.likeCount)-1));
		}else{
			isFav.setImageResource(R.drawable.fav_h);
			likeCount.setText(""+(Integer.valueOf(comment.likeCount)+1));
		}
		
		Callback callback = new Callback() {
			
			@Override
			public void onFailRequest(int requestCode,GetJsonTask task) {
				// Restores exactly what the comment showed before the tap, since its fields are
				// still untouched.
				if(comment.fav == true){
					isFav.setImageResource(R.drawable.fav_h);
					likeCount.setText(comment.likeCount);
				}else{
					isFav.setImageResource(R.drawable.fav_d);
					likeCount.setText(comment.likeCount);
				}
				
			}
			
			@Override
			public void handleJSON(String jsonStr, int requestCode)
							throws JSONException,
							StringIndexOutOfBoundsException {
				
				String json = jsonStr;
				JSONObject jsonObj;
				
				// Keeps the text from the first { to the last }, dropping anything around the
				// object. With no brace, indexOf gives -1 and substring throws the declared
				// exception.
				json = json.substring(json.indexOf("{"),
									json.lastIndexOf("}") + 1);
				
				jsonObj = new JSONObject(json);
	
				String status = jsonObj.getString("s");
				String lc = jsonObj.getString("lc");
				
				// Any status other than "on" means unliked, and the server's lc replaces the local
				// guess in both the object and the view.
				if(status.equals("on")){
					isFav.setImageResource(R.drawable.fav_h);
					comment.fav = true;
					comment.likeCount = lc;
					likeCount.setText(lc);
				}else{
					isFav.setImageResource(R.drawable.fav_d);
					comment.fav = false;
					comment.likeCount = lc;
					likeCount.setText(lc);
				}
			
			}
		};
		
		AuthHandler auth = new AuthHandler(context,new LoginListener() {
			
			@Override
			public void afterResponse(boolean isLogin,int requestCode) {
				
				if(isLogin){
					new GetJsonTask(callback,
							"like_comment/"+comment.dbId,
							context,4,
							"get").execute();
				}else{
					//User is not login: put back the state shown before the tap
					callback.onFailRequest(requestCode, null);
				}
				
			}
		},0);
		
		auth.requestCode = 2;
		// When already logged in, the request goes out now. Otherwise the login page opens, and
		// the listener above sends it only after a successful login, or rolls back without one.
		if(auth.session.isLoggedIn()){
			new GetJsonTask(callback,
					"like_comment/"+comment.dbId,
					context,4,
					"get").execute();
		}else{
			auth.loginPage();
		}
		
	}
	
	
}
