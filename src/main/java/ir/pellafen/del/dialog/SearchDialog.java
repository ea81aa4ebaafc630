/*
 * Asks for a search term and a category, then opens the matching search screen. A term that is
 * blank after trimming shows a toast and keeps the dialog open. Otherwise the dialog closes and an
 * Intent carries the term to SearchUserActivity for users or to SearchPostsActivity for posts. The
 * post categories also send a type code.
 */
package ir.pellafen.del.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import ir.pellafen.del.R;
import ir.pellafen.del.post_page.SearchPostsActivity;
import ir.pellafen.del.user_pages.SearchUserActivity;

public class SearchDialog extends Dialog implements android.view.View.OnClickListener {

	public Dialog d;
	public Context c;
	public View ok;

	public static SearchDialog getInstance(Context c) {
		return new SearchDialog(c);
	}

	public SearchDialog(Context context) {

		super(context);
		this.c = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_dialog);
		ok = findViewById(R.id.btn_ok);
		ok.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		String term = ((EditText) findViewById(R.id.term)).getText().toString().trim();
		// Whitespace-only input counts as empty because the term was trimmed.
		if (term.equals("")) {
			Toast.makeText(c, "متن جستجو را وارد نمایید.", Toast.LENGTH_SHORT).show();
		}
		else {

			dismiss();
			RadioGroup selectType = (RadioGroup) findViewById(R.id.type);
			Intent i = null;
			// The post categories map del to type 1, talk to 2, monasebat to 3 and hadis to 4;
			// allPost sends no type.
			switch (selectType.getCheckedRadioButtonId()) {
			case R.id.allPost:

				i = new Intent(c, SearchPostsActivity.class);
				i.putExtra("term", term);
				break;
			case R.id.allUser:

				i = new Intent(c, SearchUserActivity.class);
				i.putExtra("term", term);
				break;

			case R.id.del:

				i = new Intent(c, SearchPostsActivity.class);
				i.putExtra("term", term);
				i.putExtra("type", "1");
				break;

			case R.id.talk:

				i = new Intent(c, SearchPostsActivity.class);

				i.putExtra("term", term);
				i.putExtra("type", "2");
				break;

			case R.id.hadis:

				i = new Intent(c, SearchPostsActivity.class);

				i.putExtra("term", term);
				i.putExtra("type", "4");
				break;

			case R.id.monasebat:

				i = new Intent(c, SearchPostsActivity.class);

				i.putExtra("term", term);
				i.putExtra("type", "3");
				break;
			// With no radio button checked the id is -1, so i stays null and no screen opens.
			default:

			}
			if (i != null)
				c.startActivity(i);
		}
	}

}
