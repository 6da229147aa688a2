/*
 * Shows one level of a node list fetched without an account. loadPage runs a NoAccountSyncTask on
 * action plus tmpParams, and the task's completion listener fills the ListView through an adapter
 * built by AppConfig.createTabView. When the result is empty, a dialog lets the user leave by
 * popping the back stack. Tapping a row copies that item's attributes into a Bundle and opens the
 * target fragment through AppConfig, turning LP-type targets into a syncable list of the tapped
 * node. The task is cancelled in onDestroy.
 */
package jaltetix.phone.targettype.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapter.ActionAdapter;
import jaltetix.phone.adapter.CellListAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.task.NoAccountSyncTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.xml.GuestResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class NodeListFragment extends TargetTypeListFragment {

    /**
     * Set in the completion listener and read again by the row click listener, so taps use the
     * latest load.
     */
    GuestResponseHandler loadResult;
    private NoAccountSyncTask loadTask;
    private int imageId;
    private ArrayList<Map<String, Object>> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取得傳入參數
        Bundle bundle = this.getArguments();
        // Arguments must be present; a missing "image" reads as 0, which leaves the items without
        // an imageId.
        imageId = bundle.getInt("image");
    }

    @Override
    protected final void loadPage() {
        // The request string is simply `action` with `tmpParams` appended, so `tmpParams` must
        // already begin with its own separator, as in "&parameter=nodeID:...".
        loadTask = new NoAccountSyncTask(getActivity(), action + tmpParams);
        loadTask.addListener(new TaskListener() {

            public final void onComplete() {
                // The task's handler is cast to GuestResponseHandler, and its items drive both the
                // list rows and the click lookups.
                loadResult = (GuestResponseHandler) loadTask.getHandler();
                items = loadResult.getItems();

                // An empty result shows a dialog whose confirm pops the back stack, but the empty
                // list is still attached below. The getActivity checks skip UI work when the
                // fragment is no longer attached as the task finishes.
                if (items.size() == 0 && getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(R.string.hylib_lp_no_data)
                            .setPositiveButton(R.string.common_confirm,
                                        new DialogInterface.OnClickListener() {
                                            public final void onClick(DialogInterface dialog, int which) {
                                                getActivity().getSupportFragmentManager().popBackStack();
                                            }
                                        }).show();
                }
                if (getActivity() != null) {
                    if (imageId != 0) {
                        // Adds the same "imageId" entry to every item map before the adapter is
                        // built.
                        for (Map<String, Object> d : items) {
                            d.put("imageId", imageId);
                        }
                    }

                    ListView lv = (ListView) rootView.findViewById(R.id.listView);
                    // 取得列表使用的 Adapter
                    ActionAdapter adapter = AppConfig.createTabView(getActivity(), "t8", items, null);
                    //設定字型大小等等
                    if (adapter instanceof CellListAdapter) {
                        ((CellListAdapter) adapter).textStyles = loadResult.getTextStyles();
                    }
                    lv.setAdapter(adapter);
                    lv.setOnTouchListener(scrollListener);
                    //設定 ListView 列中的每個項目點選要重新呼叫的方法
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // A tap does nothing when there are no item attributes. The position
                            // indexes both getItemAttributes and getItems, so the two lists are
                            // expected to match the rows one to one.
                            if (!loadResult.getItemAttributes().isEmpty()) {
                                AppConfig.logDebug("onItemClick");
                                Bundle bundle = new Bundle();
                                Map<String, String> map = loadResult.getItemAttributes().get(position);

                                // 將 Map 的 key/value 放入 Bundle
                                for (String key : map.keySet()) {
                                    // Every attribute becomes a string extra for the next
                                    // fragment.
                                    bundle.putString(key, map.get(key));
                                }
                                //把點到的標題名字認定
                                String titleTemp = loadResult.getItems().get(position).get("title").toString();
                                // A non-empty title overrides any "text" attribute copied above.
                                if (titleTemp != null && titleTemp.length() > 0) {
                                    bundle.putString("text", titleTemp);
                                }
                                //子類別
                                if (bundle.getString(AppConfig.targetTypeKey).equals(AppConfig.lpType)) {
                                    // An LP-type target is reopened as a syncable list with the
                                    // same action, filtered to the tapped node. For example,
                                    // targetId 42 gives tmpParams "&parameter=nodeID:42".
                                    bundle.putString(AppConfig.targetTypeKey, AppConfig.syncableLpType);
                                    bundle.putString("action", action);
                                    bundle.putString("tmpParams", "&parameter=nodeID:" + map.get("targetId").toString());
                                }
                                // 載入 Fragment
                                AppConfig.openTargetFragment(getActivity(), bundle);
                            }
                        }
                    });

                }
            }
        });
        // Runs asynchronously; the listener above does all of the UI work once the task completes.
        loadTask.execute();
    }

    /**
     * Left empty, so this screen adds no options menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    private void cancelLoadTask() {
        // The task is cancelled only while still pending or running. It is started once per view,
        // so a stop leaves it running and only destroy cancels it.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The load task is cancelled after the superclass teardown, and cancel(true) may also
        // interrupt a load that is running.
        super.onDestroy();

        // 關閉此fragment時，順帶將物件close
        cancelLoadTask();
    }
}
