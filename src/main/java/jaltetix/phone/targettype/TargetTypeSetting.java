/*
 * Settings screen that lists the groups in Settings2.groups, followed by extra entries from the
 * setting_additional_node_id resource. Tapping a group opens a dialog: expanded groups get
 * checkboxes, other groups a single choice. OK writes the choice to the group, saves it through
 * Settings2.saveGroup, reacts to language or notification changes and refreshes the list; Cancel
 * undoes a single choice. Tapping an extra entry splits its "type:id" string and, for cp targets,
 * shows a TargetTypeFragment in the fragment container on the back stack.
 */
package jaltetix.phone.targettype;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.account.AccountGroup;
import jaltetix.phone.adapter.SettingsAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gcm.ServerUtilities;
import jaltetix.phone.utils.Settings2;

import java.util.List;

public class TargetTypeSetting extends AppCompatActivity {

	Context context;
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    private static FragmentActivity activity;
    private ListView listView;
    String[] additionalNodeIds;
    private String[] additionalNodeTexts;
    public List<AccountGroup> items = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        // The system may start this screen before (or without) IndexCheck.
        AppConfig.initialize(this);
        setContentView(R.layout.targettype_setting);

        android.support.v7.app.ActionBar actionBar = this.getDelegate().getSupportActionBar();
        actionBar.show();
        actionBar.setTitle("\u8a2d\u5b9a");

        // Each id's index maps to a list position counted after the groups.
        additionalNodeIds = context.getResources().getStringArray(R.array.setting_additional_node_id);
        additionalNodeTexts = context.getResources().getStringArray(R.array.setting_additional_node_text);
        listView = (ListView)findViewById(R.id.listView);
        final SettingsAdapter adapter = new SettingsAdapter(context);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //若index位於設定項目的範圍,則跳出設定對話框,否則開啟額外的設定頁面
                if (position < Settings2.groups.size()) {
                    final int groupPosition = position;
                    final AccountGroup selectedGroup = Settings2.groups.get(groupPosition);
                    AlertDialog.Builder builder = new AlertDialog.Builder(TargetTypeSetting.this);
                    builder.setTitle(selectedGroup.getLocalizedName());

                    final int size = selectedGroup.items.size();
                    String[] items = new String[size];
                    final boolean[] checks = new boolean[size];
                    // checks is the array handed to the dialog and checks2 collects the taps, so
                    // the group's items change only when OK is pressed.
                    final boolean[] checks2 = new boolean[size];
                    // Kept so Cancel can undo a single-choice change, which is written to the
                    // group at once.
                    final int originalSelection = selectedGroup.sortOrder;
                    for (int i = 0; i < size; i++) {
                        items[i] = selectedGroup.items.get(i).getLocalizedName();
                        checks[i] = selectedGroup.items.get(i).enabled;
                        checks2[i] = selectedGroup.items.get(i).enabled;
                    }

                    // 點選要用單選還是多選鈕
                    if (selectedGroup.expanded) {
                        builder.setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checks2[which] = isChecked;
                            }

                        });
                    } else {
                        // Each tap writes sortOrder straight into the group; OK keeps it and
                        // Cancel restores originalSelection.
                        builder.setSingleChoiceItems(items, selectedGroup.sortOrder, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedGroup.sortOrder = which;
                            }
                        });
                    }

                    builder.setPositiveButton(AppConfig.translate("OK"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AccountGroup group = Settings2.groups.get(groupPosition);
                            if (group.expanded) {
                                for (int i = 0; i < size; i++) {
                                    group.items.get(i).enabled = checks2[i];
                                }
                            }
                            // groupId follows the item at sortOrder for expanded groups too, where
                            // this dialog leaves sortOrder unchanged.
                            group.groupId = group.items.get(group.sortOrder).key;
                            // Saved before the language is read back or the favorite nodes are
                            // sent.
                            Settings2.saveGroup(groupPosition);
                            if (group.key.equals("supports_languages")) {
                                AppConfig.currentLanguage = Settings2.getCurrentLanguage();
                            } else if (group.key.equals("notification_nodes")) {
                                //接收推播的類別改變後，可以將favorite nodes改變給server知道
                                ServerUtilities.sendFavoriteNodes(context);
                            }
                            // Redraws the rows so they reflect the new selection.
                            adapter.notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton(AppConfig.translate("Cancel"), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AccountGroup group = Settings2.groups.get(groupPosition);
                            // Multiple-choice taps live only in checks2, so only a single-choice
                            // group needs undoing.
                            if (!group.expanded) {
                                group.sortOrder = originalSelection;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });

					/* 顯示對話框 */
                    builder.show();

                } else if (position < Settings2.groups.size() + additionalNodeIds.length) {
                    // Example: with 3 groups and 2 extra ids, positions 3 and 4 use
                    // additionalNodeIds[0] and [1], and any larger position does nothing.
                    String nodeId = additionalNodeIds[position-Settings2.groups.size()];
                    Bundle addintionalSettingFragArgs = new Bundle();
                    String targetType[] = nodeId.split(":");
                    //若targetType的長度小於二,則代表未達最基本的要求,targetType和contentId
                    if(targetType.length >= 2){
                        addintionalSettingFragArgs.putString("targetType", targetType[0]);
                        addintionalSettingFragArgs.putString("targetId", targetType[1]);
                        if(targetType[0].equalsIgnoreCase("cp")){
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            TargetTypeFragment addintionalSettingFrag = new TargetTypeFragment();
                            addintionalSettingFrag.setArguments(addintionalSettingFragArgs);
                            ft.replace(R.id.fragment_container, addintionalSettingFrag);
                            // On the back stack, so Back returns to the settings list.
                            ft.addToBackStack(null);
                            ft.commit();
                        }
                    }
                }
            }
        });
    }
}
