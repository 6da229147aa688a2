/*
 * Renders one row per map in listItemsData, building each row's text lines from the parallel keys,
 * labels and types lists and styling it from the Bundle passed to the constructor. When checkboxes
 * are shown, the per-row checkBoxStates and groupKeys lists record the selection, and checkedCount
 * holds the selection size. The first checkbox change starts a contextual action mode.
 * ActionModeCallback turns each batch action into a menu item. Choosing one either opens
 * FormFragment with the selection, or asks for confirmation and then calls
 * actionRequester.doAction. The selection is then cleared through checkedCount, checkBoxStates and
 * notifyDataSetChanged.
 */
package jaltetix.phone.listpage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.adapter.ActionAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.fragments.FormFragment;
import jaltetix.phone.targettype.fragments.PagedListFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Row position is the index into listItemsData and also into every per-row list: checkBoxStates,
 * groupKeys, rowAttributes, itemActions and batchNotes. Each of those lists must therefore hold at
 * least getCount() entries.
 */
public class TextListAdapter extends ActionAdapter {

	private static final String TAG = TextListAdapter.class.getSimpleName();

	private List<Map<String, Object>> pendingRows;

	// 店家色彩的keyString
	private String keepSiteId = null;
	/**
	 * Read from the arguments under AppConfig.backgroundCellImageTag. Together with keepSiteId, it
	 * is passed to AppConfig.createSelectorFromPath to build each row's background selector.
	 */
	private String regionId = null;
	// 是否有下一頁
	private boolean hasNext = true;
	/**
	 * When true, getView shows a checkbox on every row and attaches the selection listener. When
	 * false, this adapter never starts the action mode.
	 */
	private boolean showCheckBox = false;
	/**
	 * When arguments is non-null and lacks "CheckBoxEnable", Bundle.getBoolean returns false. The
	 * default of true therefore only holds when arguments is null.
	 */
	private boolean checkBoxEnable = true;

	private final String keepSiteIdKey = "KeepSiteId";
	private final String regionIdKey = "RegionId";

	/**
	 * Used to reach the on-screen views of other rows in the same group, so their checkboxes can
	 * be ticked or unticked directly.
	 */
	public ListView listView;
	/**
	 * Cast to FragmentActivity for the form transaction and to AppCompatActivity to start the
	 * action mode, so it must be an activity of both kinds.
	 */
	private Context context;
	/**
	 * Overwritten with the chosen action's "param" list on every menu click. The confirm dialogs
	 * read it later, so it always reflects the most recently clicked action.
	 */
	List<String> keyAttributes;
	// 加批次動作多存的資訊
	public List<Map<String, String>> batchRows;
	/**
	 * Null while no contextual bar is shown. It is set on the first checkbox change and reset to
	 * null wherever the mode is finished.
	 */
	public ActionMode actionMode;
	/**
	 * Must be set by the owner before a confirm button is pressed, since both positive buttons
	 * call doAction on it.
	 */
	public PagedListFragment actionRequester;
	/**
	 * Self reference assigned at the end of the constructor, so the dialog and action-mode
	 * callbacks can call notifyDataSetChanged.
	 */
	TextListAdapter adapter;

