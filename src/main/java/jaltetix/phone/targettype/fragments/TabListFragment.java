/*
 * Builds a form from a tab list fetched from the server. onCreate requests module:method, taken
 * from the arguments, through an AccountInfoTask. When it succeeds, the first target and the tab
 * list data are put into a bundle, handed to the inherited loadArguments, and the form is built.
 * The options menu holds a single confirm item, and the request is cancelled when the fragment is
 * destroyed.
 */
package jaltetix.phone.targettype.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.task.AccountInfoTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.xml.AccountXmlHandler;

public class TabListFragment extends FormFragment
{
    private AccountInfoTask tabListTask;
    private String module;
    private String method;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are required; without them getArguments returns null and onCreate throws.
        Bundle args = getArguments();
        this.module = args.getString(AppConfig.moduleKey);
        this.method = args.getString(AppConfig.methodKey);

        // The request name joins module and method with a colon, e.g. module "A" and method "b"
        // give "A:b".
        this.tabListTask = new AccountInfoTask(this.getActivity(), null, this.module + ":" + this.method);
        this.tabListTask.addListener(new TaskListener() {
            public final void onComplete()
            {
                // Nothing happens without a handler or on failure, so the form is never built in
                // that case.
                if (tabListTask.getHandler() != null && tabListTask.success) {
                    ArrayList<Map<String, Object>> tabList = ((AccountXmlHandler) tabListTask.getHandler()).tabList;
                    HashMap<String, Object> tabListAttributes = ((AccountXmlHandler) tabListTask.getHandler()).tabListAttributes;
                    List<Map<String, String>> targetList = ((AccountXmlHandler) tabListTask.getHandler()).targetList;
                    // Opens the first target with the loaded tab list
                    if (targetList != null && (targetList == null || targetList.size() != 0)) {
                        // The target must hold name, submitModule, submitMethod and submitType; a
                        // missing key makes toString throw.
                        Map<String, String> target = targetList.get(0);
                        Bundle bundle = new Bundle();
                        // A target named NewBookQueryItem gets the fixed title; any other target
                        // uses its own name as title.
                        bundle.putString("title", target.get("name").toString().equals("NewBookQueryItem") ? "新到圖書" : target.get("name").toString());
                        // The submit action uses the same module:method form as the request above.
                        bundle.putString("action", target.get("submitModule").toString() + ":" + target.get("submitMethod").toString());
                        bundle.putString("name", target.get("name").toString());
                        bundle.putString("submitType", target.get("submitType").toString());
                        bundle.putSerializable("tabList", tabList);
                        bundle.putSerializable("tabListAttributes", tabListAttributes);
                        loadArguments(bundle);
                        // The action bar title is the same fixed text whatever the target is.
                        AppConfig.resetActionBarTitle(getActivity(), "新到圖書");
                        // Called after loadArguments has received the new bundle.
                        buildForm();
                    }
                }
            }
        });
        this.tabListTask.execute(new Void[0]);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds one item with id Menu.FIRST, shown in the action bar with its text when there is
        // room.
        menu.add(Menu.NONE, Menu.FIRST, 0, "確定").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Cancels the load only while it is still pending or running. A finished task is left alone.
     * The load is started once, in onCreate, so only destroy cancels it; a stop leaves it running.
     */
    private void cancelLoadTask() {
        if (this.tabListTask != null) {
            if (tabListTask.getStatus() != AsyncTask.Status.FINISHED) {
                tabListTask.cancel(true);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoadTask();
    }
}
