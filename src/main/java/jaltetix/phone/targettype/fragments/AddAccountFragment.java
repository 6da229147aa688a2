/*
 * Lets the user enter an account and a nickname and stores them. The save button trims both
 * fields, rejects an empty account with a toast, writes the entry through saveAccount, tells
 * accountPickedListener and then closes; cancel only closes. close hides the soft keyboard and
 * pops the back stack, returning to the page that opened this one.
 */
package jaltetix.phone.targettype.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jaltetix.phone.account.AccountItem;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增帳號頁: saves an account with its nickname into the "accountItems" map of the
 * "jaltetix.phone.hylib.nicknames" preferences, which the login page and the account manager
 * read. The map key is the encrypted account, so saving an account again replaces its entry.
 * After saving, accountPickedListener (set by the login page) receives the account and the page
 * goes back.
 */
public class AddAccountFragment extends Fragment {

    /**
     * Public so the opener can set it after newInstance; when it is null, nobody is told about the
     * saved account.
     */
    public LoginFragment.OnAccountPickedListener accountPickedListener;
    private String title;

    /**
     * returnPage is stored under textKey and later used as the action-bar title.
     */
    public static AddAccountFragment newInstance(String returnPage) {
        AddAccountFragment fragment = new AddAccountFragment();
        Bundle args = new Bundle();
        args.putString(AppConfig.textKey, returnPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them, title stays null.
        if (getArguments() != null) {
            title = getArguments().getString(AppConfig.textKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfig.resetActionBarTitle(getActivity(), title);
        View rootView = inflater.inflate(R.layout.fragment_add_account, container, false);
        final EditText accountEdit = (EditText) rootView.findViewById(R.id.edit_account);
        final EditText nicknameEdit = (EditText) rootView.findViewById(R.id.edit_nickname);

        ((Button) rootView.findViewById(R.id.btn_save_account)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String account = accountEdit.getText().toString().trim();
                String nickname = nicknameEdit.getText().toString().trim();
                // Input made only of spaces counts as empty because it was trimmed. The nickname
                // may be empty and is saved as it is.
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(getActivity(), "請輸入帳號", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saving comes before the listener call, so the stored map already holds the entry
                // when the listener runs.
                saveAccount(account, nickname);
                if (accountPickedListener != null) {
                    accountPickedListener.onAccountPicked(account);
                }
                close(view);
            }
        });
        ((Button) rootView.findViewById(R.id.btn_cancel_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(view);
            }
        });
        return rootView;
    }

    private void close(View view) {
        // The keyboard is hidden first, using the clicked view's window token, so that it does not
        // stay open over the previous page.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void saveAccount(String account, String nickname) {
        SharedPreferences prefs = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
        JSONObject accountItems;
        try {
            // A missing preference starts from an empty JSON object. Stored text that cannot be
            // parsed is replaced by an empty map, which drops the old entries.
            accountItems = new JSONObject(prefs.getString("accountItems", new JSONObject().toString()));
        } catch (JSONException e) {
            accountItems = new JSONObject();
        }
        AccountItem item = new AccountItem();
        item.account = account;
        item.nickname = nickname;
        // addTime records the save time in milliseconds since the epoch.
        item.addTime = new Date().getTime();
        try {
            // put replaces any entry already under the same key, which is how saving an account
            // again overwrites it.
            accountItems.put(item.getAccount(), item.toJson());
        } catch (JSONException e) {
        }
        // commit writes synchronously, so the map is stored before the page closes.
        prefs.edit().putString("accountItems", accountItems.toString()).commit();
    }
}
