/*
 * Toggles the like on one post: the icon and count flip at once, a request to the server follows,
 * and the reply sets the final state while a failure restores it. The post object is only changed
 * inside handleJSON, so until then it holds the state from before the tap. Both the guess and the
 * rollback read that state. An optional AfterLikeResponse runs after a successful reply.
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

public class PostLikeHandler {

	/**
	 * Hook run once per successful reply, after the post and views hold the server state; it is
	 * never run on failure or rollback.
	 */
	public static abstract class AfterLikeResponse{
		public abstract void doWork();
	};
	
	private Post post;
	private ImageView isFav;
	private TextView likeCount;
	private Context context;
	/**
	 * Stays null when the four-argument constructor is used, so no hook runs.
	 */
	private AfterLikeResponse afterResponse = null;
	
	public PostLikeHandler(Post post,ImageView isFav,TextView likeCount,Context context) {
		this.post = post;
		this.isFav = isFav;
		this.likeCount = likeCount;	
		this.context = context;
	}
	
	public PostLikeHandler(Post post,ImageView isFav,TextView likeCount,Context context,
			AfterLikeResponse afterResponse) {
		this.post = post;
		this.isFav = isFav;
		this.likeCount = likeCount;	
		this.context = context;
		this.afterResponse = afterResponse;
	}
	
	public void process(){
		
		
		// With fav false and count "7" the view shows fav_h and "8" before any reply; a
		// non-numeric count makes Integer.valueOf throw.
		if(post.isFav() == true){
			isFav.setImageResource(R.drawable.fav_d);
			likeCount.setText(""+(Integer.valueOf(post.getlikeCount())-1));
		}else{
			isFav.setImageResource(R.drawable.fav_h);
			likeCount.setText(""+(Integer.valueOf(post.getlikeCount())+1));
		}
		
		Callback callback = new Callback() {
			
			@Override
			public void onFailRequest(int requestCode,GetJsonTask task) {
				// Puts back the pre-tap icon and count, read from the post that handleJSON has not
				// yet touched.
				if(post.isFav() == true){
					isFav.setImageResource(R.drawable.fav_h);
					likeCount.setText(post.getlikeCount());
				}else{
					isFav.setImageResource(R.drawable.fav_d);
					likeCount.setText(post.getlikeCount());
				}
				
			}
			
			@Override
			public void handleJSON(String jsonStr, int requestCode)
							throws JSONException,
							StringIndexOutOfBoundsException {
				
				String json = jsonStr;
				JSONObject jsonObj;
				
				// Trims to the outermost braces so that any surrounding text is ignored. A reply
				// with no brace throws StringIndexOutOfBoundsException.
				json = json.substring(json.indexOf("{"),
									json.lastIndexOf("}") + 1);
				
				jsonObj = new JSONObject(json);
	
				String status = jsonObj.getString("s");
				String lc = jsonObj.getString("lc");
				
				// Any status but "on" counts as unliked, and the server's lc wins over the local
				// guess.
				if(status.equals("on")){
					isFav.setImageResource(R.drawable.fav_h);
					post.setFav(true);
					post.setlikeCount(lc);
					likeCount.setText(lc);
				}else{
					isFav.setImageResource(R.drawable.fav_d);
					post.setFav(false);
					post.setlikeCount(lc);
					likeCount.setText(lc);
				}
				
				if(afterResponse != null)
					afterResponse.doWork();
			
			}
		};
		
		AuthHandler auth = new AuthHandler(context,new LoginListener() {
			
			@Override
			public void afterResponse(boolean isLogin,int requestCode) {
				
				if(isLogin){
					new GetJsonTask(callback,
							"like_post/"+post.getDbId(),
							context,4,
							"get").execute();
				}else{
					//User is not login: put back the state shown before the tap
					callback.onFailRequest(requestCode, null);
				}
				
			}
		},0);
		
		auth.requestCode = 2;
		// Logged in means the request goes out now. Otherwise it is sent from the listener above
		// once login succeeds, and a failed or cancelled login rolls the change back.
		if(auth.session.isLoggedIn()){
			new GetJsonTask(callback,
					"like_post/"+post.getDbId(),
					context,4,
					"get").execute();
		}else{
			auth.loginPage();
		}
		
	}
	
	
}
