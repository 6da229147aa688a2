/*
 * Lists saved accounts and lets the user delete them or open a screen to add one. On each
 * onCreateView it first runs a one-time migration, guarded by the "isFirstTimeEncode" flag, that
 * rewrites the old "nicknames" map so every account and nickname is FileCrypto-encrypted and
 * Base64-encoded. It then wires the add button, reloads the "accountItems" JSON object into the
 * shared accounts list, sorts it and binds it to the RecyclerView. The adapter tags each row's
 * delete icon with its position. deleteClickListener uses that tag after a confirmation dialog to
 * remove the item and rewrite the whole "accountItems" object from what remains.
 */
package jaltetix.phone.targettype.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jaltetix.phone.account.AccountItem;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.utils.FileCrypto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the saved accounts and lets the user add or delete them. All of the data lives in the
 * "jaltetix.phone.hylib.nicknames" preferences.
 */
public class AccountManagerFragment extends Fragment {

    private String firstParam;
    private String secondParam;
    /**
     * Read from the arguments under AppConfig.textKey; used as the action bar title and handed on
     * to AddAccountFragment.
     */
    String title;
    /**
     * Backs both the adapter and the delete listener, which index it by row position; created once
     * per fragment instance and refilled on each onCreateView.
     */
    private List<AccountItem> accounts;
    private RecyclerView accountList;
    private AccountAdapter adapter;
    private View rootView;

    /**
     * 1.refresh 2.delete
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        // Nothing changes unless the positive button is pressed; cancel only closes the dialog.
        public void onClick(final View v) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.common_warm_tip)
                    .setMessage(R.string.hylib_login_sure_delete)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    // The tag holds the row position set in onBindViewHolder,
                                    // which indexes the sorted accounts list.
                                    int position = (Integer) v.getTag();
                                    AccountItem item = accounts.get(position);
                                    // delete account
                                    accounts.remove(item);
                                    // Rebinding every row also rewrites each delete icon's tag, so
                                    // positions stay in step with the shortened list.
                                    adapter.notifyDataSetChanged();
                                    // save remaining accounts in sharedPreferences
                                    SharedPreferences preference = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
                                    if (preference != null) {
                                        // The whole remaining list is written back, replacing the
                                        // stored "accountItems" object. Entries are keyed by
                                        // account, so two items with the same account collapse
                                        // into the later one, and an empty list is saved as an
                                        // empty JSON object.
                                        Map<String, Object> accountItemMap = new HashMap<>();
                                        int count = accounts.size();
                                        for (int i = 0; i < count; i++) {
                                            AccountItem accountItem = accounts.get(i);
                                            accountItemMap.put(accountItem.getAccount(), accountItem.toJson());
                                        }
                                        String accountItemsJsonString = new JSONObject(accountItemMap)
                                                .toString();
                                        SharedPreferences.Editor editor = preference.edit();
                                        editor.putString("accountItems", accountItemsJsonString);
                                        // save final result
                                        editor.commit();
                                    }
                                }

                            })
                    .setNegativeButton(
                            R.string.common_cancel, null).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them title stays null.
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
            title = getArguments().getString(AppConfig.textKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AppConfig.resetActionBarTitle(getActivity(), title);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_target_type_hy_lib_multi_account_manager, container, false);
      	/*-------------to normalized old Nicknames map to new one------------*/

        SharedPreferences preference = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
        // The flag defaults to true, so the migration runs on the first open even when no
        // "nicknames" exist yet; in that case an empty object is written and the flag cleared.
        boolean isFirstTime = preference.getBoolean("isFirstTimeEncode", true);
        if (isFirstTime) {
            try {

                String nickNamesString = preference.getString("nicknames", new JSONObject().toString());
                JSONObject nickNamesJSON = new JSONObject(nickNamesString);
                Iterator<String> keys = nickNamesJSON.keys();
                Map<String, String> normalizedNicknames = new HashMap<>();
                while (keys.hasNext()) {
                    String account = keys.next();
                    String nickname = (String) nickNamesJSON.get(account);
                    // Account and nickname are each encrypted with FileCrypto and Base64-encoded
                    // without line breaks, so the stored map holds only encoded text on both
                    // sides.
                    String key = new String(Base64.encode(FileCrypto.encrypt(account.getBytes()), Base64.NO_WRAP));
                    String value = new String(Base64.encode(FileCrypto.encrypt(nickname.getBytes()), Base64.NO_WRAP));
                    normalizedNicknames.put(key, value);
                }
                String normalizedNicknamesString = new JSONObject(normalizedNicknames).toString();
                // 取得 Editor
                SharedPreferences.Editor editor = preference.edit();//對nicknames做修改
                editor.putString("nicknames", normalizedNicknamesString);
                // 提交結果
                editor.commit();
                // The flag is cleared only after the rewritten map is committed; a JSONException
                // earlier skips both writes, so the migration is tried again on the next open.
                editor.putBoolean("isFirstTimeEncode", false);
                editor.commit();
            } catch (JSONException e) {
            }

        }

