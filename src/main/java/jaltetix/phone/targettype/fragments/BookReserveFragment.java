/*
 * Shows a reservation form built from a serialized list passed in the arguments, where each entry
 * holds a "field" map (name, defaultValue, multiValueSeperator) and may hold an "option" list of
 * text/value maps. onCreateView fills the title and author labels, a pickup-site spinner
 * preselected at the default pickup code, and a checkable volume list whose height is set once
 * after the first layout. The confirm menu item shows the checked-volume count before the title.
 * Confirming needs at least one checked volume, asks whether to change the default site when the
 * spinner differs from it, then sendReserve appends parameters to actionUrl and calls doAction.
 * Cancel and loadPage pop the back stack.
 */
package jaltetix.phone.targettype.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jaltetix.phone.adapter.CheckableListAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BookReserveFragment extends PagedListFragment {
	MenuItem confirmMenuItem;
	String title;
	private String operationHint;
	/**
	 * Each entry is a map with a "field" map and an optional "option" list; findField and
	 * findOptions scan it, and when it is null both return null, so every label keeps its layout
	 * text.
	 */
	private ArrayList<Map<String, Object>> data;
	private TextView hintText;
	private final String titleIdKey = "titleId";
	private final String titleKey = "title";
	/**
	 * Key strings must match the field names in data exactly as spelled here.
	 */
	private final String authorKey = "anthor";
	private final String pickupCodeKey = "pickupksCode";
	private final String itemIdKey = "itemId";
	private final String operationHintKey = "operationHint";
	private String actionUrl;
	private String defaultPickupCode;
	private ArrayList<String> pickupTexts;
	private ArrayList<String> pickupValues;
	/**Spinner*/
	protected Spinner bookSpinner;
	/** 預設取書館在選單中的位置*/
	private int selectedPickupIndex = 0;
	/**
	 * Changed only by the spinner listener; confirm compares it with selectedPickupIndex to decide
	 * whether to offer a change of the default site.
	 */
	int currentPickupIndex = 0;
	TextView siteText;
	View formView;
	CheckableListAdapter volumeAdapter;
	/**
	 * Guards the height calculation so it runs on the first global layout only.
	 */
	boolean layoutAdjusted = false;
	List<Map<String, String>> pickupOptions;

	private List<Map<String, String>> volumeOptions;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		title = args.getString("title");
		operationHint = args.getString(operationHintKey);
		actionUrl = args.getString(AppConfig.actionKey);
		data = (ArrayList<Map<String, Object>>) args.getSerializable("data");
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainTabActivity.setTitleText(title);
		AppConfig.resetActionBarTitle(getActivity(), title);
		// Clears anything already in the container; inflating with attachToRoot false leaves
		// attaching the view to the fragment manager.
		container.removeAllViews();

		formView = inflater.inflate(
				R.layout.hylib_reserve_for_tpml, container,
				false);

		LinearLayout gradientBG = (LinearLayout) formView
				.findViewById(R.id.infoWrapper);
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(20);
		shape.setStroke(1, Color.LTGRAY);
		shape.setColor(Color.LTGRAY);
		gradientBG.setBackgroundDrawable(shape);

		hintText = (TextView) formView
				.findViewById(R.id.txt_operation_hint);
		if (operationHint != null) {
			hintText.setText(operationHint);
		}
		TextView label = (TextView) formView
				.findViewById(R.id.reserv_book_title);
		Map<String, String> f = findField(titleKey);
		if (f != null && f.get("defaultValue") != null) {
			label.setText(f.get("defaultValue"));
		}
		label = (TextView) formView.findViewById(R.id.reserv_book_auth);
		f = findField(authorKey);
		if (f != null && f.get("defaultValue") != null) {
			label.setText(f.get("defaultValue"));
		}
		siteText = (TextView) formView
				.findViewById(R.id.reserv_book_getsite);
		f = findField(pickupCodeKey);
		// Stays empty when no option's value equals the default code, so the site label is blank.
		String siteDefaultText = "";
		if (f != null && f.get("defaultValue") != null) {
			defaultPickupCode = f.get("defaultValue");
		}
		pickupTexts = new ArrayList<String>();
		pickupValues = new ArrayList<String>();
		pickupOptions = findOptions(pickupCodeKey);
		if (pickupOptions != null) {
			for (int i = 0; i < pickupOptions.size(); i++) {
				Map<String, String> option = pickupOptions.get(i);
				// If defaultPickupCode is null, equals is false for every option and the index
				// stays 0. When several options match, the last one wins. Example: option values
				// A1 and B2 with default B2 give selectedPickupIndex 1, and the site label shows
				// B2's text.
				if (option.get("value").equals(defaultPickupCode)) {
					siteDefaultText = option.get("text");
					selectedPickupIndex = i;
				}
				pickupTexts.add(option.get("text").toString());
				pickupValues.add(option.get("value").toString());
			}
		}
		siteText.setText(siteDefaultText);
		bookSpinner = (Spinner) formView
				.findViewById(R.id.reserv_book_choose_spinner);
		ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				pickupTexts.toArray(new String[] {}));

		myAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		bookSpinner.setAdapter(myAdapter);
		bookSpinner.setSelection(selectedPickupIndex);
		bookSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				currentPickupIndex = position;
				// The position indexes pickupOptions directly because the spinner adapter was
				// built from it in the same order.
				Map<String, String> option = pickupOptions.get(position);
				siteText.setText(option.get("text").toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		((Button) formView
				.findViewById(R.id.reserv_book_choose_site_btn))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

		// The itemId field supplies the separator handed to the adapter, and its option list
		// supplies the rows; with no options, no volume list is set up and volumeAdapter stays
		// null.
		Map<String, String> f2 = findField(itemIdKey);
		volumeOptions = findOptions(itemIdKey);
		if (volumeOptions != null) {
			final ListView selectLv = (ListView) formView
					.findViewById(R.id.chooseVolumnListView);
			volumeAdapter = new CheckableListAdapter(getActivity());
			volumeAdapter.entries = volumeOptions;
			volumeAdapter.separator = f2.get("multiValueSeperator").toString();
			// Runs on each row click: the confirm title becomes the count plus the title, e.g. 2
			// checked and title "X" give "2X". A flat dark icon marks a selection, and the header
			// image is restored when none is checked.
			volumeAdapter.clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmMenuItem.setTitle(volumeAdapter.checkedCount + title);
					if (volumeAdapter.checkedCount > 0) {
						AppConfig.setActionBarIcon(getActivity(),
								createGradient("#002e3e",
										"#002e3e"));
					}else{
						restoreHeaderIcon();
					}
				}
			};
			selectLv.setAdapter(volumeAdapter);
			// Calculate ListView height
			ViewTreeObserver observer = selectLv.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					// Row width is the form width minus 50dp; each row is measured at that exact
					// width with unbounded height. The sum gets 40dp plus the dividers between
					// rows. Example: 3 rows of 48px, density 2, divider 1px give 144 + 80 + 2 =
					// 226px, which is enough to show every row.
					if (!layoutAdjusted) {
						layoutAdjusted = true;
						int listViewWidth;
						int listViewHeight;
						Resources r = getResources();
						DisplayMetrics metrics = r.getDisplayMetrics();
						double density = metrics.density;
						listViewWidth = formView.getWidth()
								- (int) (50 * density);
						listViewHeight = 0;

						for (int i = 0; i < volumeAdapter.getCount(); i++) {
							View listItem = volumeAdapter.getView(i, null,
									selectLv);
							if (listItem instanceof ViewGroup) {
								listItem.setLayoutParams(new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT));
							}
							listItem.setId(i);
							listItem.measure(View.MeasureSpec.makeMeasureSpec(
									listViewWidth, View.MeasureSpec.EXACTLY),
									View.MeasureSpec
											.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
							listViewHeight += listItem.getMeasuredHeight();
						}
						listViewHeight += 40 * density;
						listViewHeight += selectLv.getDividerHeight()
								* (volumeAdapter.getCount() - 1);
						ViewGroup.LayoutParams params = selectLv
								.getLayoutParams();
						params.height = listViewHeight;
						selectLv.setLayoutParams(params);
					}
					// The listener is removed after its first call; API 16 renamed the removal
					// method, so older devices use the old name.
					if (Build.VERSION.SDK_INT >= 16) {
						selectLv.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					} else {
						selectLv.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				}
			});
		}
		return formView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item ids 1 (confirm) and 2 (cancel) are what onOptionsItemSelected matches; the confirm
		// label starts at "0" to match zero checked volumes.
		confirmMenuItem = menu.add(Menu.NONE, 1, 0, "0" + title);
		confirmMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, 2, 0, "取消").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// No volume list or nothing checked only shows a warning, and no request is sent.
			if (volumeAdapter == null
					|| (volumeAdapter != null && volumeAdapter.checkedCount == 0)) {
				new AlertDialog.Builder(getActivity())
						.setMessage("請選擇需要的卷期")
						.setPositiveButton(
								R.string.common_confirm, null)
						.show();
			} else {
				// A site different from the default asks first: "yes" sends updateDefault, "no"
				// sends without it.
				if (currentPickupIndex != selectedPickupIndex) {
					new AlertDialog.Builder(
							getActivity())
							.setMessage(
									"您選擇的取書館與預設取書館不相同，是否設定為預設取書館？")
							.setPositiveButton("是",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sendReserve(true);
										}
									})
							.setNegativeButton("否",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											sendReserve(false);
										}
									}).show();
				} else {
					sendReserve(false);
				}
			}
		} else if (item.getItemId() == 2) {
			// Resets the action bar icon, which volume clicks may have changed, before leaving the
			// screen.
			restoreHeaderIcon();
			getActivity().getSupportFragmentManager().popBackStack();
		}
		// Reached for every item, including ids 1 and 2.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a string such as
	 * "&parameter=titleId:12&parameter=pickupksCode:A1&parameter=itemId:..."; updateDefault comes
	 * first when requested. Needs the titleId field and volumeAdapter to be present; confirm calls
	 * this only after at least one volume is checked.
	 */
	private void sendReserve(boolean changeDefaultPickup) {
		StringBuffer params = new StringBuffer();
		if (changeDefaultPickup) {
			params.append("&parameter=updateDefault:T");
		}
		params.append("&parameter=" + titleIdKey + ":"
				+ findField(titleIdKey).get("defaultValue").toString());
		params.append("&parameter=" + pickupCodeKey + ":"
				+ pickupOptions.get(currentPickupIndex).get("value").toString());
		params.append("&parameter=" + itemIdKey + ":"
				+ volumeAdapter.selectedValues);
		doAction(actionUrl + params.toString(), title);
	}
	/**
	 * Loads the header image from assets; try-with-resources closes the stream, and an IOException
	 * is ignored, leaving the current icon.
	 */
	void restoreHeaderIcon(){
		try (java.io.InputStream header = getActivity().getAssets().open("tpml/images/header.png")) {
			AppConfig.setActionBarIcon(getActivity(),
					Drawable.createFromStream(header, null));
		} catch (IOException e) {
		}
	}
	/**
	 * Builds a top-to-bottom gradient of the two colors; passing the same color twice gives a flat
	 * fill. Color.parseColor throws IllegalArgumentException on an unparsable string.
	 */
	public static GradientDrawable createGradient(String startColorStr,String endColorStr) {
		int[] myColors = new int[2];
		int startColor = Color.parseColor(startColorStr);
		int endColor = Color.parseColor(endColorStr);
		myColors[0] = startColor;
		myColors[1] = endColor;
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				myColors);
		gradient.setCornerRadius(0);
		gradient.setStroke(0, endColor);
		return gradient;
	}
	/**
	 * Linear scan that returns the first field map whose name equals key; entries without a
	 * "field" map are skipped.
	 */
	private Map<String, String> findField(String key) {
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				Map<String, String> f = (Map<String, String>) data.get(i).get(
						"field");
				if (f != null && f.get("name").toString().equals(key)) {
					return f;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, String>> findOptions(String key) {
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				Map<String, String> f = (Map<String, String>) data.get(i).get(
						"field");
				if (f != null && f.get("name").toString().equals(key)) {
					return (List<Map<String, String>>) data.get(i).get("option");
				}
			}
		}
		return null;
	}

	@Override
	protected void loadPage() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