	/**
	 * Connects the contextual bar to batchActions. Each menu item id is the action index plus one,
	 * and a click maps the id back to its action map.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		// called when action mode is first created; adds one menu item per batch action
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// For example, the third batch action (index 2) gets id 3. Each action map must
			// contain an "itemAction" map that has a "name" entry.
			for (int i = 0; i < batchActions.size(); i++) {
				menu.add(0, i + 1, 0, (((Map) batchActions.get(i).get("itemAction")).get("name")).toString()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			return true;
		}
		// called each time the action mode is shown.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed on this pass.
			return false;
		}
		// called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			pendingRows = new ArrayList<Map<String, Object>>();
			AppConfig.logDebug("onActionItemClicked");
			AppConfig.logDebug("onActionItemClicked checkBoxStateList size:" + checkBoxStates.toString());
			AppConfig.logDebug("onActionItemClicked batchAction.size():" + batchActions.size());
			AppConfig.logDebug("onActionItemClicked item.getItemId():" + item.getItemId());
			// Only ids that map to an existing batch action are handled. Any other id does
			// nothing, but the method still reports the click as handled.
			if (batchActions.size() > (item.getItemId() - 1)) {
				Map action = batchActions.get(item.getItemId() - 1);
				AppConfig.logDebug(action.toString());
				keyAttributes = (List<String>) action.get("param");

				Map tmpItemAction = (Map) action.get("itemAction");
				// A missing module or method is concatenated as the text "null", because Java
				// string concatenation turns a null reference into "null".
				final String actionString = (String) tmpItemAction.get("submitModule") + ":" + (String) tmpItemAction.get("submitMethod");
				final String actionName = (String) tmpItemAction.get("name");
				String confirmText = (String) tmpItemAction.get("confirmText");
					if (confirmText != null) {AppConfig.logDebug(confirmText); }
					AppConfig.logDebug(actionString);
					// A non-empty "field" list routes the action to a form. Otherwise it goes
					// straight to a confirmation dialog.
					final List<Map<String, Object>> fields = (List<Map<String, Object>>) action.get("field");

					final List<String> keyAttributeList = (List<String>) action.get("param");

					// 當有field時帶去下個fragment
					if (fields != null && fields.size() > 0) {
						FragmentTransaction fragTran = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
						Fragment fragment = new FormFragment();
						Bundle args = new Bundle();
						args.putString("title", actionName);
						args.putString("action", actionString);
						args.putString("confirmText", confirmText);
						args.putString("name", actionName);
						args.putSerializable("data", (Serializable) fields);
						args.putSerializable("KeyAttribute", (Serializable) keyAttributeList);
						// Bundle stores a primitive boolean[], so the Boolean list is copied entry
						// by entry. Index x still matches the row index used in "rows".
						boolean[] checkedStates = new boolean[checkBoxStates.size()];
						int x = 0;
						for (Boolean b : checkBoxStates) {
							checkedStates[x++] = b;
						}
						args.putBooleanArray("checkBoxStateList", checkedStates);
						// The whole row list is passed, so the form can match the checked indexes
						// to their rows.
						args.putSerializable("rows", (Serializable) listItemsData);
						fragment.setArguments(args);
						// The form replaces the content of R.id.realtabcontent and is added to the
						// back stack, so pressing back returns to this list.
						fragTran.replace(R.id.realtabcontent, fragment);
						fragTran.setTransition(FragmentTransaction.TRANSIT_NONE);
						fragTran.addToBackStack(null);
						fragTran.commit();
						// The selection was copied into args above before this finish. Finishing
						// calls onDestroyActionMode, which clears checkBoxStates.
						if (actionMode != null) {
							actionMode.finish();
							actionMode = null;
						}
						// fields 為null 帶到顯示視窗下
					} else {
						AppConfig.logDebug("no input");
						// A non-empty confirmText becomes the dialog message. Otherwise the else
						// branch asks a generic question built from the action name. Both positive
						// buttons build the same request.
						if (confirmText != null && confirmText.length() > 0) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(context);
							dialog.setTitle("訊息");
							dialog.setMessage(confirmText);
							// Only the two buttons close this dialog. Cancel leaves the selection
							// and the action mode untouched.
							dialog.setCancelable(false);
							dialog.setNegativeButton(R.string.common_cancel, null);
							dialog.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									StringBuffer selectedIds;
									String apiUrl;
									selectedIds = new StringBuffer();
									AppConfig.logDebug(checkBoxStates.toString());
									selectedIds.append("&parameter=");
									AppConfig.logDebug("keyAttributeList.size() = " + keyAttributes.size());
									// Builds one "key:values" segment per key attribute from the
									// checked rows, in row order. For example, with key "id" and
									// rows 0 and 2 checked holding ids 5 and 7, this gives
									// "&parameter=id:5,7". With nothing checked it gives
									// "&parameter=id:"; a second key follows as its own "&parameter=".
									// A missing value is appended as "null".
									for (int i = 0; i < keyAttributes.size(); i++) {
									selectedIds.append((i > 0 ? "&parameter=" : "") + keyAttributes.get(i) + ":");
									boolean isFirst = true;
										for (int j = 0; j < checkBoxStates.size(); j++) {
											if (checkBoxStates.get(j) == true) {
												if (isFirst == true) {
													selectedIds.append(listItemsData.get(j).get(keyAttributes.get(i)));
													isFirst = false;
												} else {
													selectedIds.append("," + listItemsData.get(j).get(keyAttributes.get(i)));
												}
												AppConfig.logDebug("listItemsData.get(j=" + j + ") = " + listItemsData.get(j));
											}
											AppConfig.logDebug("keyAttributeList.get(i=" + i + ") = " + keyAttributes.get(i));
											AppConfig.logDebug("listItemsData.get(j).get(keyAttributeList.get(i)) = " + listItemsData.get(j).get(keyAttributes.get(i)));
										}
									}
									AppConfig.logDebug(selectedIds.toString());
									// actionString is "submitModule:submitMethod", so the result
									// looks like "mod:meth&parameter=id:5,7".
									apiUrl = actionString + selectedIds.toString();
									AppConfig.logDebug(apiUrl);
									// The request is sent before the selection is cleared, because
									// the parameter string was built from the checked rows.
									actionRequester.doAction(apiUrl, actionName);
									// 清掉所有確定是否要執行後callback啟動的checkbox
									checkedCount = 0;
									AppConfig.logDebug("clear list");
									for (int i = 0; i < getCount(); i++) {
										checkBoxStates.set(i, false);
									}
									adapter.notifyDataSetChanged();
									// Finishing also triggers onDestroyActionMode, which repeats
									// the clearing and sets actionMode to null.
									actionMode.finish();
									actionMode = null;
								}
							});
							dialog.show();
						} else {   // 直接跳視窗
							// Unlike the confirmText dialog, this one stays cancelable, so back
							// dismisses it and leaves the selection as it is.
							AlertDialog.Builder builder = new AlertDialog.Builder(context)
									.setTitle("訊息").setMessage(
											"您確定要" + actionName + "嗎？")
									.setNegativeButton(R.string.common_cancel, null)
									.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											StringBuffer selectedIds;
											String apiUrl;
											selectedIds = new StringBuffer();
											AppConfig.logDebug(checkBoxStates.toString());
											selectedIds.append("&parameter=");
											AppConfig.logDebug("keyAttributeList.size() = " + keyAttributes.size());
											// This builds the same "&parameter=key:v1,v2" string
											// as the loop in the confirmText branch, with one
											// segment per key attribute.
											for (int i = 0; i < keyAttributes.size(); i++) {
												selectedIds.append((i > 0 ? "&parameter=" : "") + keyAttributes.get(i) + ":");
												boolean isFirst = true;
												for (int j = 0; j < checkBoxStates.size(); j++) {
													if (checkBoxStates.get(j) == true) {
														if (isFirst == true) {
															selectedIds.append(listItemsData.get(j).get(keyAttributes.get(i)));
															isFirst = false;
														} else {
															selectedIds.append("," + listItemsData.get(j).get(keyAttributes.get(i)));
														}
														AppConfig.logDebug("listItemsData.get(j=" + j + ") = " + listItemsData.get(j));
													}
													AppConfig.logDebug("keyAttributeList.get(i=" + i + ") = " + keyAttributes.get(i));
													AppConfig.logDebug("listItemsData.get(j).get(keyAttributeList.get(i)) = " + listItemsData.get(j).get(keyAttributes.get(i)));
												}
											}
											AppConfig.logDebug(selectedIds.toString());
											apiUrl = actionString + selectedIds.toString();
											AppConfig.logDebug(apiUrl);
											actionRequester.doAction(apiUrl, actionName);
											// 清掉所有確定是否要執行後callback啟動的checkbox
											checkedCount = 0;
											AppConfig.logDebug("clear list");
											for (int i = 0; i < getCount(); i++) {
												checkBoxStates.set(i, false);
											}
											adapter.notifyDataSetChanged();
											actionMode.finish();
											actionMode = null;
										}
									});
							builder.show();
						}
					}
			}
			return true;
		}
		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// 清掉所有確定是否要執行後callback啟動的checkbox
			checkedCount = 0;
			AppConfig.logDebug("clear list");
			for (int i = 0; i < getCount(); i++) {
				checkBoxStates.set(i, false);
			}
			checkedCount = 0;
			adapter.notifyDataSetChanged();
			actionMode = null;
		}
	}

	/**
	 * keyList, listLabel and typeList are parallel: entry i of each describes one text column. The
	 * arguments Bundle supplies styling, checkbox flags, batch actions, notes and per-row
	 * attributes.
	 */
	public TextListAdapter(Context context, List<Map<String, Object>> listItemsData, List<String> listLabel, List<String> keyList, List<String> typeList,ActionMode actionMode,
			Bundle arguments, ListView listView){
		this.listView = listView;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.listItemsData = listItemsData;
		this.labels = listLabel;
		this.types = typeList;
		this.keys = keyList;
		this.actionMode = actionMode;
		this.arguments = arguments;
		if(this.arguments != null){
			keepSiteId = arguments.getString(AppConfig.cellColorTag);
			regionId = arguments.getString(AppConfig.backgroundCellImageTag);
			hasNext = arguments.getBoolean("hasNext");
			showCheckBox = arguments.getBoolean("showCheckBox");
			checkBoxEnable = arguments.getBoolean("CheckBoxEnable");
			title = arguments.getString("title");
			method = arguments.getString("method");
			module = arguments.getString("module");
			if (arguments.getSerializable("batchAction") != null) {
				batchActions = (ArrayList<Map<String, Object>>) arguments.getSerializable("batchAction");
			}
			if (arguments.getSerializable("batchNote") != null) {
				batchNotes = (List) arguments.getSerializable("batchNote");
			}
			if (arguments.getSerializable("rowsAttributes") != null) {
				rowAttributes = (List) arguments.getSerializable("rowsAttributes");
			}
			if (arguments.getSerializable("itemActions") != null) {
				itemActions = (ArrayList<Object>) arguments.getSerializable("itemActions");
			}
			// checkBoxStates and groupKeys are built only here, so showing checkboxes requires
			// batchActions to be present in the arguments.
			if (batchActions != null) {
				AppConfig.logDebug(batchActions.toString());
				checkBoxStates = new ArrayList<Boolean>();
				groupKeys = new ArrayList<String>();
				for (int i = 0; i < getCount(); i++) {
					checkBoxStates.add(false);
					// rowAttributes must exist and cover every row here. A row without a groupKey
					// gets a unique placeholder, for example "null3" for row 3, so it groups only
					// with itself.
					if (rowAttributes.get(i).get("groupKey") != null) {
						groupKeys.add((String) rowAttributes.get(i).get("groupKey"));
					} else {
						groupKeys.add("null" + i);
					}
				}
				AppConfig.logDebug(checkBoxStates.size() + "");
			}
		}
		AppConfig.logDebug("TextListPageAdapter2");
		AppConfig.logDebug(getCount() + "");
		adapter = this;
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's map from listItemsData itself.
		return getRow(position);
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(final int position, View convertView, ViewGroup parent) {
		AppConfig.logDebug(position + "");
		// A fresh view is inflated on every call and convertView is ignored. As a result, all
		// visibility, state and listeners are rebound from scratch each time.
		final View itemView = inflater.inflate(
				R.layout.lp_hylib_template, null);
		if(showCheckBox){
			final CheckBox checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
			checkBox.setVisibility(View.VISIBLE);
			if(checkBoxEnable == false) {
				checkBox.setVisibility(View.INVISIBLE);
				((ImageView)itemView.findViewById(R.id.checkBoxDisable)).setVisibility(View.VISIBLE);
			}
			// A non-empty notes map for the row must contain "disabled". The value "true" hides
			// the checkbox behind the disabled icon.
			if(batchNotes != null && batchNotes.get(position).size() > 0) {
				if(batchNotes.get(position).get("disabled").equals("true") ) {
						checkBox.setVisibility(View.INVISIBLE);
						((ImageView) itemView.findViewById(R.id.checkBoxDisable)).setVisibility(View.VISIBLE);
					}
				}
			// A checkedCount of zero means "reset". Every row drawn afterwards is unchecked, which
			// is how notifyDataSetChanged clears visible rows.
			if(checkedCount == 0) {
				checkBox.setChecked(false);
				checkBoxStates.set(position, false);
			}
			// The checked state is restored before the listener is attached below. Restoring it
			// therefore never fires the listener or changes checkedCount.
			if(checkBoxStates.get(position) ) {
				checkBox.setChecked(true);
			}
			else {
				checkBox.setChecked(false);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked){ //點下後進來

						// Checking a row also checks every row with the same groupKey. An
						// on-screen partner is ticked through its own listener, which adds its own
						// count. Because its state is set first, that nested pass skips it. For
						// off-screen partners, the count is raised here. For example, with rows 0,
						// 1 and 4 sharing a key and row 4 off screen, checking row 0 ends with
						// checkedCount 3.
						checkedCount++;
						checkBoxStates.set(position, true);
						for( int i=0; i< checkBoxStates.size(); i++ ){
							if( i != position && groupKeys.get(i).equals(groupKeys.get(position)) ) {
								if(checkBoxStates.get(i) == false) {
									checkBoxStates.set(i, true);
									View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
									if(view != null) {
										if( (CheckBox) view.findViewById(R.id.checkBox) != null) {
											((CheckBox) view.findViewById(R.id.checkBox)).setChecked(true);
										}
									}else{
										checkedCount++;
									}
								}
							}
						}
					}
					else {
						// This mirrors the checking branch: unchecking a row unchecks its whole
						// group and lowers checkedCount once per row.
						checkedCount--;
						checkBoxStates.set(position, false);
						for (int i = 0; i < checkBoxStates.size(); i++) {
							if (i != position && groupKeys.get(i).equals(groupKeys.get(position))) {
								if(checkBoxStates.get(i) == true) {
									checkBoxStates.set(i, false);
									View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
									if(view != null){
										if( (CheckBox) view.findViewById(R.id.checkBox) != null) {
											((CheckBox) view.findViewById(R.id.checkBox)).setChecked(false);
										}

									}
									else {
										checkedCount--;
									}
								}
							}
						}
					}

					// The first change starts the bar with a new callback. The subtitle shows the
					// current count, for example "選3筆" for three rows.
					if(actionMode == null) {
						actionMode = ((AppCompatActivity)context).startSupportActionMode(new ActionModeCallback());
					}
					actionMode.setTitle(title);
					actionMode.setSubtitle("選"+checkedCount+"筆");

					// When the last row is unchecked, the bar is closed.
					if (checkedCount == 0) {
						actionMode.finish();
						actionMode = null;
					}
				}

			});

		}
		ImageView imageViewItem = (ImageView) itemView.findViewById(R.id.frontItemColorImg);

		int normalColor1 = context.getResources().getColor(R.color.lp_left_color1);
		int normalColor2 = context.getResources().getColor(R.color.lp_left_color2);

        // White hides the stripe. Otherwise the colors alternate:
        // even positions use color2, odd positions use color1.
        if(normalColor1 == Color.WHITE){
            imageViewItem.setVisibility(View.INVISIBLE);
        }else if (position % 2 == 0) {
            imageViewItem.setBackgroundColor(normalColor2);
        } else {
            imageViewItem.setBackgroundColor(normalColor1);
        }
		// 根據keepSiteId與regionId取得物件背景選取顏色
		LinearLayout listItem = (LinearLayout) itemView
				.findViewById(R.id.listItem);
		// The same selector drawable is set on both the outer item and the inner layout.
		StateListDrawable selector = AppConfig.createSelectorFromPath(context, regionId, keepSiteId);
		listItem.setBackgroundDrawable(selector);
		LinearLayout layout = (LinearLayout) itemView
				.findViewById(R.id.itemLayout);
		layout.setBackgroundDrawable(selector);

		ImageView imgViewRight = (ImageView) itemView
				.findViewById(R.id.more_icon);
		ImageView contentEdit = (ImageView) itemView
				.findViewById(R.id.content_edit);
		// 當每個物件的targetType為null時右邊沒有箭頭
		if (rowAttributes != null && rowAttributes.get(position).get("targetType") == null) {
			imgViewRight.setVisibility(View.GONE);
			if(itemActions != null && ((ArrayList) itemActions.get(position)).size() > 0) {
				contentEdit.setVisibility(View.VISIBLE);
			}

		}
		// 箭頭要能看見 依有無itemAction決定編輯圖示
		else {
			imgViewRight.setVisibility(View.VISIBLE);
			if(itemActions != null) {
				if (((ArrayList) itemActions.get(position)).size() > 0) {
					contentEdit.setVisibility(View.VISIBLE);
				} else {
					contentEdit.setVisibility(View.GONE);
				}
			}
		}
		LinearLayout parnetLayout = (LinearLayout) itemView
				.findViewById(R.id.descript);
		// Each column is shown as "label:value". For example, label "Qty" with value 3 gives
		// "Qty:3", and an empty label shows the value alone.
		for (int i = 0; i < keys.size(); i++) {
			TextView textView;
			String key = keys.get(i).toString();
			String label = null;
			if (labels.get(i).length() > 0) {
				label = labels.get(i) + ":";
			} else {
				label = "";
			}
			String text = null;
			// 找不到key的值時略過此欄
			try {
					// A missing key or a null value throws at toString. The catch then skips the
					// column instead of showing an empty line.
					text = getRow(position).get(key).toString();
			} catch(NullPointerException e) {
				continue;
			}
			// A null type is drawn the same way as "normal".
			if(types.get(i) == null) {
				textView = new TextView(context);
				textView.setText(label + text);
				textView.setTextColor(Color.parseColor("#000000"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_normal));
				parnetLayout.addView(textView);
			}
			else if(types.get(i).equals("title")) {
				// Title text is XML-unescaped. It is drawn in bold only when method is
				// "BookQuery".
				String caption = label+ AppConfig.unescapeXml(text);
				textView = new TextView(context);
				textView.setText(caption);
				textView.setTextColor(Color.parseColor("#000000"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_title));
				if (method != null && method.equals("BookQuery")) {
					textView.setTypeface(null, Typeface.BOLD);
					textView.getPaint().setFakeBoldText(true);
				}
				parnetLayout.addView(textView);
			}
			else if(types.get(i).equals("normal")) {
				textView = new TextView(context);
				textView.setText(label + text);
				textView.setTextColor(Color.parseColor("#000000"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_normal));
				parnetLayout.addView(textView);
			}
			else if(types.get(i).equals("notice")) {
				textView = new TextView(context);
				textView.setText(label + text);
				textView.setTextColor(Color.parseColor("#228b22"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_notice));
				parnetLayout.addView(textView);
			}
			else if(types.get(i).equals("warning")) {
				textView = new TextView(context);
				textView.setText(label + text);
				textView.setTextColor(Color.parseColor("#dc143c"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_warning));
				parnetLayout.addView(textView);
			}
			else if(types.get(i).equals("bubble") || types.get(i).equals("count")) {
				// All bubble or count columns write into the single R.id.bubble view, so the last
				// such column wins. The text must parse as an int. Zero stays gray, while a
				// positive value such as "3" turns yellow and forces the arrow visible.
				TextView count = (TextView)itemView
						.findViewById(R.id.bubble);
				count.setText(" " +text+" ");
				count.setGravity(Gravity.CENTER);
				count.setVisibility(View.VISIBLE);
				count.setTextColor(Color.WHITE);
				count.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_count));
				GradientDrawable shape =  new GradientDrawable();
				shape.setCornerRadius(10);
				shape.setColor(Color.GRAY);
				if (Integer.parseInt(text) > 0){
					imgViewRight.setVisibility(View.VISIBLE);
					shape.setColor(Color.YELLOW);
					count.setTextColor(Color.BLACK);
				}
				count.setBackgroundDrawable(shape);
			}
			else if(types.get(i).equals("image") && itemView
					.findViewById(R.id.image) != null) {
				ImageView imageView = (ImageView)itemView
						.findViewById(R.id.image);
				// Text without "http" is loaded as a local drawable. Otherwise, the dp sizes are
				// scaled by screen density: a width of 48 at density 2.0 gives 96 px. The image
				// then loads with a progress bar.
				if (text.contains("http") == false) {
					imageView.setImageDrawable(AppConfig
							.loadDrawable(context, text));
					imageView.setVisibility(View.VISIBLE);
				} else {
					int image_width_dp = context.getResources().getInteger(
							R.integer.lib_list_image_width);
					float scale = context.getResources().getDisplayMetrics().density;
					int image_width_px = (int) (image_width_dp * scale);
					int image_height_dp = context.getResources().getInteger(
							R.integer.lib_list_image_height);
					int image_height_px = (int) (image_height_dp * scale);

					RelativeLayout imageLayout = (RelativeLayout) itemView
							.findViewById(R.id.imageLayout);
					LinearLayout.LayoutParams hyIconLayoutparams = new LinearLayout.LayoutParams(
							image_width_px, image_height_px);
					hyIconLayoutparams.gravity = Gravity.CENTER_VERTICAL;
					imageLayout.setLayoutParams(hyIconLayoutparams);
					RelativeLayout.LayoutParams hyIconContentParams = new RelativeLayout.LayoutParams(
							image_width_px, image_height_px);
					imageView.setLayoutParams(hyIconContentParams);
					ProgressBar progressBar = (ProgressBar) itemView
							.findViewById(R.id.progress_bar);
					progressBar.setVisibility(View.VISIBLE);

					AppConfig.loadImage(context, text, imageView,
							progressBar);

				}
			}
		}

		// A non-empty notes map must contain "disabledMessage". A non-empty message is added as an
		// extra orange line under the row's columns.
		if(batchNotes != null && batchNotes.get(position).size() > 0) {
			if(batchNotes.get(position).get("disabledMessage").length() > 0) {
				TextView textView;
				textView = new TextView(context);
				textView.setText(batchNotes.get(position).get("disabledMessage"));
				textView.setTextColor(Color.parseColor("#ffa500"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.getResources().getInteger(R.integer.lib_list_normal));
				parnetLayout.addView(textView);
			}
		}

		return itemView;
	}
	@Override
	public int getCount() {
		return listItemsData.size();
	}

	private Map<String, Object> getRow(int position) {
		return listItemsData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when rows change.
		return position;
	}

	/**
	 * Each entry holds an "itemAction" map (name, submitModule, submitMethod, confirmText), a
	 * "param" list of key attributes and an optional "field" list.
	 */
	private ArrayList<Map<String, Object>> batchActions;

	private String method;

	private String title;

	private String module;

	private Bundle arguments;

	private List<String> keys;

	private List<String> labels;

	private List<String> types;

	/**
	 * The number of checked rows, kept by the checkbox listeners. Zero also acts as the reset
	 * signal that getView checks.
	 */
	private int checkedCount = 0;

	private List<Map<String, String>> batchNotes;

	/**
	 * One flag per row, in row order. It is read by the request builders and the form, and cleared
	 * whenever the action mode ends.
	 */
	private List<Boolean> checkBoxStates;

	private List<Map<String, Object>> listItemsData;

	List<Map<String, Object>> rowAttributes;

	/**
	 * Each element is a per-row ArrayList of actions. A non-empty list shows the edit icon.
	 */
	ArrayList<Object> itemActions;

	/**
	 * One key per row. Rows that share a key are checked and unchecked together.
	 */
	ArrayList<String> groupKeys;

	private LayoutInflater inflater;
}
