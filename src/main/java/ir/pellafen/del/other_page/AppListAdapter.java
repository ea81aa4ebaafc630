/*
 * Supplies the rows of the other-apps list: each row shows an app's name in bold and its icon, and
 * tapping the row opens that app's store page. The constructor fills data from App.getApps(), and
 * getCount and getView are overridden to read from that list rather than from the ArrayAdapter's
 * own items. A tap first tries a market: URI with the app's link as the package id, and falls back
 * to a web address when no activity can handle it.
 */
package ir.pellafen.del.other_page;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pellafen.del.R;
import ir.pellafen.del.posts.Post;

import java.util.ArrayList;

public class AppListAdapter extends ArrayAdapter<Post> {

	/**
	 * Filled once in the constructor; both getCount and getView index into this list.
	 */
	private ArrayList<App> data;
	private int layoutResourceId;
	private Context context;

	public AppListAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		data = App.getApps();
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;
		if (row == null) {
			// Casts the context to Activity, so the adapter must be built with an Activity context
			// or this line throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			// Only the icon view is cached in the holder; the name view is looked up again on
			// every getView call.
			holder.image = (ImageView) row.findViewById(R.id.image);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		final App app = data.get(position);
		TextView name = (TextView) row.findViewById(R.id.name);
		
		name.setText(Html.fromHtml("<b>" + app.name + "</b>"));
		
		holder.image.setImageResource(app.image);
		
		// A new listener is set each time the row is bound, which replaces the one left from
		// whatever position a recycled row showed before.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("market://details?id=" + app.link)));
				} catch (ActivityNotFoundException anfe) {
					// no market app installed, open the store page in a browser
					context.startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://cafebazaar.ir/app/" + app.link + "/")));
				}
			}
		});
		return row;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of a NullPointerException.
		return data == null ? 0 : data.size();
	}

	static class ViewHolder {
		ImageView image;
	}

	public static class App {
		public String name = "";
		public String link = "";
		int image;

		public App(String name, String link, int image) {
			this.name = name;
			this.link = link;
			this.image = image;
		}

		/**
		 * Builds a fresh list on each call; link holds the package id that both store URIs in
		 * getView use.
		 */
		public static ArrayList<App> getApps() {
			ArrayList<App> data = new ArrayList<App>();
			
			data.add(new App("بی نهایت", "ir.prkgroup.infinity", R.drawable.infinity));
			
			data.add(new App("دلنوشته", "ir.pellafen.del", R.drawable.icon_d));
			
			data.add(new App("فروشگاه   شال   و   روسری    دیبا",
					"ir.pellafen.diba", R.drawable.diba));
			
			data.add(new App("هوای حرم", "ir.pellafen.moharam", R.drawable.moharam));
			
			data.add(new App("شب قدر", "ir.pellafen.ghadr", R.drawable.ghadr));
	
			data.add(new App("گوگلی", "ir.pellafen.googly", R.drawable.googly));
			
			data.add(new App("نسیم انتظار", "ir.pellafen.nasim", R.drawable.nasim));
			
			data.add(new App("هیمالیا", "ir.pellafen.himalaya", R.drawable.himalaya));
			
			data.add(new App("شهید حاج احمد امینی", "ir.pellafen.shaa", R.drawable.amini));
	
			data.add(new App("شهید غلامحسین پور", "ir.pellafen.sghp", R.drawable.shgh));
	
			data.add(new App("شهید زنگی آبادی", "ir.pellafen.shza", R.drawable.shza));
			
			data.add(new App("رینگتون رمضان", "ir.pellafen.ramadanringtone", R.drawable.ringramadan));
			
			data.add(new App("بوی یاس", "ir.pellafen.booyeyas", R.drawable.booyeyas));
	
			data.add(new App("بوی سیب", "ir.my.booyesib", R.drawable.booyesib));
	
			
			return data;
		}
	}

}
