package jaltetix.phone.targettype.bus;

/**
 * Told by ArticleContent when the list with the given id has been loaded.
 */
public interface ListDataListener {

	void onListDataGotten(String listId);
}
