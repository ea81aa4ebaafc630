/*
 * Shows the other-apps list in a title-less dialog built from the other_app layout. Each show()
 * call attaches a new AppListAdapter, using the app_list_item row layout, to the app_list view
 * before opening the dialog, so the context passed in must be an Activity.
 */
package ir.pellafen.del.other_page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import ir.pellafen.del.R;

public class OtherAppHandler {
	Context context;
	OtherAppHandler instance;
	Dialog dialog;

	public OtherAppHandler(Context context) {
		this.context = context;
		instance = this;
	
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.other_app);
	}

	public OtherAppHandler setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
		return this;
	}

	private View findViewById(int id) {
		return dialog.findViewById(id);
	}

	public void show() {
		AppListAdapter appAdapter = new AppListAdapter(context, R.layout.app_list_item);
		ListView appList = (ListView) findViewById(R.id.app_list);
		appList.setAdapter(appAdapter);
		
		dialog.show();
	}
	
}
