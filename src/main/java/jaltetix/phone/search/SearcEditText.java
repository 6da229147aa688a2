/*
 * Search text field that turns keyboard actions into calls on its owning SearchBar. The search key
 * or a hardware Enter (IME_NULL) submits, the done action collapses, and Back pressed before the
 * keyboard handles it restores the saved word. setSearchBar must be called first; until then,
 * search and done actions are consumed with no effect and Back passes through normally.
 */
package jaltetix.phone.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class SearcEditText extends EditText {

	private SearchBar searchBar;

	public SearcEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				boolean handled = false;
				// IME_NULL is the action id sent for an Enter key, so Enter submits just like the
				// search key.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL) {
					// 按下搜尋鈕
					if (searchBar != null) {
						searchBar.submitSearch();
					}
					handled = true;
				} else if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (searchBar != null) {
						searchBar.collapse();
					}
					handled = true;
				}
				// Returning false for any other action id leaves it to the default editor
				// handling.
				return handled;
			}
		});
	}

	public void setSearchBar(SearchBar searchBar) {
		this.searchBar = searchBar;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean returnFlag = false;
		// Catching Back here, before the keyboard closes itself, lets the bar put back the saved
		// word and collapse.
		if (searchBar != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			searchBar.restoreSearchWord();
			returnFlag = true;
		} else {
			// Other keys take the normal dispatch path, and its result tells whether the key was
			// used.
			returnFlag = super.dispatchKeyEvent(event);
		}
		return returnFlag;
	}

}
