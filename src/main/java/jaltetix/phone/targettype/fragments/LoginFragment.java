/*
 * Runs the login screen: it refills saved credentials from an encrypted file, shows the account
 * masked, lets the user pick a stored account from a list, and submits the entered account and
 * password through a LoginTask. The account field often shows only the masked form, so the raw
 * account is kept separately in accountInput and read from there at submit time. After a
 * successful login, the completion listener notifies loginSuccessListener, subscribes push
 * channels, then checks whether this account has agreed to the use statement before showing the
 * welcome dialog and leaving the screen. Account and consent lists are loaded from
 * SharedPreferences JSON each time the view is built, after a one-time conversion of the stored
 * nicknames map. An account chosen in AddAccountFragment is parked in pendingAccount and applied
 * in onResume.
 */
package jaltetix.phone.targettype.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import jaltetix.phone.account.AccountItem;
import jaltetix.phone.task.LoginTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.gcm.ServerUtilities;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.utils.CryptoUtil;
import jaltetix.phone.utils.FileCrypto;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginFragment extends Fragment {
    public static boolean loginPending = false;
    // 傳給新增帳號頁的參數
    String returnPage;

    /**
     * Called from the LoginTask completion listener only when loginSuccess is true, before push
     * subscription and the consent check; left null, nothing is notified.
     */
    public OnLoginSuccessListener loginSuccessListener;

    /**
     * accountListVisible mirrors whether pickAccountSection is shown; the select-account button
     * and a row click both flip it, so the next toggle knows which way to go.
     */
    boolean accountListVisible = false,
            backToHome, // 參數用 flag
            multiAccountEnabled, // 是否使用多帳號功能的 flag
            applySectionEnabled; // 是否顯示申請帳號的 flag
    /**
     * Raw, unmasked account text; the account field may hold the masked form, so login reads this
     * value unless the field currently has focus or option 2 is active.
     */
    String accountInput;
    /**
     * Kept so the same bundle can be handed on unchanged to ApplyFragment.
     */
    Bundle arguments;
    // 舊的解碼單筆帳號先保留
    String savedAccount,
            pendingAccount,
            previousPage;
    // 已儲存的帳號與使用聲明同意紀錄
    List<AccountItem> accountItems, useStatementItems;
    // 讀取array 來產生account 的 recycler view
    private RecyclerView accountRecycler;
    /**
     * Its rows index into accountItems directly, so that list must be filled and sorted before
     * notifyDataSetChanged.
     */
    private AccountAdapter accountAdapter;
    // 用來保存舊的解碼後密碼
    private String savedPassword;
    private View rootView;
    // "取消", "登入" 兩個按鈕
    private Button cancelButton,
            loginButton,
            // 選取記錄帳號用按鈕
            selectAccountButton,
            // 新增帳號的按鈕
            addAccountButton,
            // 忘記密碼用按鈕
            forgetPwdButton;
    /**
     * Only one of these is meant to be in use at a time: the account picker list or the login
     * inputs.
     */
    LinearLayout pickAccountSection, loginSection;
    private LinearLayout accountSection, applySection;
    // 帳號的輸入欄位
    EditText accountEdit;
    // 密碼輸入欄位
    EditText passwordEdit;

    // 登入的背景工作
    LoginTask loginTask;

    // 登入成功後, 是否要記住帳號密碼的選框
    Switch saveAccountSwitch;


    /**
     * Arguments are optional; without them backToHome stays false and returnPage and previousPage
     * stay null, which the cancel button treats as "pop or go home".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // 取得傳入的參數
            arguments = getArguments();
            // 取得回首頁的參數
            backToHome = arguments.getBoolean("backHome", false);
            // 取得要傳給新增帳號頁的參數
            returnPage = getArguments().getString(AppConfig.textKey);
            // 取得前一頁參數
            previousPage = getArguments().getString("PREVIOUS_PAGE");
        }

        // These resource flags are only read here; onCreateView uses them to show the
        // multi-account and apply sections.
        multiAccountEnabled = getActivity().getResources().getBoolean(R.bool.enableMultiAccountModule);
        applySectionEnabled = getActivity().getResources().getBoolean(R.bool.enableApplySection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in a fixed order: inflate, restore encrypted credentials, set masking
        // behaviour, wire buttons, convert nicknames, then load and sort the account and consent
        // lists that the adapter reads.
        rootView = inflater.inflate(R.layout.fragment_target_type_hy_lib_login, container, false);
        AppConfig.resetActionBarTitle(getActivity(), "使用者登入");
        AppConfig.clearNavigationIcon(getActivity());
        MainTabActivity.setTabBarVisible(true);
        // 其他物件的初始化
        loginSection = (LinearLayout) rootView.findViewById(R.id.linear_login_section);
        accountSection = (LinearLayout) rootView.findViewById(R.id.linear_account_event_section);
        pickAccountSection = (LinearLayout) rootView.findViewById(R.id.linear_pick_account_section);
        accountEdit = (EditText) rootView.findViewById(R.id.edit_account);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_pwd);
        saveAccountSwitch = (Switch) rootView.findViewById(R.id.switch_save_account);
        accountRecycler = (RecyclerView) rootView.findViewById(R.id.rcl_accounts);
        forgetPwdButton = (Button) rootView.findViewById(R.id.text_forget_pwd);
        // The forget-password button is made visible only when enableForgetPwd is true; when
        // tapped, it opens the configured URL with an ACTION_VIEW intent.
        if (getActivity().getResources().getBoolean(R.bool.enableForgetPwd)) {
            forgetPwdButton.setVisibility(View.VISIBLE);
        }

        forgetPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String forgetPwdWebsite = getActivity().getString(R.string.website_forget_pw);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgetPwdWebsite));
                startActivity(intent);
            }
        });

        // 加解密後儲存檔案路徑
        savedAccount = "";
        savedPassword = "";
        // getFilesDir is the app's private directory; mkdirs is only a guard so the tmp.data path
        // below can be built.
        final File tmpPath = getActivity().getFilesDir();
        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }

        // 加解密的儲存檔案路徑
        String encryTargetFilePath = tmpPath.getAbsolutePath() + "/tmp.data";
        // 解碼
        File file = new File(encryTargetFilePath);
        // The file holds encrypted text of the form account,password; split with limit 2 keeps any
        // later commas in the password, e.g. A123,p,w gives account A123 and password p,w. With no
        // comma, datas[1] throws and the catch swallows it, so savedAccount keeps the whole text,
        // savedPassword stays empty, and no field is filled or focused.
        if (file.exists()) {
            byte[] encryptedFileData = FileCrypto.readFileBytes(file);
            // 將解密後的帳號密碼填入
            try {
                String decryedData = new String(FileCrypto.decrypt(encryptedFileData));
                String[] datas = decryedData.split(",", 2);
                savedAccount = datas[0];
                savedPassword = datas[1];
                // 帳號輸入欄顯示遮罩後的帳號
                accountInput = savedAccount;
                // The field shows the masked account while accountInput keeps the real one for
                // login.
                String hiddenAccount = maskAccount(savedAccount);
                accountEdit.setText(hiddenAccount);
                // 密碼也要填進去
                passwordEdit.setText(savedPassword);
                // The switch starts checked because credentials were already saved, and focus goes
                // to the password field since the account is filled in.
                saveAccountSwitch.setChecked(true);
                // focus 放至密碼欄
                focusInput(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 沒有儲存的帳號, 將focus 留在帳號欄位
            focusInput(0);
        }

        // Option 2 hides both fields as password input, so no focus masking is needed; maskAccount
        // also only masks under option 1.
        if (getActivity().getResources().getInteger(R.integer.inputHiddenCodeOption) == 2) {
            // 帳號與密碼都用密碼型式輸入
            accountEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus clears the field, because the masked text cannot be edited
                    // back into a real account and must be retyped. Losing focus saves the raw
                    // text into accountInput before replacing it with the masked form, so the real
                    // value is not lost.
                    if (hasFocus) {
                        // 有 focus, 要變成清空
                        accountEdit.setText("");
                    } else {
                        // 沒 focus, 要遮掉帳號中間
                        accountInput = accountEdit.getText().toString();
                        String hiddenAccount = maskAccount(accountInput);
                        accountEdit.setText(hiddenAccount);
                    }
                }
            });
        }

        selectAccountButton = (Button) rootView.findViewById(R.id.btn_select_account);
        // Toggles the saved-account list only when accounts exist. Hiding the list also makes the
        // login inputs visible again, and the keyboard is dismissed in both directions. With an
        // empty list, a toast asks the user to add an account first.
        selectAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 檢查是否有已存的帳號
                if (accountItems.size() > 0) {
                    // 檢查有沒有顯示
                    if (!accountListVisible) {
                        // 選擇帳號的欄位可見
                        pickAccountSection.setVisibility(View.VISIBLE);
                        // 旗標也要翻一下
                        accountListVisible = true;
                    } else {
                        // 選擇帳號的動作不可見
                        pickAccountSection.setVisibility(View.GONE);
                        // 登入輸入可見, 旗標也要翻一下
                        loginSection.setVisibility(View.VISIBLE);
                        accountListVisible = false;
                    }

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                } else {
                    Toast.makeText(getContext(), "請先新增帳號", Toast.LENGTH_SHORT).show();
                }
            }
        });

        addAccountButton = (Button) rootView.findViewById(R.id.btn_add_account);
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                // 開啟新增帳號頁
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                AddAccountFragment fragment = AddAccountFragment.newInstance(returnPage);
                // The chosen account is not written to the field here, because this fragment's
                // view is rebuilt when it returns from the back stack; onResume applies it after
                // that rebuild.
                fragment.accountPickedListener = new OnAccountPickedListener() {
                    @Override
                    public void onAccountPicked(String account) {
                        pendingAccount = account;
                    }
                };
                // Replacing the tab content and adding to the back stack lets Back return to this
                // login page.
                fragmentTransaction.replace(R.id.realtabcontent, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // 取消登入
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel_login);
        // Cancel goes home when backToHome was passed. Coming from the QR code option page, it
        // pops back only if a session with login info and account exists and the back stack is not
        // empty, otherwise it goes home. In every other case it pops when possible, else goes
        // home.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

                if (backToHome) {
                    MainTabActivity.selectHomeTab();
                } else {
                    if (!TextUtils.isEmpty(previousPage) && previousPage.equals("TargetTypeHyLibQrcodeOption")) {
                        // 已登入時回上一頁
                        UserSession userSession = UserSession.getInstance();
                        if (userSession != null && userSession.getLoginInfo() != null && userSession.account != null) {
                            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                getActivity().getSupportFragmentManager().popBackStack();
                                return;
                            }
                        }

                        MainTabActivity.selectHomeTab();
                        return;
                    }

                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        MainTabActivity.selectHomeTab();
                    }
                }
            }
        });

        loginButton = (Button) rootView.findViewById(R.id.btn_login);
        // Each field is checked against hylib_login_input_limit_size; only the first field over
        // the limit is flagged, because the second check is an else-if.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // limit input size
                boolean inputPass = true;
                int inputLimitSize = getActivity().getResources().getInteger(R.integer.hylib_login_input_limit_size);

                if (accountEdit.getText().toString().length() > inputLimitSize) {
                    inputPass = false;
                    showLimitError(accountEdit);
                } else if (passwordEdit.getText().toString().length() > inputLimitSize) {
                    inputPass = false;
                    showLimitError(passwordEdit);
                }

                if (inputPass) {
                    // accountInput is refreshed from the field only when the field holds raw text:
                    // always under option 2, otherwise only while it has focus. Otherwise the
                    // value saved by the focus listener, setAccountText or the restored file is
                    // used. The account is then trimmed and uppercased, so " a12345 " becomes
                    // "A12345", and the password is only trimmed.
                    if (getActivity().getResources().getInteger(R.integer.inputHiddenCodeOption) == 2) {
                        // 帳號沒有遮罩, 直接取值
                        accountInput = accountEdit.getText().toString();
                    } else if (accountEdit.hasFocus()) {
                        // 帳號欄有 focus 時才是未遮罩的帳號
                        accountInput = accountEdit.getText().toString();
                    }

                    // account should all uppercase
                    final String account = accountInput.trim().toUpperCase();
                    String password = passwordEdit.getText().toString().trim();
                    // check id and password
                    login(account, password);
                }
            }
        });

        applySection = (LinearLayout) rootView.findViewById(R.id.linear_apply_section);
        // The apply page gets the same arguments this fragment received and is pushed on the back
        // stack.
        applySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 開啟申請帳號的 頁面
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Fragment fragment = new ApplyFragment();
                fragment.setArguments(arguments);
                fragmentTransaction.replace(R.id.realtabcontent, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // 依功能區塊開關顯示
        if (multiAccountEnabled) {
            accountSection.setVisibility(View.VISIBLE);
        }
        if (applySectionEnabled) {
            applySection.setVisibility(View.VISIBLE);
        }

        // 將舊的 nicknames map 改為加密儲存
        migrateNicknames();

        // Rows are laid out vertically. A row click copies that item's account into the field
        // through setAccountText, closes the list, restores the login section, and moves focus to
        // the password.
        accountRecycler = (RecyclerView) rootView.findViewById(R.id.rcl_accounts);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        accountRecycler.setLayoutManager(manager);
        accountAdapter = new AccountAdapter();
        accountRecycler.setAdapter(accountAdapter);
        accountAdapter.accountClickListener = new OnAccountClickListener() {
            @Override
            public void onAccountClick(int position) {
                String account = accountItems.get(position).account;
                setAccountText(account);
                // 選擇帳號的動作不可見
                pickAccountSection.setVisibility(View.GONE);
                // 旗標也要翻一下
                loginSection.setVisibility(View.VISIBLE);
                accountListVisible = false;
                // 密碼欄位focus
                focusInput(1);
            }
        };

        // load account list
        if (accountItems == null) {
            // The lists outlive the view, so they are cleared before reloading; otherwise
            // rebuilding the view on a back-stack return would duplicate every entry.
            accountItems = new ArrayList<AccountItem>();
        }
        accountItems.clear();
        loadAccountItems();
        // Collections.sort relies on AccountItem's own ordering; adapter positions, and so row
        // clicks, refer to this sorted order.
        Collections.sort(accountItems);

        if (useStatementItems == null) {
            useStatementItems = new ArrayList<AccountItem>();
        }
        useStatementItems.clear();
        loadUseStatements();
        // The consent list is sorted the same way, though checkUseStatement only scans it.
        Collections.sort(useStatementItems);

        accountAdapter.notifyDataSetChanged();
        return rootView;
    }

    /**
     * 對輸入欄位提示字數超標
     *
     * @param input 輸入欄位
     */
    private void showLimitError(EditText input) {
        // The error text is attached to the field itself, so it appears on the offending input
        // rather than as a toast.
        input.setError(getString(R.string.hylib_login_input_limit));
    }

    /**
     * 將帳號中間遮起來
     *
     * @param fullAccount 完整帳號
     * @return 遮罩後的帳號
     */
    private String maskAccount(String fullAccount) {
        // Under option 1, characters at indices 3 through endIndex-1 are replaced, with endIndex
        // capped at 9. For ABCDEFGHIJKL this gives ABC******JKL. For ABCDEF, endIndex becomes 6
        // and the result is ABC***. An account shorter than 4 characters, an empty account, or any
        // other option value is returned unchanged.
        int startIndex = 3,
                endIndex = 9;
        String hiddenAccount = fullAccount;
        switch (getActivity().getResources().getInteger(R.integer.inputHiddenCodeOption)) {
            case 1:
                // 將第4到第9個字元遮起來, 同時需要帳號長度判斷
                if (!TextUtils.isEmpty(fullAccount) && fullAccount.length() >= 4) {
                    if (fullAccount.length() <= 9) {
                        endIndex = fullAccount.length();
                    }
                    StringBuilder sb = new StringBuilder(fullAccount);
                    for (int i = startIndex + 1; i <= endIndex; i++) {
                        sb.setCharAt(i - 1, '*');
                    }
                    hiddenAccount = sb.toString();
                }
                break;
            default:
                break;
        }
        return hiddenAccount;
    }

    /**
     * focus 到 指定的輸入欄位
     *
     * @param index 0: 帳號欄, 1: 密碼欄
     */
    private void focusInput(int index) {
        // Index 0 focuses the account field and 1 the password field; any other value does
        // nothing.
        if (index == 0) {
            // 帳號欄
            if (accountEdit != null) {
                // The soft-input mode is set first, then requestFocus, and the keyboard request is
                // posted to the view's queue so it runs after focus has been taken.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                accountEdit.requestFocus();
                accountEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted task may run after the fragment has detached, so it checks
                        // getActivity before using it.
                        if (getActivity() != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(accountEdit, 0);
                        }
                    }
                });
            }
        } else if (index == 1) {
            // 密碼欄
            if (passwordEdit != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                passwordEdit.requestFocus();
                passwordEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(passwordEdit, 0);
                        }
                    }
                });
            }
        }
    }

    final void setAccountText(String fullAccount) {
        // The raw account is always saved; the text is masked only while the field is unfocused,
        // because a focused field is read as raw text at login.
        accountInput = fullAccount;
        String hiddenAccount = fullAccount;
        // account hidden only when account edit has no focus
        if (!accountEdit.hasFocus()) {
            hiddenAccount = maskAccount(fullAccount);
        }

        accountEdit.setText(hiddenAccount);
    }

    /**
     * 有登入訊息時顯示歡迎對話窗
     */
    final void showWelcomeDialog() {
        // The dialog appears only when the session has a non-empty loginMessage; it shows "Hello ~
        // " plus the user name, a line break, then the message. The confirm button only dismisses
        // it.
        if (UserSession.getInstance().loginMessage != null && UserSession.getInstance().loginMessage.length() > 0) {
            String message = "Hello ~ " + UserSession.getInstance().userName + "\n" + UserSession.getInstance().loginMessage;
            new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .show();

            // 這邊要更新目前使用者數量顯示
            if (UserSession.getInstance().userCount > 0) {
                // The tab badge is updated only inside the message branch and only for a positive
                // userCount.
                MainTabActivity.updateTabBadge(UserSession.getInstance().userCount, true);
            }
        }
    }

    /**
     * 初次執行時將 nicknames map 的鍵與值加密後重新儲存
     */
    private void migrateNicknames() {
        // Runs until isFirstTimeEncode is false. Each key and value of the stored nicknames JSON
        // is encrypted, Base64-encoded without line breaks, and the map is written back under the
        // same key. The map is committed before the flag is cleared. A JSONException skips both
        // writes, so the flag stays true and conversion is tried again next time.
        SharedPreferences prefs = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
        boolean firstTime = prefs.getBoolean("isFirstTimeEncode", true);
        if (firstTime) {
            try {
                String jsonString = prefs.getString("nicknames", new JSONObject().toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                @SuppressWarnings("unchecked")
                Iterator<String> keysItr = jsonObject.keys();
                Map<String, String> nicknameMap = new HashMap<String, String>();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = (String) jsonObject.get(key);
                    // 鍵與值加密後存進nicknameMap
                    String newKey = new String(Base64.encode(FileCrypto.encrypt(key.getBytes()), Base64.NO_WRAP));
                    String newValue = new String(Base64.encode(FileCrypto.encrypt(value.getBytes()), Base64.NO_WRAP));
                    nicknameMap.put(newKey, newValue);
                }
                //  將新的map 存入舊的map
                JSONObject newJsonObject = new JSONObject(nicknameMap);
                String newJsonString = newJsonObject.toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("nicknames", newJsonString);
                editor.commit();
                //  將firsttime key値改為false
                editor.putBoolean("isFirstTimeEncode", false);
                editor.commit();
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 從 SharedPreferences 中載入 AccountItems
     */
    private void loadAccountItems() {
        // Reads the accountItems JSON object from the nicknames preference file; each value must
        // be a JSON object, which becomes one AccountItem appended to accountItems. A
        // JSONException stops the loop and keeps the items already added.
        SharedPreferences prefs = getActivity().getSharedPreferences("jaltetix.phone.hylib.nicknames", Context.MODE_PRIVATE);
        if (prefs != null) {
            try {
                String jsonString = prefs.getString("accountItems", new JSONObject().toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    JSONObject itemJson = (JSONObject) jsonObject.get((String) iterator.next());
                    AccountItem accountItem = new AccountItem(itemJson);
                    accountItems.add(accountItem);
                }
            } catch (JSONException e) {
            }
        }
    }

    private void loadUseStatements() {
        // Same format as the account list, but from the use_statements preference file; the result
        // fills useStatementItems.
        SharedPreferences prefs = getActivity().getSharedPreferences("jaltetix.phone.hylib.use_statements", Context.MODE_PRIVATE);
        if (prefs != null) {
            try {
                String jsonString = prefs.getString("accountItems", new JSONObject().toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    JSONObject itemJson = (JSONObject) jsonObject.get((String) iterator.next());
                    AccountItem accountItem = new AccountItem(itemJson);
                    useStatementItems.add(accountItem);
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * 核對並登入
     *
     * @param account  帳號
     * @param password 密碼
     */
    private void login(final String account, String password) {
        // An empty account or password shows a toast and starts no task.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            Toast.makeText(getContext(), "帳號或密碼未填", Toast.LENGTH_SHORT).show();
            return;
        }
        // 登入
        String url = AppConfig.dataSource + "ReaderInfoModel:ReaderLogin";
        boolean showMessage = false;
        // The endpoint is built from AppConfig.dataSource. The switch state is passed so the task
        // itself decides whether to keep the credentials, and showMessage is false.
        loginTask = new LoginTask(getActivity(), account, password, url, showMessage, saveAccountSwitch.isChecked());
        loginTask.addListener(new TaskListener() {
            @Override
            public void onComplete() {
                // Everything below runs only on success; on failure this listener does nothing
                // further.
                if (loginTask.loginSuccess) {
                    if (loginSuccessListener != null) {
                        loginSuccessListener.onLoginSuccess();
                    }

                    // GCM registration is sent on a separate thread, and only when openGcm is
                    // exactly the string "true".
                    if (!TextUtils.isEmpty(AppConfig.openGcm)) {
                        if ("true".equals(AppConfig.openGcm)) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    ServerUtilities.sendUserIdToServer(getActivity(), account);
                                }
                            };
                            // add GCM
                            thread.start();
                        }
                    }

                    // The old channel is left only when the restored savedAccount is non-empty and
                    // differs from the new account. The all-registered channel is always joined.
                    if (AppConfig.openFcm) {
                        // 移除舊帳號的fcm 頻道
                        if (!TextUtils.isEmpty(savedAccount) && !savedAccount.equals(account)) {
                            // A channel name is specified_channel plus the account, all
                            // lowercased; e.g. account A12345 gives the prefix followed by a12345.
                            // With enableFCMUserIdEncrypt set, the lowercased account is replaced
                            // by its CryptoUtil.digestHex value, so unsubscribe and subscribe must
                            // build names the same way.
                            String oldChannelName = getActivity().getString(R.string.specified_channel) + savedAccount;
                            oldChannelName = oldChannelName.toLowerCase();
                            boolean enableFCMUserIdEncrypt = getActivity().getResources().getBoolean(R.bool.enableFCMUserIdEncrypt);
                            if (enableFCMUserIdEncrypt) {
                                String oldHashedFCMUserId = CryptoUtil.digestHex(savedAccount.toLowerCase().getBytes());
                                oldChannelName = getActivity().getString(R.string.specified_channel) + oldHashedFCMUserId;
                                oldChannelName = oldChannelName.toLowerCase();
                            }
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(oldChannelName);
                        }
                        // 註冊所有人都會收到的頻道
                        String allRegisteredChannelName = getActivity().getString(R.string.all_registered_channel);
                        FirebaseMessaging.getInstance().subscribeToTopic(allRegisteredChannelName);
                        String newChannelName = getActivity().getString(R.string.specified_channel) + account;
                        newChannelName = newChannelName.toLowerCase();
                        boolean enableFCMUserIdEncrypt = getActivity().getResources().getBoolean(R.bool.enableFCMUserIdEncrypt);
                        if (enableFCMUserIdEncrypt) {
                            String hashedFCMUserId = CryptoUtil.digestHex(account.toLowerCase().getBytes());
                            newChannelName = getActivity().getString(R.string.specified_channel) + hashedFCMUserId;
                            newChannelName = newChannelName.toLowerCase();
                        }
                        FirebaseMessaging.getInstance().subscribeToTopic(newChannelName);
                        new StringBuilder("FCM channel2:").append(newChannelName).append(",token: ").append(FirebaseInstanceId.getInstance().getToken());
                    }
                    // The keyboard is hidden before the consent check may open a dialog.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                    checkUseStatement(account);
                }
            }
        });

        // The task runs asynchronously; the listener above fires from it on completion.
        loginTask.execute();
    }

    /**
     * 檢查帳號是否已同意使用聲明, 未同意時顯示使用聲明對話窗
     */
    private void checkUseStatement(final String account) {
        // Every item is scanned and a later match overwrites an earlier one, so the last entry for
        // an account decides. Matching is exact, against the uppercased account passed from the
        // login button.
        int size = useStatementItems.size();
        boolean agreed;
        if (useStatementItems != null && size != 0 && !TextUtils.isEmpty(account)) {
            agreed = false;
            for (int i = 0; i < size; i++) {
                AccountItem item = useStatementItems.get(i);
                agreed = item.account.equals(account) ? item.useStatement : agreed;
            }
        } else {
            agreed = false;
        }

        // Three outcomes are possible. If the account has already agreed, the welcome dialog is
        // shown and the page pops when the back stack is non-empty. If it has not agreed and
        // showUseStatement is set, the consent dialog is shown. Otherwise the user proceeds as if
        // they had agreed, without saving consent.
        if (agreed) {
            showWelcomeDialog();
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } else if (getActivity().getResources().getBoolean(R.bool.showUseStatement)) {
            // The dialog cannot be cancelled, so the user must choose agree or refuse; the
            // progress dialog covers the page until the WebView finishes loading.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            WebView webView = new WebView(getActivity());
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // The statement is a local asset under AppConfig.assetsFolder. Returning true after
            // loadUrl keeps followed links inside this WebView instead of an external browser.
            webView.loadUrl("file:///android_asset/" + AppConfig.assetsFolder + "/html/cp_personal.html");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // onPageFinished dismisses the progress dialog. A load error only shows a
                    // toast, so the progress dialog may remain until a page finishes.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(getActivity(), "Error:" + description, Toast.LENGTH_SHORT).show();
                }
            });
            builder.setView(webView);
            // Agreeing shows the welcome dialog, records consent, then pops back when possible.
            builder.setPositiveButton(R.string.common_agree, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showWelcomeDialog();
                    saveUseStatement(account);
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            });
            // Refusing logs the session out and switches to the home tab, so the login does not
            // stand without consent.
            builder.setNegativeButton(R.string.common_refuse, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 不同意就登出並回首頁
                    UserSession.getInstance().logout();
                    MainTabActivity.selectHomeTab();
                }
            });
            // The consent dialog is shown first, so the progress dialog is displayed on top of it.
            builder.show();
            progressDialog.show();
        } else {
            showWelcomeDialog();
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * 記錄帳號已同意使用聲明
     */
    private void saveUseStatement(String account) {
        // The stored map is rebuilt from useStatementItems. A matching item is flagged true in
        // memory and every item is written back under item.getAccount(). An account not yet
        // present gets a new entry keyed by its encrypted, Base64-encoded form, with an empty
        // nickname and the current time.
        SharedPreferences prefs = getActivity().getSharedPreferences("jaltetix.phone.hylib.use_statements", Context.MODE_PRIVATE);
        Map<String, Object> statementMap = new HashMap<String, Object>();
        if (prefs != null) {
            int size = useStatementItems.size();
            boolean found = false;
            for (int i = 0; i < size; i++) {
                AccountItem item = useStatementItems.get(i);
                if (item.account.equals(account)) {
                    item.useStatement = true;
                    found = true;
                }
                statementMap.put(item.getAccount(), item.toJson());
            }
            if (!found) {
                String key = new String(Base64.encode(FileCrypto.encrypt(account.getBytes()), Base64.NO_WRAP));
                AccountItem item = new AccountItem();
                item.account = account;
                item.nickname = "";
                item.addTime = new Date().getTime();
                item.useStatement = true;
                statementMap.put(key, item.toJson());
            }
        } else {
            String key = new String(Base64.encode(FileCrypto.encrypt(account.getBytes()), Base64.NO_WRAP));
            AccountItem item = new AccountItem();
            item.account = account;
            item.nickname = "";
            item.addTime = new Date().getTime();
            item.useStatement = true;
            statementMap.put(key, item.toJson());
        }
        // The whole accountItems string is replaced with commit, which writes synchronously, so
        // entries not in useStatementItems are dropped.
        String jsonString = new JSONObject(statementMap).toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accountItems", jsonString);
        editor.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The tab bar is restored and any running login is cancelled when the page stops.
        MainTabActivity.setTabBarVisible(true);
        cancelLoginTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 如果選到帳號, 就要將選擇的帳號設定到帳號欄
        if (!TextUtils.isEmpty(pendingAccount)) {
            // The account picked in AddAccountFragment is applied here, after onCreateView has
            // restored the saved account, so the picked one wins. Clearing pendingAccount
            // afterwards makes it apply only once.
            setAccountText(pendingAccount);
        }
        pendingAccount = null;
    }

    private void cancelLoginTask() {
        // Only an unfinished task is cancelled; passing true allows its running thread to be
        // interrupted.
        if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
            loginTask.cancel(true);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also cancelled here in case destruction happens without onStop having cancelled it.
        cancelLoginTask();
    }

    /**
     * Reads accountItems from the enclosing fragment and sends row clicks to accountClickListener
     * by position.
     */
    private final class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        OnAccountClickListener accountClickListener;

        private AccountAdapter() {
            accountClickListener = null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemLayout = inflater.inflate(R.layout.account_item_login_layout, parent, false);
            AccountViewHolder viewHolder = new AccountViewHolder(itemLayout);
            // One shared click handler serves every row; it finds the row through the tag set in
            // onBindViewHolder.
            itemLayout.setOnClickListener(this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            AccountViewHolder holder = (AccountViewHolder) _holder;
            // The position tag is reset on every bind, because recycled row views are reused for
            // other positions.
            holder.itemView.setTag(position);
            AccountItem accountItem = accountItems.get(position);
            holder.nicknameView.setText(accountItem.nickname);
            String hiddenAccount = maskAccount(accountItem.account);
            holder.accountView.setText(hiddenAccount);
            holder.deleteIcon.setTag(position);
            // The delete icon is hidden on every bind, so this list offers no delete action.
            holder.deleteIcon.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so binding can happen before the list exists.
            return accountItems != null ? accountItems.size() : 0;
        }

        @Override
        public void onClick(View view) {
            if (accountClickListener != null) {
                // The tag is the sorted-list position stored at bind time; no listener means the
                // click is ignored.
                accountClickListener.onAccountClick((Integer) view.getTag());
            }
        }


        /**
         * Holds the row views looked up once at creation, so binding does not search the layout
         * again.
         */
        public final class AccountViewHolder extends RecyclerView.ViewHolder {

            public TextView nicknameView;

            public TextView accountView;

            public ImageView deleteIcon;

            public AccountViewHolder(View itemView) {
                super(itemView);
                nicknameView = (TextView) itemView.findViewById(R.id.nicknameTV);
                accountView = (TextView) itemView.findViewById(R.id.accountTV);
                deleteIcon = (ImageView) itemView.findViewById(R.id.deleteIV);
            }
        }
    }

    /**
     * Set on the adapter by onCreateView to fill the account field from the clicked row.
     */
    public interface OnAccountClickListener {
        /**
         * @param position 點選的位置
         */
        void onAccountClick(int position);
    }

    /**
     * AddAccountFragment reports the chosen account through this; the login page stores it until
     * onResume.
     */
    public interface OnAccountPickedListener {
        void onAccountPicked(String account);
    }

    /**
     * Notified once per successful login, before push subscription and the consent dialog.
     */
    public interface OnLoginSuccessListener {
        void onLoginSuccess();
    }
}
