/*
 * Builds a data-driven input form inside a fragment and sends what the user enters. Field
 * descriptions come from the arguments, from the chosen tab, or from an AccountInfoTask when none
 * are given. buildForm turns each description into views in add_layout and records one map per
 * field in fieldViews, holding its type, name, label, view, required flag and option values. The
 * menu items run validateForm, which reads fieldViews back into collectedParams, and then either
 * open a search list, call doAction, or send a questionnaire. Date fields share the static picked
 * year, month and day with DatePickerFragment, and loadArguments must run before onCreateView,
 * which builds the form.
 */
package jaltetix.phone.targettype.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.task.AccountInfoTask;
import jaltetix.phone.task.KeyedSyncTask;
import jaltetix.phone.task.SyncTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.AreaCodeLoader;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.xml.AccountXmlHandler;
import jaltetix.phone.xml.ItemsParser;
import jaltetix.phone.xml.StatusParser;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormFragment extends PagedListFragment {
    /**
     * Shared by every instance and by DatePickerFragment. The date branch of buildForm sets them
     * from a default or from today, onDateSet overwrites them, and the picker dialog opens at
     * whatever they hold. The month is 0-based, as in Calendar.
     */
    static int pickedYear;
    static int pickedMonth;
    static int pickedDay;
    /**
     * Each element holds a "field" map (type, name, text, defaultValue, readonly, required and
     * type-specific keys) and an "option" list of text/value maps. It is set from the arguments,
     * from the selected tab, or from the form loader.
     */
    ArrayList<Map<String, Object>> fields;
    /**
     * Name/value pairs appended without URL encoding as extra "&parameter=" entries, in
     * submitQuestionnaire and in the branch of submitForm that has no key attributes.
     */
    private ArrayList<Map<String, String>> params;
	/**
	 * Text/value options for the extra spinner that buildForm adds when otherParamId is non-empty.
	 */
	private ArrayList<Map<String, String>> otherParamValues;
    /**
     * submitForm reads the key names here together with checkedStates and rows, which are parallel
     * by index.
     */
    private List<String> keyAttributes;
    private boolean[] checkedStates;
    private List<Map<String, Object>> rows;
    /**
     * Taken from the loader's handler. submitQuestionnaire reads submitModule and submitMethod
     * from its first entry, so it is needed on the questionnaire path.
     */
    List<Map<String, String>> insertAttrs;
    /**
     * When non-null, a confirmation dialog with this message comes before submitForm.
     */
    private String confirmText;
    /**
     * Chooses the label of menu item 1 and is the title of the confirmation dialog.
     */
    private String formName;
    private String otherParamId;
    private String title;
    /**
     * Inflated in onCreateView. buildForm looks up add_layout in it, so buildForm cannot run
     * before onCreateView.
     */
    private View formView;
    private UserSession session;
    /**
     * A "module:method" string, possibly followed by parameters. onCreateView uses the segment
     * after the first colon as the questionnaire key, and a "CollectionAdd" substring turns on the
     * select placeholder.
     */
    private String action;
    /**
     * The value "query" sends a valid form to openSearchResults instead of submitForm.
     */
    private String submitType;
    /**
     * Filled by validateForm from the keepsite selections and appended in openSearchResults.
     */
    private String extraParams;
	AccountInfoTask formLoader;
	private KeyedSyncTask submitTask;
    private SyncTask keepSiteTask;
	/**
	 * The items of the section whose id is "keepsite". validateForm looks up each selected
	 * position of the multi-select spinner here.
	 */
	private  List<Map<String, String>> keepSiteItems;
	/**
	 * The map being filled for the field in progress. It is replaced on each loop pass and once
	 * more for the other-param spinner.
	 */
	private Map<String, Object> currentField;
    protected List<Map<String, Object>> results;

    /**
     * One map per built field, in display order, plus one for the other-param spinner.
     * validateForm, setFieldVisibility and findFieldView all search or walk it.
     */
    private List<Map<String, Object>> fieldViews;
    /**
     * Rebuilt by each validateForm call with the name/value pairs that have non-empty values.
     */
    private List<Map<String, String>> collectedParams;

    /**
     * Each tab map has "tab_attr" (its "text" is shown in the tab spinner) and "tab_field" (a list
     * in the shape of fields).
     */
    private ArrayList<Map<String, Object>> tabList;
    private Map<String, Object> tabListAttributes;
    private int selectedTab = 0;
    
    /**
     * Marks the zipCode container so the copy checkbox can tell paired spinners from text fields.
     */
    private final String spinnerTag = "spinner";

    private int pageIndex = 0;
    private int pageSize2 = 0;
    /**
     * Becomes true in buildForm when action contains "CollectionAdd". Nothing shown resets it.
     */
    private boolean isCollectionAdd = false;
    
    /**
     * Reads the fragment arguments into fields. When tabList is present, fields come from the
     * selected tab's "tab_field"; otherwise they come from "data". Params, keys, rows, confirm
     * text, name, session and the other-param values are read only when fields is non-null, so a
     * form that has to be fetched leaves them unset.
     */
    protected final void loadArguments(Bundle args) {
        if (args != null) {
		    title = args.getString("title");
		    action = args.getString(AppConfig.actionKey);
		    submitType = args.getString("submitType");
            
		    tabList = (ArrayList<Map<String, Object>>) args.getSerializable("tabList");
            tabListAttributes = (Map<String, Object>) args.getSerializable("tabListAttributes");
		    // selectedTab still holds its initial 0 here, so the first tab's fields are the ones
		    // loaded.
		    if (tabList != null)
                fields = (ArrayList<Map<String, Object>>) tabList.get(selectedTab).get("tab_field");
            else
		        fields = (ArrayList<Map<String, Object>>) args.getSerializable("data");
		    if (fields != null) {
                params = (ArrayList<Map<String, String>>) args.getSerializable("param");
                keyAttributes = (List<String>) args.getSerializable("KeyAttribute");
                checkedStates = args.getBooleanArray("checkBoxStateList");
                rows = (List<Map<String, Object>>) args.getSerializable("rows");
                confirmText = args.getString("confirmText");
                formName = args.getString("name");
                session = UserSession.getInstance();
                otherParamId = args.getString("other_param_id");
				otherParamValues = (ArrayList) args.getSerializable("other_param_value");
                
            }
        }
    }
    
    /**
     * Clears add_layout and rebuilds it and fieldViews from fields, so views and maps from an
     * earlier build are dropped. It runs from onCreateView, from the loader's onComplete, and
     * again each time another tab is chosen.
     */
    protected final void buildForm() {
		if (fields != null) {
			fieldViews = new ArrayList<>();
			final LinearLayout addLayout = (LinearLayout) formView.findViewById(R.id.add_layout);
			addLayout.removeAllViews();
			AppConfig.logDebug(fields.size() + "");
			
			// The tab chooser, with its heading, is added only when tabListAttributes has
			// non-blank "text". tabList is then read without a null check.
			if (tabListAttributes != null && !tabListAttributes.get("text").toString().trim().equals("")) {
				TextView t1 = new TextView(getActivity());
				t1.setText(tabListAttributes.get("text").toString());
				t1.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_title_text_size));
				t1.setPadding(0, getActivity().getResources().getInteger(R.integer.lib_add_title_space_top), 0, 0);
				addLayout.addView(t1);
				
				List<String> tabNames = new ArrayList<>();

				for (Map<String, Object>tab : tabList) {
					tabNames.add(((Map<String, String>) tab.get("tab_attr")).get("text").toString());
				}
				
				final Spinner s = new Spinner(getActivity());
				ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, tabNames.toArray(new String[0]));
				mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s.setAdapter(mAdapter);
				// Each rebuild makes a new chooser. Preselecting selectedTab keeps the current tab
				// shown in it.
				s.setSelection(selectedTab);
				s.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
					{
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
						{
							// A spinner reports its initial selection through this callback. The
							// rebuilt chooser reports position == selectedTab, so the equality
							// test stops it from rebuilding again in a loop.
							if (selectedTab != position) {
								selectedTab = position;
								
								Map<String, Object> tab = tabList.get(selectedTab);
								
								fields = (ArrayList<Map<String, Object>>)tab.get("tab_field");
								buildForm();
							}
						}
						public void onNothingSelected(AdapterView<?> parent)
						{
						}
					});
				addLayout.addView(s);
			}

			// After the loop this holds the readonly value of the last field, and the other-param
			// spinner below uses that value.
			String readonly = "";
			if (action.contains("CollectionAdd"))
				isCollectionAdd = true;
			
			for (int i = 0; i < fields.size(); i++) {
				final Map<String, String> field = (Map<String, String>) fields.get(i).get("field");
				final List<Map<String, String>> options = (List<Map<String, String>>) fields.get(i).get("option");

				// Hidden fields get no label. Every other field gets its label as the child just
				// before its control, and setFieldVisibility and the copy checkbox rely on that
				// order.
				if (!field.get("type").equals("hidden")) {
					TextView t1 = new TextView(getActivity());
					t1.setText(field.get("text"));
					t1.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_title_text_size));
					t1.setPadding(0, getActivity().getResources().getInteger(R.integer.lib_add_title_space_top), 0, 0);
					addLayout.addView(t1);
				}

				// A fresh map per field. It is added to fieldViews at the end of the loop pass
				// whatever the type.
				currentField = new HashMap<String, Object>();
				
				String defaultValue = field.get("defaultValue");
				readonly = field.get("readonly");

				if (field.get("type").equals("select")) {
					ArrayList<String> itemLists = new ArrayList<String>();
					final ArrayList<String> optionValues = new ArrayList<String>();
					// On a CollectionAdd form the field named "oldcate" gets a leading placeholder
					// with an empty value. Its positions are then shifted by one, and a required
					// check sees the empty value and reports it.
					if (isCollectionAdd && field.get("name").equals("oldcate")) {
						itemLists.add("請選擇");
						optionValues.add("");
					}
					// Taking itemLists.size() - 1 after each add accounts for the placeholder.
					// With the placeholder plus options A and B, and a default equal to B's value,
					// the index is 2. If no value matches, the index stays 0.
					int selectedIndex = 0;
					for (int j = 0; j < options.size(); j++) {
						itemLists.add(options.get(j).get("text").toString());
						optionValues.add(options.get(j).get("value").toString());
						
						if (options.get(j).get("value").toString().equals(defaultValue))
							selectedIndex = itemLists.size() - 1;
					}
					
					final Spinner s = new Spinner(getActivity());

					ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), R.layout.custom_simple_spinner_item, itemLists);
					mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					s.setAdapter(mAdapter);
					s.setSelection(selectedIndex);
					
					s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
							{
								// This guards against spinner positions that have no matching
								// option, such as the leading placeholder.
								int option = position - (optionValues.size() - options.size());
								// With the placeholder the offset is 1, so position 3 maps to
								// option 2 and position 0 maps to -1, which is skipped. Without
								// the placeholder the offset is 0.
								if (option >= 0 && options.size() > option) {
									String hideElement = options.get(option).get("hideElement");
									String showElement = options.get(option).get("showElement");
									// Show runs before hide, so a name listed in both ends up hidden.
									setFieldVisibility(showElement, addLayout, View.VISIBLE);
									setFieldVisibility(hideElement, addLayout, View.GONE);
								}
							}
							@Override
							public void onNothingSelected(AdapterView<?> parent)
							{
							}
						});

					// specify the background
					GradientDrawable gd = new GradientDrawable();
					// The same rounded white box with a gray border is drawn behind every editable
					// control.
					gd.setCornerRadius(15);
					gd.setStroke(1, Color.GRAY);
					gd.setColor(Color.WHITE);
					s.setBackgroundDrawable(gd);

					// A read-only spinner cannot be opened, but its preselected value is still
					// read and submitted by validateForm.
					if (readonly.equals("true")) {
						s.setClickable(false);
						s.setFocusable(false);
					}
					addLayout.addView(s);
					currentField.put("type", field.get("type"));
					currentField.put("text", field.get("text"));
					currentField.put("name", field.get("name"));
					currentField.put("view", s);
					currentField.put("required", field.get("required"));
					// Parallel to the spinner items, placeholder included. validateForm turns the
					// selected position into the submitted value through this list.
					currentField.put("option_value", optionValues);
				} else if (field.get("type").equals("number")) {
					ArrayList<String> itemLists = new ArrayList<String>();
					ArrayList<String> valueLists = new ArrayList<String>();
					
					// Both bounds are parsed as integers, and a missing or non-numeric bound
					// throws NumberFormatException. Every integer from min to max inclusive
					// becomes an item, so bounds 1 and 5 give five items.
					int minValue = Integer.parseInt(field.get("minValue"));
					int maxValue = Integer.parseInt(field.get("maxValue"));
					int selectedIndex = 0;
					for (int j = minValue; j <= maxValue; j++) {
						itemLists.add(String.valueOf(j));
						valueLists.add(String.valueOf(j));
						// The index is the default minus one. With a minimum of 1, a default of 3
						// selects the item "3".
						selectedIndex = Integer.parseInt(defaultValue) - 1;
					}
					Spinner s = new Spinner(getActivity());
					ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, itemLists);
					mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					s.setAdapter(mAdapter);
					s.setSelection(selectedIndex);

					// specify the background
					GradientDrawable gd = new GradientDrawable();
					gd.setCornerRadius(15);
					gd.setStroke(1, Color.GRAY);
					gd.setColor(Color.WHITE);
					s.setBackgroundDrawable(gd);

					if (readonly.equals("true")) {
						s.setClickable(false);
						s.setFocusable(false);
					}
					addLayout.addView(s);
					currentField.put("type", field.get("type"));
					currentField.put("text", field.get("text"));
					currentField.put("name", field.get("name"));	
					currentField.put("view", s);
					currentField.put("required", field.get("required"));
					currentField.put("option_value", valueLists);
					
				} else if (field.get("type").equals("text")) {
					// Starts with the default value. A read-only field cannot take focus, but its
					// text is still submitted.
					EditText e1 = new EditText(getActivity());
					e1.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_field_text_size));
					e1.setPadding(10, 10, 10, 10);
					e1.setText(defaultValue);
					
					// specify the background
					GradientDrawable gd = new GradientDrawable();
					gd.setCornerRadius(15);
					gd.setStroke(1, Color.GRAY);
					gd.setColor(Color.WHITE);
					e1.setBackgroundDrawable(gd);

					if (readonly.equals("true")) {
						e1.setClickable(false);
						e1.setFocusable(false);
					}
					addLayout.addView(e1);
					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("view", e1);
					currentField.put("required", field.get("required"));
				} else if (field.get("type").equals("hidden")) {
					// The EditText is never added to the layout. It only carries defaultValue, so
					// validateForm submits it the same way as a text field.
					EditText e1 = new EditText(getActivity());
					e1.setText(defaultValue);

					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("view", e1);
					currentField.put("required", field.get("required"));
				} else if (field.get("type").equals("date")) {
					final TextView t1 = new TextView(getActivity());
					t1.setPadding(10, 10, 10, 10);
					
					// specify the background
					GradientDrawable gd = new GradientDrawable();
					gd.setCornerRadius(15);
					gd.setStroke(1, Color.GRAY);
					gd.setColor(Color.WHITE);
					t1.setBackgroundDrawable(gd);

					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("minValue", field.get("minValue"));
					currentField.put("maxValue", field.get("maxValue"));
					
					currentField.put("view", t1);
					currentField.put("required", field.get("required"));

					// A default of exactly three dash-separated numbers gives year, 0-based month
					// (second part minus one) and day. Any other shape falls back to today. A
					// non-numeric part throws NumberFormatException.
					String dateStr[] = defaultValue.split("-");

					if (dateStr.length == 3) {
						pickedYear = Integer.parseInt(dateStr[0]);
						pickedMonth = Integer.parseInt(dateStr[1]) - 1;
						pickedDay = Integer.parseInt(dateStr[2]);
					} else {
						Calendar c = Calendar.getInstance();
						pickedYear = c.get(Calendar.YEAR);
						pickedMonth = c.get(Calendar.MONTH);
						pickedDay = c.get(Calendar.DAY_OF_MONTH);
					}

					// Shown as year-month-day with no zero padding and the month back to 1-based.
					// validateForm later parses it with the yyyy-MM-dd pattern, which accepts
					// unpadded numbers.
					t1.setText(pickedYear + "-" + (pickedMonth + 1) + "-" + pickedDay);
					t1.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_field_text_size));
					t1.setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								// newInstance stores t1 in a static field so the picked date is
								// written back to this field. The dialog opens at the shared
								// picked values, which hold the last date set by any date field.
								DialogFragment newFragment = DatePickerFragment.newInstance(R.string.common_alert, t1);
								newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
								
							}
					});

					if (readonly.equals("true")) {
						t1.setClickable(false);
						t1.setFocusable(false);
					}
					addLayout.addView(t1);
				} else if (field.get("type").equals("zipCode")) {
					// AreaCodeLoader supplies group names and, at the same index, each group's
					// list of districts. validateForm expects each district text to look like
					// "name(zip)".
					AreaCodeLoader areaCodeLoader = new AreaCodeLoader();
					final List<String> groupNames = areaCodeLoader.groupNames;
					final List<List<String>> areaGroupsNames = areaCodeLoader.areaGroupsNames;
	
					final Spinner s1 = new Spinner(getActivity());
					final Spinner s2 = new Spinner(getActivity());

					ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, groupNames.toArray(new String[0]));
					mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					s1.setAdapter(mAdapter);
					s1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
						{
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
							{
								// Choosing a group replaces s2's adapter with that group's
								// districts, so s2 always lists districts of the group shown in
								// s1.
								final List<String> districts = areaGroupsNames.get(position);
								ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, districts.toArray(new String[0]));
								mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								s2.setAdapter(mAdapter);
							}
							public void onNothingSelected(AdapterView<?> parent)
							{
							}
					});
					
					// Only the group spinner is locked. The district spinner stays selectable.
					if (field.get("disableCity") != null && field.get("disableCity").toString().equals("true")) {
						s1.setClickable(false);
						s1.setFocusable(false);
					}
					LinearLayout spinnerLayout = new LinearLayout(getActivity());
					spinnerLayout.setTag(spinnerTag);
					spinnerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					spinnerLayout.addView(s1);
					spinnerLayout.addView(s2);

					// The optional tip goes right before the container. It is then the child that
					// setFieldVisibility hides or shows together with the container.
					if (field.get("msg") != null && field.get("msg").toString().length() > 0) {
						TextView tipTextV = new TextView(getActivity());
						tipTextV.setText(field.get("msg"));
						addLayout.addView(tipTextV);
					}
					addLayout.addView(spinnerLayout);
					
					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("view", spinnerLayout);
					currentField.put("required", field.get("required"));
					
				}  else if (field.get("type").equals("copyCheckbox")) {
					//複製上方
					final String fromId = field.get("fromId");
					final String toId = field.get("toId");

					// The last child is the label just added for this field, since copyCheckbox is
					// not a hidden type. The label is taken out of the layout and put beside the
					// checkbox, with its top padding removed.
					final TextView label = (TextView) addLayout.getChildAt(addLayout.getChildCount() - 1);
					label.setPadding(0, 0, 0, 0);
					addLayout.removeView(label);
					
					final CheckBox box = new CheckBox(getActivity());
					box.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Copying happens only when the box becomes checked; unchecking
								// leaves copied values in place. fromId and toId are comma lists
								// paired by index, and lists of different lengths copy nothing.
								if (box.isChecked()) {
									if (fromId != null && toId != null) {
										String [] fromArr = fromId.split(",");
										String [] toArr = toId.split(",");

										if (fromArr.length == toArr.length) {
											for (int i = 0; i < fromArr.length; i++) {
												String fromId = fromArr[i];
												String toId = toArr[i];
												// Text fields copy their text. zipCode containers
												// copy each child spinner's position. Fields of any
												// other view type are skipped.
												if (findFieldView(fromId) instanceof EditText && findFieldView(toId) instanceof EditText) {
													EditText fromField = (EditText) findFieldView(fromId);
													EditText toField = (EditText) findFieldView(toId);

													if (fromField != null && toField != null) {
														toField.setText(fromField.getText().toString());
													}
												} else if (findFieldView(fromId) instanceof LinearLayout && findFieldView(toId) instanceof LinearLayout) {
													final LinearLayout fromSpinner = (LinearLayout) findFieldView(fromId);
													final LinearLayout toSpinner = (LinearLayout) findFieldView(toId);

													if (fromSpinner.getTag() != null && fromSpinner.getTag().toString().equals(spinnerTag)) {
														// copy each spinner selection one by one so dependent spinners can refill in between
														new Thread() {
															@Override
															public void run() {
																for (int j = 0; j < fromSpinner.getChildCount(); j++) {
																	if (fromSpinner.getChildAt(j) instanceof Spinner && toSpinner.getChildAt(j) instanceof Spinner) {
																		final Spinner fromSpin = (Spinner) fromSpinner.getChildAt(j);
																		final Spinner toSpin = (Spinner) toSpinner.getChildAt(j);
																		getActivity().runOnUiThread(new Runnable() {

																				@Override
																				public void run()
																				{
																					// Selections must be set on the UI thread. The 300
																					// ms sleep that follows gives s1's listener time to
																					// load the matching districts into the target's s2
																					// before s2's position is copied.
																					toSpin.setSelection(fromSpin.getSelectedItemPosition());
																				}
																			});
																		try
																		{
																			Thread.sleep(300);
																		}
																		catch (InterruptedException e)
																		{
																			e.printStackTrace();
																		}
                                                                    }//end if
                                                                }//end for
                                                            }
                                                        }.start();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
					// A row that holds the checkbox followed by its label. It stands in for the
					// usual label and control.
					LinearLayout copyLinearLayout = new LinearLayout(getActivity());
					copyLinearLayout.setPadding(0, getActivity().getResources().getInteger(R.integer.lib_add_title_space_top), 0, 0);
					copyLinearLayout.addView(box);
					copyLinearLayout.addView(label);
					addLayout.addView(copyLinearLayout);
					
					currentField.put("type", field.get("type"));
					currentField.put("name", field.get("name"));
					currentField.put("text", field.get("text"));
					currentField.put("view", copyLinearLayout);
					currentField.put("required", field.get("required"));
					
				} else if (field.get("type").equals("keepSiteSelect")) {
					currentField.put("type", field.get("type"));
					currentField.put("text", field.get("text"));
					currentField.put("name", field.get("name"));	
					currentField.put("required", field.get("required"));
					
					// A final copy of this field's map. currentField is replaced on later loop
					// passes before the task completes, so the listener must keep its own
					// reference.
					final Map<String, Object> keepSiteField = currentField;
					keepSiteTask = new SyncTask(getActivity(), session, "BookSearchModel:BookQueryItems");
					keepSiteTask.addListener(new TaskListener() {
							@Override
							public void onComplete() {
								if (keepSiteTask.getHandler() != null && keepSiteTask.success) {
								  
								  	// Each section whose multiSection is "true" gets a spinner
								  	// added at the end of the layout, after every field built so
								  	// far. Each one is stored under the same "view" key, so the
								  	// last one wins. keepSiteItems is set only from the section
								  	// whose id is "keepsite".
								  	results = ((ItemsParser) keepSiteTask.getHandler()).sections;
								  	for (int i = 0; i < results.size(); i++) {
										final Map<String, Object> section = results.get(i);
										String id = (String)section.get("id");
										String multiSection = (String)section.get("multiSection");
										if (!TextUtils.isEmpty(id) && id.equals("keepsite"))
											keepSiteItems = (List)section.get("item");
									 	final List<Map<String, String>> items = (List)section.get("item");
										List<String> itemStrs = new ArrayList<>();
										for(Map<String, String> item : items)
											itemStrs.add(item.get("text").toString());

										if (multiSection != null && multiSection.equals("true") && getActivity() != null) {
											MultiSelectSpinner s = new MultiSelectSpinner(getActivity());
											ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, itemStrs.toArray(new String[0]));
											mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
											s.setAdapter(mAdapter);

											s.setItems(itemStrs, "全部", new MultiSelectSpinner.OnSelectionChangedListener() {
													@Override
													public void onSelectionChanged(boolean[] selectedItems) {
														String values = "";
														if (selectedItems[0]) {
															values = items.get(0).get("value").toString();
														} else {
															for (int j=0; j < selectedItems.length; j++) {
																if (selectedItems[j])
																	values += items.get(j).get("value").toString() + ",";
															}
														}
														if (values.indexOf(",") >= 0)
															values = values.substring(0, values.length() - ",".length());
													}
												});
											
											// The view is stored only after the load finishes, in
											// this keepsite field's own map.
											keepSiteField.put("view", s);	
											addLayout.addView(s);
										}
                                    }//end for
                                }
                            }//end onComplete
                        });// end addListener
					keepSiteTask.execute();
                }//end keepSite
				// Every field map is added, including the keepsite map, whose view arrives later.
				fieldViews.add(currentField);
            }
			
			// An extra required select for otherParamId. It is stored as type "select" with its
			// own option values so validateForm treats it like any other select, and it opens at
			// position 0.
			if (otherParamId != null && otherParamId.length() > 0) {
				TextView t1 = new TextView(getActivity());
				t1.setText("取書館");
				t1.setTextSize(getActivity().getResources().getInteger(R.integer.lib_add_title_text_size));
				t1.setPadding(0, getActivity().getResources().getInteger(R.integer.lib_add_title_space_top), 0, 0);
				addLayout.addView(t1);
				
				ArrayList<String> itemLists = new ArrayList<String>();
				ArrayList<String> valueLists = new ArrayList<String>();

				for (int j = 0; j < otherParamValues.size(); j++) {
					itemLists.add(otherParamValues.get(j).get("text").toString());
					valueLists.add(otherParamValues.get(j).get("value").toString());
				}
				
				Spinner s = new Spinner(getActivity());
				ArrayAdapter<String> mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, itemLists);
				mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s.setAdapter(mAdapter);
				s.setSelection(0);

				// specify the background
				GradientDrawable gd = new GradientDrawable();
				gd.setCornerRadius(15);
				gd.setStroke(1, Color.GRAY);
				gd.setColor(Color.WHITE);
				s.setBackgroundDrawable(gd);

				if (readonly.equals("true")) {
					s.setClickable(false);
					s.setFocusable(false);
				}
				addLayout.addView(s);
				currentField = new HashMap<String, Object>();
				currentField.put("type", "select");
				currentField.put("text", "取書館");
				currentField.put("name", otherParamId);	
				currentField.put("view", s);
				currentField.put("required", "true");
				currentField.put("option_value", valueLists);

				fieldViews.add(currentField);
			}
		}
    }
	
	/**
	 * Shows or hides each comma-separated field name and the view just before it. Names
	 * with no matching field are ignored.
	 */
	private void setFieldVisibility(String targets, LinearLayout parent, int visibility) {
		if (targets != null && targets.length() > 0) {
			String[] targetArr = targets.split(",");

			for (int i = 0; i < targetArr.length; i++) {
				String targetId = targetArr[i];
				Map<String, Object> match = null;
				if (fieldViews != null && targetId != null) {
					for (Map<String, Object> field : fieldViews) {
						if (field.get("name") != null && targetId.equals(field.get("name").toString())) {
							match = field;
							break;
						}
					}//end for
				}
				if (match != null) {
					View targetView = (View)match.get("view");

					if (targetView != null) {
						// Finds the control's index among parent's children and then steps back
						// one to its label or tip. A label at 4 and a control at 5 both change
						// visibility.
						int position = 0;
						while (position < parent.getChildCount()) {
							if (targetView == parent.getChildAt(position))
								break;
							position++;
						}
						position--; //tips 文字
						parent.getChildAt(position).setVisibility(visibility);
						targetView.setVisibility(visibility);

						if (visibility == TextView.GONE || visibility == TextView.INVISIBLE)
							match.put("required", "false");
						else
							match.put("required", "true");
					}
				}
			}//end for
		}
	}

	/**
	 * Returns the view of the first field whose name matches, or null when no name matches. A
	 * keepsite field also returns null until its load finishes.
	 */
	private View findFieldView(String targetId) {
		if (fieldViews != null && targetId != null) {
			for (Map<String, Object> field : fieldViews) {
				if (field.get("name") != null && targetId.equals(field.get("name").toString()))
					return (View)field.get("view");
			}//end for
		}//end if
		return null;
    }

	/**
	 * Arguments are read here, before onCreateView, because onCreateView and the menu both depend
	 * on whether fields was set.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AppConfig.logDebug("TargetTypeHyLibSdi onCreate");
        loadArguments(getArguments());
    }

    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup group,  
							 Bundle savedInstanceState)
    {  
        // The container is emptied before inflating. Because attachToRoot is false, the returned
        // view is attached by the fragment manager.
        group.removeAllViews();  
        formView=inflater.inflate(
			R.layout.cp_hylib_add_template, group, false); 

        if (title != null) {
            MainTabActivity.setTitleText(title);
			AppConfig.setActionBarTitle(getActivity(), title);
		}
        // Without fields the form has to be fetched, and a questionnaire that was already sent is
        // blocked first.
        if (fields != null) {
            AppConfig.logDebug("data != null");
            buildForm();
        } else {
            AppConfig.logDebug("data == null");
			
			// The key is the text between the first and second colon, so "Mod:Ask" gives "Ask". It
			// only finds an earlier submission when it equals the submitMethod that
			// submitQuestionnaire stored.
			String actionArr[] = action.split(":");
			if (actionArr != null && actionArr.length >= 2) {
				final String submitMethodId = actionArr[1];
				SharedPreferences settings = getActivity().getSharedPreferences("QuestionnaireSubmitted", Context.MODE_PRIVATE);

				// The dialog cannot be dismissed. Its button pops this fragment and opens a
				// TargetTypeFragment for the feedback view, with the key as targetId.
				if (settings.contains(submitMethodId)) {
					new AlertDialog.Builder(getActivity())
						.setTitle("重覆填寫")
						.setCancelable(false)
						.setMessage("您已填寫過，謝謝您！")
						.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
								getActivity().getSupportFragmentManager().popBackStack();
								
								FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
								Fragment newFragment = new TargetTypeFragment();  
								Bundle bundle = new Bundle();
								bundle.putString("targetType", "cp");
								bundle.putString("targetId", submitMethodId);
								bundle.putString("updateMode", "updatable");
								bundle.putString("text", "問卷回饋");
								newFragment.setArguments(bundle);  
								transaction.replace(R.id.realtabcontent, newFragment);
								transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
								transaction.addToBackStack(null);
								transaction.commit();
							}   
						
					}).show();
				} else {
					try {
						AppConfig.logDebug("loadFormData");
						// On success the first form of the handler becomes fields, insertAttrs is
						// kept for submitting, and the form is built. An exception while creating
						// or starting the task is caught and ignored, and the form stays empty.
						formLoader = new AccountInfoTask(getActivity(), session, action);
						formLoader.addListener(new TaskListener(){

								public void onComplete() {
									if (formLoader.getHandler() != null && formLoader.success) {
										AppConfig.logDebug("task getHandler != null");
										
										AccountXmlHandler handler = (AccountXmlHandler) formLoader.getHandler();
										fields = handler.formItems.get(0);
										insertAttrs = handler.insertAttrList;
										buildForm();
									}  
								}
							});
						
						formLoader.execute();
					} catch (Exception e) {}
				}
			}
        }
        
		return formView;
    }

    /**
     * Returns true only when every check passes. collectedParams is rebuilt on every call, and all
     * error lines are gathered into one dialog instead of stopping at the first error.
     */
    private boolean validateForm() {
		boolean success = false;
        collectedParams = new ArrayList<Map<String, String>>();
		String errorString = "";
		if (fieldViews == null) {
            Toast.makeText(getActivity(), "查詢欄位準備中，請稍後再試", Toast.LENGTH_SHORT).show();
        } else {
			AppConfig.logDebug(fieldViews.size() + "");
			String q_value = null;
			for (int i = 0; i < fieldViews.size(); i++) {
				Map<String, String> paramContent = new HashMap<String, String>();
				Map<String, Object> viewField = fieldViews.get(i);

				String viewType = viewField.get("type").toString();
				String fieldName = viewField.get("name").toString();

				String viewRequired = viewField.get("required").toString();
				String viewText = viewField.get("text").toString();
                // A field with an empty label borrows the previous field's label for its error
                // message.
                if (viewText.length() == 0 && i > 0 && fieldViews.get(i - 1) != null) {
                	viewText = fieldViews.get(i - 1).get("text").toString();
                }

                View view = (View) viewField.get("view");

                if (viewType.equals("text") || viewType.equals("hidden")) {
					EditText editText = ((EditText) view);
					q_value = editText.getText().toString();
					AppConfig.logDebug(q_value);

					if (viewRequired.equals("true") && (q_value == null || q_value.length() == 0))
						errorString += "必填欄位:" + viewText + "\n";
                } else if (viewType.equals("select") || viewType.equals("number")) {
					Spinner s = ((Spinner) view);
					List<String> valueLists = (List<String>) viewField.get("option_value");
					// The selected position indexes option_value, so the placeholder yields "" and
					// fails a required check.
					q_value = valueLists.get(s.getSelectedItemPosition());

					if (viewRequired.equals("true") && TextUtils.isEmpty(q_value))
						errorString += "必填欄位:" + viewText + "\n";
					
                } else if (viewType.equals("date")) {
					TextView t = ((TextView) view);
					t.setFocusable(true);
					t.setFocusableInTouchMode(true);
					q_value = t.getText().toString();

					// Date fields are checked only when required. The range check parses the
					// minimum and maximum with the same pattern; a parse failure is printed and
					// adds no error. A date before minValue or after maxValue adds one error line.
					if (viewRequired.equals("true")) {
						if (q_value == null || q_value.length() == 0)
							errorString += viewText + "\n";
						
						if (q_value != null && q_value.length() > 0) {
							String minDateStr = (String) viewField.get("minValue");
							String maxDateStr = (String) viewField.get("maxValue");

							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							try {
								Date minDate;
								Date maxDate;

								Date currDate = sdf.parse(q_value);
								
								if (minDateStr != null) {
									minDate = sdf.parse(minDateStr);
									if (minDate.after(currDate))
										errorString += viewText + "不能小於" + minDateStr + "\n";
								}

								if (maxDateStr != null) {
									maxDate = sdf.parse(maxDateStr);
									if (maxDate.before(currDate))
										errorString += viewText + "不能大於" + maxDateStr + "\n";
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
                } else if (viewType.equals("zipCode")) {
					// A district shown as "Alpha(100)" in group "G" gives "100~G~Alpha". A
					// district without parentheses makes substring throw. The field is never
					// checked as required.
					LinearLayout spinnerContain = (LinearLayout) view;
					Spinner s1 = (Spinner)spinnerContain.getChildAt(0);
					Spinner s2 = (Spinner)spinnerContain.getChildAt(1);
					String value1 = (String) s1.getAdapter().getItem(s1.getSelectedItemPosition());
					String value2 = (String) s2.getAdapter().getItem(s2.getSelectedItemPosition());
					String zipcode = value2.substring(value2.indexOf("(") + 1, value2.indexOf(")"));
					q_value = zipcode + "~" + value1 + "~" + value2.substring(0, value2.indexOf("("));
				} else if (viewType.equals("keepSiteSelect")) {
					// q_value stays empty, so nothing enters collectedParams. Each selected
					// position adds "&parameter=keepsite:" plus that item's value to extraParams,
					// which is reset on each validation. A view that is still null stops
					// validation with a toast and returns false.
					q_value = "";
					extraParams = "";
					if (view == null) {
						Toast.makeText(getActivity(), "查詢欄位準備中，請稍後再試", Toast.LENGTH_SHORT).show();
						return success;
						
					}
					final MultiSelectSpinner spinnerLayout = ((MultiSelectSpinner) view);
					AppConfig.logDebug("spinnerLayout = " + spinnerLayout);
					List<Integer> selectedPositions = spinnerLayout.getSelectedPositionList();
					
					for (int j = 0; j < selectedPositions.size(); j++) {
						extraParams += "&parameter=keepsite:" + keepSiteItems.get(selectedPositions.get(j)).get("value").toString();
					}
				}//end if keepSite

				// Empty values are left out entirely, so an optional blank field sends no
				// parameter.
				if (q_value != null && q_value.length() > 0) {
					paramContent.put("name", fieldName);
					paramContent.put("value", q_value);

					// 把編輯的東西裝進 collectedParams
					collectedParams.add(paramContent);
				}
			}

			AppConfig.logDebug(collectedParams.toString());
			// The fallback replaces title itself, so later dialogs and submissions use it as well.
			if (TextUtils.isEmpty(title))
				title = getResources().getText(R.string.common_error).toString();
			
			if (errorString.length() > 0) {
                new AlertDialog.Builder(getActivity())
                    .setTitle(title)
					.setMessage(errorString)
					.setPositiveButton(R.string.common_confirm, null)
					.show();
            } else {
				success = true;
			}
        }

		return success;
    }
	
    /**
     * Hides the soft keyboard, if any view has focus, before popping this fragment off the back
     * stack.
     */
    @Override
    protected final void loadPage() {
        if (getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Item 1 submits when a name or fields are set. Item 1001 submits a questionnaire when no
     * fields were given. Item 2, cancel, appears only when fields were present at the time the
     * menu was made.
     */
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (formName != null) {
            menu.add(0, 1, 0, "確定").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                                                      MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (fields != null) {
            menu.add(0, 1, 0, "新增").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
						MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
			menu.add(0, 1001, 0, "送出").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
						MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
        if (fields != null) {
            menu.add(0, 2, 0, "取消").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                                                      MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    /**
     * Item 1 validates and then confirms, opens a query, or submits. Item 2 pops the back stack.
     * Item 1001 validates and sends the questionnaire. The superclass result is returned in every
     * case.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		AppConfig.logDebug(item.getItemId() + "");
        if (item.getItemId() == 1) {
            boolean valid = validateForm();
			if (valid) {
			    // The item is disabled after a valid press so the form is not sent twice. A failed
			    // validation or a cancelled confirmation leaves it enabled.
			    item.setEnabled(false);
				
                if (confirmText != null) {
                    new AlertDialog.Builder(getActivity())
                        .setTitle(formName)
                        .setMessage(confirmText)
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                item.setEnabled(true);
                            }
                        })
                        .setCancelable(false)
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                submitForm();
                            }   
                        })  
						.show();
                } else if (submitType != null && submitType.equals("query")) {
					openSearchResults();
                } else {
                    submitForm();
                } 
            }
        } else if (item.getItemId() == 2) {
			AppConfig.logDebug(
				getActivity().getSupportFragmentManager().getBackStackEntryCount() + ".");
			getActivity().getSupportFragmentManager().popBackStack();
        } else if (item.getItemId() == 1001) {
			// 問卷
			boolean valid = validateForm();
			if (valid)
				submitQuestionnaire();
		}
		
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Opens a TargetTypeListFragment in realtabcontent for the "BookSearchModel:NewBookQuery"
	 * action. Its argument string is the collected parameters followed by the keepsite
	 * extraParams, and it is added to the back stack so back returns to the form.
	 */
	private void openSearchResults() {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment newFragment = new TargetTypeListFragment();  
		Bundle bundle = new Bundle();

		bundle.putString("text", title);
		bundle.putString("module", "BookSearchModel");
		bundle.putString("method", "NewBookQuery");
		bundle.putString("searchBox", "false");
		
		StringBuffer parameters = new StringBuffer();

		for (int i = 0; i < collectedParams.size(); i++) {
			// Each value is URL-encoded but the name is not. A name of "q" with the value "a b"
			// gives "&parameter=q:a+b".
			parameters.append("&parameter=" + collectedParams.get(i).get("name") + ":" + URLEncoder.encode(collectedParams.get(i).get("value")));
		}

		if (extraParams != null && extraParams.length() > 0) {
			parameters.append(extraParams);
		}
			
		String searchAction = "BookSearchModel:" + "NewBookQuery" + parameters.toString();
		bundle.putString("action", searchAction);
		bundle.putBoolean("zero", true);
		bundle.putString("submitType", submitType);
	
		AppConfig.logDebug(searchAction);
		newFragment.setArguments(bundle);
		
		transaction.replace(R.id.realtabcontent, newFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * The target is submitModule:submitMethod from the first insertAttrs entry, followed by the
	 * encoded fields and then the unencoded params. insertAttrs is set only by the form loader.
	 */
	private void submitQuestionnaire() {
		StringBuffer parameters = new StringBuffer();
		for (int i = 0; i < collectedParams.size(); i++) {
			parameters.append("&parameter=" + collectedParams.get(i).get("name") + ":" + URLEncoder.encode(collectedParams.get(i).get("value")));
		}

		AppConfig.logDebug("parameter = " + parameters.toString() + ", action = " + action);

		AppConfig.logDebug("insertAttrList = " + insertAttrs);
		
		String extraParam = "";
		if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                extraParam += "&parameter=" + params.get(i).get("name") + ":" + params.get(i).get("value");
            }
		}

		final String submitMethod = insertAttrs.get(0).get("submitMethod");
		String submitAction = insertAttrs.get(0).get("submitModule") + ":" + insertAttrs.get(0).get("submitMethod") + parameters.toString() + extraParam;
	
		AppConfig.logDebug(submitAction);
		submitTask = new KeyedSyncTask(getActivity(), UserSession.getInstance(), submitAction, title);
        submitTask.addListener(new TaskListener() {
				@Override
				public void onComplete() {
					// Only a "success" status counts as sent; otherwise the server's message is shown
					// and the questionnaire can be sent again.
					final StatusParser result = (StatusParser) submitTask.getHandler();
					// On a successful send, the button stores submitMethod in the
					// "QuestionnaireSubmitted" preferences, which onCreateView checks on the next
					// visit, and then swaps this fragment for the feedback view.
					final boolean sent = "success".equals(result.status);
					new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(sent ? "感謝填寫" : result.message)
						.setPositiveButton(R.string.common_confirm, !sent ? null : new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences preferences = 
									getActivity().getSharedPreferences("QuestionnaireSubmitted", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean(submitMethod, true);
								editor.commit();
								
								getActivity().getSupportFragmentManager().popBackStack();
								FragmentTransaction transaction = 
									getActivity().getSupportFragmentManager().beginTransaction();
								Fragment newFragment = new TargetTypeFragment();
								Bundle bundle = new Bundle();
								bundle.putString("targetType", "cp");
								bundle.putString("targetId", submitMethod);
								bundle.putString("updateMode", "updatable");
								bundle.putString("text", "問卷回饋");
								newFragment.setArguments(bundle);
								transaction.replace(R.id.realtabcontent, newFragment);
								transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
								transaction.addToBackStack(null);
								transaction.commit();
							}   

						})  
						.show();
				}
			});
		submitTask.execute();
	}
    
    /**
     * With key attributes, the action gets the encoded fields plus the key values of the checked
     * rows, and params is not sent. Without them, the action gets the encoded fields plus params.
     * Either string goes to the inherited doAction with the title.
     */
    private void submitForm() {
        StringBuffer parameters = new StringBuffer();
        for (int i = 0; i < collectedParams.size(); i++) {
            parameters.append("&parameter=" + collectedParams.get(i).get("name") + ":" + URLEncoder.encode(collectedParams.get(i).get("value")));
        }
        AppConfig.logDebug(parameters.toString());
        if (keyAttributes != null) {
            StringBuffer keyAttrSb = new StringBuffer();
			// The first key reuses this prefix, and later keys add their own. A key with no
			// checked rows still gives "id:" with nothing after it.
			keyAttrSb.append("&parameter=");
            AppConfig.logDebug("KeyAttribute = " + keyAttributes);
            // Each key attribute appends its value from every row whose checked state is true.
            // checkedStates and rows are parallel by index. With one key "id" and rows 0 and 2
            // checked, holding 5 and 9, this gives "&parameter=id:5,9"; a second key follows as
            // its own "&parameter=".
            for (int j = 0; j < keyAttributes.size(); j++) {
                keyAttrSb.append((j > 0 ? "&parameter=" : "") + keyAttributes.get(j) + ":");
                AppConfig.logDebug(checkedStates.toString());
				boolean isFirst = true;
				
                // checkedStates and rows must both be set whenever keyAttributes is, since both
                // are read here without null checks.
                for (int k = 0; k < checkedStates.length; k++) {
                    if (checkedStates[k]) {
						if (isFirst) {
							keyAttrSb.append(rows.get(k).get(keyAttributes.get(j)));
							isFirst = false;
                        } else {
                            keyAttrSb.append("," + rows.get(k).get(keyAttributes.get(j)));
                        }
                        AppConfig.logDebug(keyAttributes.get(j));
                        AppConfig.logDebug(rows.get(k).get(keyAttributes.get(j)) + "");
                    }
                }
            }

            AppConfig.logDebug(keyAttrSb.toString());
			final String doActionUrl = action + parameters.toString() + keyAttrSb.toString();
            AppConfig.logDebug(doActionUrl);
            doAction(doActionUrl, title);
        } else {
			String extraParam = "";
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    extraParam += "&parameter=" + params.get(i).get("name") + ":" + params.get(i).get("value");
                }
            }
            String doActionUrl = action + parameters.toString() + extraParam;
            AppConfig.logDebug(doActionUrl);
            doAction(doActionUrl, title);
        }
    }
    
    /**
     * Any load, submit or keepsite task still running is cancelled once the fragment is destroyed.
     * A stop leaves them running, so the form is there when the screen comes back.
     */
    private void cancelTasks() {
        if (formLoader != null && formLoader.getStatus() != AsyncTask.Status.FINISHED)
            formLoader.cancel(true);

        if (submitTask != null && submitTask.getStatus() != AsyncTask.Status.FINISHED)
            submitTask.cancel(true);

		if (keepSiteTask != null && keepSiteTask.getStatus() != AsyncTask.Status.FINISHED)
            keepSiteTask.cancel(true);

    }

    /**
     * Only the superclass runs here. Tasks are left going until onDestroy.
     */
    @Override
	public void onStop() {
        super.onStop();
    }

    /**
     * Running load, submit and keepsite tasks are cancelled after the superclass has finished its
     * own teardown.
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
        cancelTasks();
    }
	
	/**
	 * A date picker dialog that writes the chosen date into the TextView passed to newInstance and
	 * into FormFragment's shared picked fields.
	 */
	public static final class DatePickerFragment extends DialogFragment
	{
		/**
		 * Static, so only the field most recently passed to newInstance receives picked dates.
		 */
		static TextView dateTextView;
		
		public static DatePickerFragment newInstance(int title, View tv)
		{
			DatePickerFragment frag = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);
			DatePickerFragment.dateTextView = (TextView) tv;
			return frag;
		}

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Opens at the shared picked values. A choice updates them and writes year-month-day
			// with the month made 1-based, so month index 2 shows as 3.
			return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener(){

					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						pickedYear = year;
						pickedMonth = monthOfYear;
						pickedDay = dayOfMonth;

						dateTextView.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					}
				}, pickedYear, pickedMonth, pickedDay);
		}
	}
    
}
