/*
 * Search bar layout that joins a SearcEditText with a magnifier button and a cancel button, and
 * passes submitted words to a SearchCallback. initViews must run once the child views exist, and
 * setSearchStrategy must run before any submit, because submitSearch calls the strategy directly.
 * A submit trims the text, stores it as searchWord, collapses the bar and then runs the search.
 * Back in the field puts the stored word back.
 */
package jaltetix.phone.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import jaltetix.phone.gip.R;

public class SearchBar extends RelativeLayout {

	private SearcEditText searchEditText;
	/** 放大鏡的按鈕 */
	private Button searchIconButton;
	/** 取消搜尋的按鈕 */
	private Button cancelButton;
	/** 代表當前在搜尋框中的關鍵字 */
	private String  searchWord = "";
	/** 搜尋策略 */
	private SearchCallback searchStrategy;
	private Context context;

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * 取得並設定搜尋列中的元件
	 */
	public final void initViews() {
		this.searchEditText = (SearcEditText) findViewById(R.id.searchEditText);
		// The back-reference lets editor actions and Back in the field reach submitSearch,
		// collapse and restoreSearchWord.
		this.searchEditText.setSearchBar(this);
		this.searchIconButton = (Button) findViewById(R.id.searchIconBtn);
		this.searchIconButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// 按下搜尋鈕
				submitSearch();
			}
		});

		this.cancelButton = (Button) findViewById(R.id.cancelSearchIconBtn);
		this.cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// 按下取消鈕
				searchEditText.setText("");
				submitSearch();
			}
		});
		// Starts hidden; collapse hides it again, and nothing in this class makes it visible.
		this.cancelButton.setVisibility(View.GONE);
	}

	/**
	 * 將searchBar收合, cancelButton會消失, 並隱藏鍵盤
	 */
	public final void collapse() {
		this.cancelButton.setVisibility(View.GONE);
		this.searchEditText.clearFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard whether it was opened explicitly or implicitly.
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	/**
	 * 進行搜尋
	 */
	public final void submitSearch() {
		// Example: field text "  bus  " is stored as "bus", so restoreSearchWord later shows the
		// trimmed word.
		searchWord = this.searchEditText.getText().toString().trim();
		// 提交搜尋後, 再將SearchBar收合
		collapse();
		// 由搜尋策略進行搜尋
		searchStrategy.onSearch(searchWord);
	}

	/** 儲存搜尋詞 */
	public void setSearchWord(String searchWord) {
		this.searchWord = searchWord;
	}

	/** 將searchEditText中的字串還原為儲存的searchWord, 並收合searchBar */
	public final void restoreSearchWord() {
		this.searchEditText.setText(this.searchWord);
		collapse();
	}

	/**
	 * 設定搜尋策略
	 */
	public void setSearchStrategy(SearchCallback searchStrategy) {
		this.searchStrategy = searchStrategy;
	}

	public void setHint(String hint) {
		this.searchEditText.setHint(hint);
	}
}
