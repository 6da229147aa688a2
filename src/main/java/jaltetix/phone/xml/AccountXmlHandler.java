package jaltetix.phone.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reply of the library service to a reader's request (lists, detail, forms, tabs, results).
 * Shape (every element optional; "attrs" = the element's attributes as a map):
 * <pre>
 * &lt;Root status="success" totalCount="2" resId="" targetUrl="" holdId="" barcode="" returnDate=""&gt;
 *   &lt;Msg&gt;message&lt;/Msg&gt; &lt;AccountInfo&gt;text&lt;/AccountInfo&gt; &lt;ResultText&gt;text&lt;/ResultText&gt;
 *   &lt;Key name="書名" attribute="title" type="title"/&gt;        keyNames / keyAttributes / keyTypes
 *   &lt;Row title="..." ...&gt;                                     rows (attrs)
 *     &lt;Target targetType="..." module="..." method="..."/&gt;  rowAttributes (one per Row, empty if none)
 *     &lt;Param name="..." value="..."/&gt;                         itemParams (a list per Row)
 *     &lt;ItemAction name="..." .../&gt;                            itemActions (a list per Row of {"itemAction": attrs,
 *                                                              "param": its Params' attrs, "field": its Fields})
 *   &lt;/Row&gt;
 *   &lt;ExtraRow .../&gt;                                           extraRows
 *   &lt;ItemGroup&gt;&lt;Item ...&gt;&lt;ItemAction .../&gt;&lt;Param .../&gt;&lt;/Item&gt;&lt;/ItemGroup&gt;
 *                                                            itemGroups (lists of Item attrs + "itemAction" + "param")
 *   &lt;MenuAction name="..." submitModule="..." submitMethod="..."&gt;&lt;Field .../&gt;&lt;/MenuAction&gt;
 *                                                            menuActions / actionDataLists (its Fields)
 *   &lt;BatchActions disabled="false" disabledMessage=""&gt;&lt;BatchAction .../&gt;&lt;/BatchActions&gt;
 *       BatchAction: &lt;ItemAction name="" submitModule="" submitMethod=""/&gt;&lt;Param name="rowKey"/&gt;&lt;Field .../&gt;
 *                                                            batchActionAttributes / batchActionList (attrs +
 *                                                              "itemAction" + "param": Param names + "field")
 *   &lt;BatchNote .../&gt; &lt;BatchRow .../&gt;                          batchNotes / batchRows
 *   &lt;SortOption name="..." paramName="..."/&gt; &lt;RegionOption value="" region="" text=""/&gt;
 *   &lt;Library ...&gt;&lt;LibraryOption value="" text=""/&gt;&lt;/Library&gt;   libraryAttributes / libraryOptions
 *   &lt;OtherParam parameterName="..."/&gt;                         otherParamInfo
 *   &lt;Setting name="..." defaultValue="0" submitModule="" submitMethod=""&gt;&lt;Option name="A" value="0"/&gt;&lt;/Setting&gt;
 *                                                            settingInfo / settingOptions (name to value)
 *   &lt;Form name="..." submitModule="..." submitMethod="..."&gt;&lt;Field type="text" name="" text=""/&gt;&lt;/Form&gt;
 *                                                            formInfos and forms (attrs) / formItems (its Fields)
 *   Every Field list holds {"field": attrs, "option": [attrs of the Field's &lt;Option text="" value=""/&gt;]}.
 *   &lt;Insert .../&gt;                                             insertAttrList
 *   &lt;Tabs ...&gt;&lt;Tab name="..."&gt;&lt;Field .../&gt;&lt;/Tab&gt;&lt;/Tabs&gt;      tabListAttributes / tabList (attrs + "tab_attr" + "tab_field")
 *   &lt;TargetItem targetType="..." .../&gt;                        targetList
 * &lt;/Root&gt;
 * </pre>
 * resultStatus is the Root status.
 */
public final class AccountXmlHandler extends DefaultHandler {

	public String resultStatus;
	public String message;
	public String accountInfo;
	public String resultText;
	public String resId;
	public String targetUrl;
	public String holdId;
	public String barcode;
	public String returnDate;
	public int totalCount;

	public List<String> keyNames = new ArrayList<String>();
	public List<String> keyAttributes = new ArrayList<String>();
	public List<String> keyTypes = new ArrayList<String>();
	public List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> rowAttributes = new ArrayList<Map<String, Object>>();
	public ArrayList<ArrayList<Map<String, String>>> itemParams = new ArrayList<ArrayList<Map<String, String>>>();
	public ArrayList<Object> itemActions = new ArrayList<Object>();
	public List<Map<String, Object>> extraRows = new ArrayList<Map<String, Object>>();
	public ArrayList<Object> itemGroups;
	public List<Map<String, String>> menuActions = new ArrayList<Map<String, String>>();
	public ArrayList<ArrayList<Map<String, Object>>> actionDataLists = new ArrayList<ArrayList<Map<String, Object>>>();
	public Map<String, String> batchActionAttributes;
	public ArrayList<Map<String, Object>> batchActionList = new ArrayList<Map<String, Object>>();
	public List<Map<String, String>> batchNotes = new ArrayList<Map<String, String>>();
	public List<Map<String, String>> batchRows = new ArrayList<Map<String, String>>();
	public ArrayList<Map<String, String>> sortOptions = new ArrayList<Map<String, String>>();
	public ArrayList<Map<String, String>> regionOptions = new ArrayList<Map<String, String>>();
	public ArrayList<Map<String, String>> libraryOptions = new ArrayList<Map<String, String>>();
	public HashMap<String, String> libraryAttributes;
	public Map<String, String> otherParamInfo;
	public Map<String, String> settingInfo;
	public HashMap<String, String> settingOptions = new HashMap<String, String>();
	public List<Map<String, Object>> formInfos = new ArrayList<Map<String, Object>>();
	public List<Map<String, String>> forms = new ArrayList<Map<String, String>>();
	public ArrayList<ArrayList<Map<String, Object>>> formItems = new ArrayList<ArrayList<Map<String, Object>>>();
	public List<Map<String, String>> insertAttrList = new ArrayList<Map<String, String>>();
	public HashMap<String, Object> tabListAttributes;
	public ArrayList<Map<String, Object>> tabList = new ArrayList<Map<String, Object>>();
	public List<Map<String, String>> targetList = new ArrayList<Map<String, String>>();

	private StringBuilder text = new StringBuilder();
	/** Where Field elements go: the open MenuAction, Form or Tab. */
	private ArrayList<Map<String, Object>> fieldList;
	/** Where Option elements go while a Field is open. */
	private ArrayList<Map<String, String>> fieldOptions;
	private ArrayList<Map<String, Object>> itemGroup;
	private Map<String, Object> groupItem;
	/** The open Row ItemAction or BatchAction: its Param and Field children go into its "param" and "field". */
	private Map<String, Object> rowAction, batchAction;
	private boolean inRow;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		text.setLength(0);
		if (localName.equals("Root")) {
			resultStatus = attrs.getValue("status");
			resId = attrs.getValue("resId");
			targetUrl = attrs.getValue("targetUrl");
			holdId = attrs.getValue("holdId");
			barcode = attrs.getValue("barcode");
			returnDate = attrs.getValue("returnDate");
			if (attrs.getValue("totalCount") != null) {
				totalCount = Integer.parseInt(attrs.getValue("totalCount"));
			}
		} else if (localName.equals("Key")) {
			keyNames.add(attrs.getValue("name"));
			keyAttributes.add(attrs.getValue("attribute"));
			keyTypes.add(attrs.getValue("type"));
		} else if (localName.equals("Row")) {
			inRow = true;
			rows.add(objects(attrs));
			rowAttributes.add(new HashMap<String, Object>());
			itemParams.add(new ArrayList<Map<String, String>>());
			itemActions.add(new ArrayList<Object>());
		} else if (inRow && localName.equals("Target")) {
			rowAttributes.get(rowAttributes.size() - 1).putAll(objects(attrs));
		} else if (rowAction != null && localName.equals("Param")) {
			((List<Map<String, String>>) rowAction.get("param")).add(strings(attrs));
		} else if (batchAction != null && localName.equals("Param")) {
			((List<String>) batchAction.get("param")).add(attrs.getValue("name"));
		} else if (groupItem != null && localName.equals("Param")) {
			((List<Map<String, String>>) groupItem.get("param")).add(strings(attrs));
		} else if (inRow && localName.equals("Param")) {
			itemParams.get(itemParams.size() - 1).add(strings(attrs));
		} else if (localName.equals("ItemAction")) {
			HashMap<String, Object> action = new HashMap<String, Object>();
			action.put("itemAction", objects(attrs));
			if (groupItem != null) {
				groupItem.put("itemAction", action.get("itemAction"));
			} else if (batchAction != null) {
				batchAction.put("itemAction", action.get("itemAction"));
			} else if (inRow) {
				action.put("param", new ArrayList<Map<String, String>>());
				fieldList = new ArrayList<Map<String, Object>>();
				action.put("field", fieldList);
				rowAction = action;
				((ArrayList<Object>) itemActions.get(itemActions.size() - 1)).add(action);
			}
		} else if (localName.equals("ExtraRow")) {
			extraRows.add(objects(attrs));
		} else if (localName.equals("ItemGroup")) {
			if (itemGroups == null) {
				itemGroups = new ArrayList<Object>();
			}
			itemGroup = new ArrayList<Map<String, Object>>();
			itemGroups.add(itemGroup);
		} else if (itemGroup != null && localName.equals("Item")) {
			groupItem = objects(attrs);
			groupItem.put("param", new ArrayList<Map<String, String>>());
			itemGroup.add(groupItem);
		} else if (localName.equals("MenuAction")) {
			menuActions.add(strings(attrs));
			fieldList = new ArrayList<Map<String, Object>>();
			actionDataLists.add(fieldList);
		} else if (localName.equals("BatchActions")) {
			batchActionAttributes = strings(attrs);
		} else if (localName.equals("BatchAction")) {
			batchAction = objects(attrs);
			batchAction.put("param", new ArrayList<String>());
			fieldList = new ArrayList<Map<String, Object>>();
			batchAction.put("field", fieldList);
			batchActionList.add(batchAction);
		} else if (localName.equals("BatchNote")) {
			batchNotes.add(strings(attrs));
		} else if (localName.equals("BatchRow")) {
			batchRows.add(strings(attrs));
		} else if (localName.equals("SortOption")) {
			sortOptions.add(strings(attrs));
		} else if (localName.equals("RegionOption")) {
			regionOptions.add(strings(attrs));
		} else if (localName.equals("Library")) {
			libraryAttributes = strings(attrs);
		} else if (localName.equals("LibraryOption")) {
			libraryOptions.add(strings(attrs));
		} else if (localName.equals("OtherParam")) {
			otherParamInfo = strings(attrs);
		} else if (localName.equals("Setting")) {
			settingInfo = strings(attrs);
		} else if (localName.equals("Option") && fieldOptions != null) {
			fieldOptions.add(strings(attrs));
		} else if (localName.equals("Option")) {
			settingOptions.put(attrs.getValue("name"), attrs.getValue("value"));
		} else if (localName.equals("Form")) {
			formInfos.add(objects(attrs));
			forms.add(strings(attrs));
			fieldList = new ArrayList<Map<String, Object>>();
			formItems.add(fieldList);
		} else if (localName.equals("Insert")) {
			insertAttrList.add(strings(attrs));
		} else if (localName.equals("Tabs")) {
			tabListAttributes = objects(attrs);
		} else if (localName.equals("Tab")) {
			HashMap<String, Object> tab = objects(attrs);
			fieldList = new ArrayList<Map<String, Object>>();
			tab.put("tab_field", fieldList);
			tab.put("tab_attr", strings(attrs));
			tabList.add(tab);
		} else if (localName.equals("Field") && fieldList != null) {
			HashMap<String, Object> field = new HashMap<String, Object>();
			fieldOptions = new ArrayList<Map<String, String>>();
			field.put("field", strings(attrs));
			field.put("option", fieldOptions);
			fieldList.add(field);
		} else if (localName.equals("TargetItem")) {
			targetList.add(strings(attrs));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if (localName.equals("Msg")) {
			message = value;
		} else if (localName.equals("AccountInfo")) {
			accountInfo = value;
		} else if (localName.equals("ResultText")) {
			resultText = value;
		} else if (localName.equals("Row")) {
			inRow = false;
		} else if (localName.equals("Item")) {
			groupItem = null;
		} else if (localName.equals("ItemAction") && rowAction != null) {
			rowAction = null;
			fieldList = null;
		} else if (localName.equals("BatchAction")) {
			batchAction = null;
			fieldList = null;
		} else if (localName.equals("Field")) {
			fieldOptions = null;
		} else if (localName.equals("ItemGroup")) {
			itemGroup = null;
		} else if (localName.equals("MenuAction") || localName.equals("Form") || localName.equals("Tab")) {
			fieldList = null;
		}
		text.setLength(0);
	}

	static HashMap<String, String> strings(Attributes attrs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.getLocalName(i), attrs.getValue(i));
		}
		return map;
	}

	static HashMap<String, Object> objects(Attributes attrs) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.getLocalName(i), attrs.getValue(i));
		}
		return map;
	}
}
