/*
 * Shows a searchable list of library branches read through KeepSiteInfoDao, ordered either by
 * stroke count or by district. Typing a keyword and pressing Enter or the search icon stores it in
 * searchKeyword and calls loadPage, which fills the adapter for the current sortMode. The options
 * item toggles sortMode and reloads. Tapping a row opens LibraryDetailFragment for that branch on
 * the back stack.
 */
package jaltetix.phone.branch;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.fragments.PagedListFragment;

public class BranchSearchFragment
  extends PagedListFragment
{
  private final String logTag = BranchSearchFragment.class.getSimpleName();
  
  private EditText searchEdit;
  
  private ImageView searchIcon;
  
  private ListView branchListView;
  
  private BranchListAdapter branchAdapter;
  
  /**
   * 0 orders by stroke count and 1 by district; loadPage and the menu toggle both read it.
   */
  private int sortMode = 0;
  
  /**
   * Empty on first load and passed as is to the DAO search.
   */
  private String searchKeyword = "";
  
  private String pageTitle;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    // The arguments Bundle must be present, since getString is called on it directly; its text
    // entry becomes the action bar title in onCreateView.
    pageTitle = bundle.getString(AppConfig.textKey);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    AppConfig.resetActionBarTitle(getActivity(), pageTitle);
    
    rootView = inflater.inflate(R.layout.hylib_lbs_all_branch, container, false);
    
    searchEdit = ((EditText)rootView.findViewById(R.id.lbs_search_edit));
    searchEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // DPAD_CENTER and ENTER are consumed so that one press runs one search.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (keyCode) {
          case KeyEvent.KEYCODE_DPAD_CENTER: 
          case KeyEvent.KEYCODE_ENTER: 
            searchIcon.performClick();
            return true;
          }
          
        }
        return false;
      }
      
    });
    searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {
      @Override
      public final void onFocusChange(View v, boolean hasFocus) {
        // Only losing focus hides the soft keyboard; gaining focus leaves it as it is.
        if (!hasFocus) {
          ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
      }
    });
    searchIcon = ((ImageView)rootView.findViewById(R.id.lbs_search_icon));
    searchIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(getActivity().getCurrentFocus()
          .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // The keyword is read at each click, so the field's text at that moment drives loadPage.
        searchKeyword = searchEdit.getEditableText().toString();
        loadPage();
      }
    });
    branchAdapter = new BranchListAdapter(getActivity());
    branchListView = ((ListView)rootView.findViewById(R.id.lbs_branch_list));
    branchListView.setAdapter(branchAdapter);
    branchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public final void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        FragmentTransaction fragTrans = getActivity().getSupportFragmentManager().beginTransaction();
        
        Bundle bundle = getArguments();
        // The row view's tag carries the keepsite id; it is written into this fragment's own
        // argument Bundle, which is then handed to the detail fragment with isFromLbs set to 0 to
        // mark the list as origin.
        bundle.putString("keepSiteId", v.getTag().toString());
        bundle.putString("isFromLbs", "0");
        Fragment libraryDetailFragment = new LibraryDetailFragment();
        libraryDetailFragment.setArguments(bundle);
        fragTrans.replace(R.id.realtabcontent, libraryDetailFragment);
        fragTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Adding to the back stack lets Back return to this list.
        fragTrans.addToBackStack(null);
        fragTrans.commit();
      }
    });
    loadPage();
    return rootView;
  }
  
  @Override
  protected final void loadPage()
  {
    // sectionMode is copied from sortMode before the items change, keeping the adapter's mode in
    // step with the query that follows.
    branchAdapter.sectionMode = sortMode;
    KeepSiteInfoDao dao = new KeepSiteInfoDao(getActivity());
    if (sortMode == 0) {
      branchAdapter.setItems(dao.searchByStroke(searchKeyword));
    } else {
      branchAdapter.setItems(dao.searchByDistrict(searchKeyword));
    }
    branchAdapter.notifyDataSetChanged();
    // Scrolls back to the first row so a new result set is not shown from the old scroll position.
    branchListView.setSelection(0);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.add(0, 100, 0, "依行政區")
    
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The title names the mode a tap will switch to: while sorting by stroke (0) it shows the
    // district label, and after the tap sortMode becomes 1 and the title shows the stroke label.
    if (item.getItemId() == 100)
    {
      if (sortMode == 0) {
        item.setTitle("依筆順");
        sortMode = 1;
      }
      else
      {
        sortMode = 0;
        item.setTitle("依行政區");
      }
      
      loadPage();
    }
    return super.onOptionsItemSelected(item);
  }
}