        // 新增帳號
        Button btnAddNickname = (Button) rootView.findViewById(R.id.btn_add_account);
        // Replaces the tab content with AddAccountFragment and records the step on the back stack,
        // so Back returns here and onCreateView runs again, reloading the list.
        btnAddNickname.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                AddAccountFragment addAccFragment;

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                addAccFragment = AddAccountFragment
                        .newInstance(title);
                transaction.replace(R.id.realtabcontent, addAccFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

	  	/* --------nicknames list to recycler view------- */

        // setup recycler view
        accountList = (RecyclerView) this.rootView.findViewById(R.id.rcl_accounts);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        accountList.setLayoutManager(layoutManager);
        adapter = new AccountAdapter();
        accountList.setAdapter(adapter);
        // The list survives view re-creation on the same instance; clearing it before loading
        // avoids doubled rows.
        if (accounts == null) {
            accounts = new ArrayList<>();
        } else {
            // nickname may change, reload it every time
            accounts.clear();
        }
        // init account item, this list do not change in reoperating time.
        loadAccounts();
        // Order follows AccountItem's natural ordering, and the row positions used as delete tags
        // refer to this sorted order.
        Collections.sort(accounts);
        adapter.notifyDataSetChanged();
        return rootView;
    }

    /**
     * Fills accounts from the "accountItems" JSON object; a missing entry reads as an empty object
     * and adds nothing. Keys are ignored, and each value is cast to a JSONObject that becomes one
     * AccountItem. A JSONException stops the loop but keeps the items already added.
     */
    private void loadAccounts() {
        SharedPreferences preference = this.getActivity().getSharedPreferences(
                "jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
        if (preference != null) {
            try {
                String accountJSONObjectString = preference.getString("accountItems",
                        new JSONObject().toString());

                // 將string轉成JSON格式
                JSONObject accountsJSONObject = new JSONObject(accountJSONObjectString);

                Iterator iterator = accountsJSONObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    JSONObject account = (JSONObject) accountsJSONObject.get(key);
                    AccountItem accountItem = new AccountItem(account);
                    accounts.add(accountItem);
                }

            } catch (JSONException e) {
            }
        }

    }

    /**
     * Binds one row per entry of accounts, each with a masked account and a delete icon that all
     * rows share through deleteClickListener.
     */
    private final class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {
        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 利用ViewHolder需要一個View，先利用LayoutInflater創造出View物件
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.account_item_layout,
                            parent, false);
            // 用剛剛創造出來的View物件來傳入自訂的ViewHolder
            return new AccountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            AccountItem account = accounts.get(position);
            holder.nicknameView.setText(account.nickname);
            // 帳號第 4~9 個字元以 * 遮蔽
            String acc = account.account;
            // Characters at indexes 3 through 8 become "*": "A123456789" shows as "A12******9" and
            // "ABCDEF" as "ABC***", while a value of three or fewer characters is shown unchanged.
            StringBuffer sb = new StringBuffer();
            int end = acc.length();
            for (int i = 0; i < end; i++) {
                if (i > 2 && i < 9) {
                    sb.append("*");
                } else {
                    sb.append(acc.charAt(i));
                }
            }
            holder.accountView.setText(sb.toString());

            // The position is stored on the icon so the shared listener can find the row it
            // belongs to.
            holder.deleteView
                    .setTag(position);

            holder.deleteView.setOnClickListener(deleteClickListener);
        }

        /**
         * Returns 0 while accounts is still null, since the adapter is attached in onCreateView
         * before the list is created.
         */
        @Override
        public int getItemCount() {
            // getItemCount會回傳要顯示的個數
            return accounts != null ? accounts.size() : 0;
        }

        // 1. 內部類，RecyclerView一定要使用ViewHolder，這裡當作是一個包裝View的容器
        public final class AccountViewHolder extends RecyclerView.ViewHolder {
            // 透過ViewHolder傳遞每個RecyclerView item 對應的顯示物件。
            public TextView nicknameView;
            public TextView accountView;
            public ImageView deleteView;

            /**
             * Looks up the three row views once, so binding does not search the layout again.
             */
            public AccountViewHolder(View itemView) {
                super(itemView);
                // 尋找項目中的對應元件
                nicknameView = (TextView) itemView
                        .findViewById(R.id.nicknameTV);
                accountView = (TextView) itemView
                        .findViewById(R.id.accountTV);
                deleteView = (ImageView) itemView
                        .findViewById(R.id.deleteIV);
            }
        }
    }
}
