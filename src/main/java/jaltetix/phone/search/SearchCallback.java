package jaltetix.phone.search;

/**
 * 搜尋策略: SearchBar 提交搜尋時以搜尋詞呼叫 onSearch
 */
public interface SearchCallback {
	void onSearch(String keyword);
}
