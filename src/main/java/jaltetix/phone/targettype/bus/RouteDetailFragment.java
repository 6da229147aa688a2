/*
 * Shows per-stop data for one bus route, downloaded from a URL built from AppConfig and the route
 * id. onCreate copies route and stop fields from the fragment arguments and starts LoadDataTask.
 * The task shows a blocking progress dialog, then fetches and parses XML with BusDynInfoParser on
 * a background thread, saves the parsed rows through StopRepository and lists the first
 * direction's rows. A toggle button switches the list between goBackOneRows and goBackTwoRows.
 * Stopping or destroying the fragment cancels the task, and onCancelled then dismisses the dialog.
 */
package jaltetix.phone.targettype.bus;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.codehaus.jackson.JsonParseException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.xml.BusDynInfoParser;

/*進站時間*/
public final class RouteDetailFragment extends Fragment {

    // 使用者在畫面上與應用程式互動的View
    protected View rootView;

    // 此Fragment使用的Repository object
    StopRepository repository;

    // 這些資料會從傳入的arguments中，在onCreate中取出
    private String id;
    private String ddesc;
    private String providerId;
    private String nameZh;
    private String gxcode;
    private String departureZh;
    private String destinationZh;
    private String busId;
    private String stopName;
    /**
     * Filled from the GOBACK_NEARESTSTOP key, which has the same string value as GO_BACK.
     */
    private String goBack;
    private String latitude;
    private String longitude;
    private ListView listView;
    // 暫時存放資料的容器
    private List<Map<String, Object>> rows;
    /**
     * Starts as an empty list, so showList still gets a non-null list when fetchBusData fails
     * before replacing it.
     */
    List<Map<String, Object>> goBackOneRows = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> goBackTwoRows = new ArrayList<Map<String, Object>>();
 // 傳給adapter的bundle
    private Bundle arguments;
    private Bundle emptyArgs = new Bundle();
 // 指定BusDynInfoParser來剖析動態資料
    protected BusDynInfoParser parser = new BusDynInfoParser(id);

    /**
     * fetchBusData appends the route id to this base to form the request URL.
     */
    String baseUrl = AppConfig.kaohsiungBusEstimateTimeLp;

    // 指定一個AsyncTask來讀取資料
    AsyncTask<Void, Integer, Void> loadTask;

    // 等待的圖示
    private ProgressDialog progressDialog;

    /**
     * getArguments() must return a bundle here, since every field is read from it without a null
     * check.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // 重新實作資料庫環境
        repository = new StopRepository(getActivity());
        rows = new ArrayList<Map<String, Object>>();

        this.id = args.getString(StopRepository.ID);
        this.ddesc = args.getString(StopRepository.DDESC);

        this.providerId = args.getString(StopRepository.PROVIDER_ID);
        this.nameZh = args.getString(StopRepository.NAME_ZH);

        this.gxcode = args.getString(StopRepository.GXCODE);

        this.departureZh =  args.getString(StopRepository.DEPARTURE_ZH);
        this.destinationZh = args.getString(StopRepository.DESTINATION_ZH);

        this.busId = args.getString(StopRepository.ID_);
        // Reads the same NAME_ZH key as nameZh, so both fields hold the same value.
        this.stopName = args.getString(StopRepository.NAME_ZH);
        this.goBack = args.getString(StopRepository.GOBACK_NEARESTSTOP);
        this.latitude = args.getString(StopRepository.LATITUDE);
        this.longitude = args.getString(StopRepository.LONGITUDE);

        
     // 將接收的資料放到rows裡面
        Map<String, Object> item = new HashMap<String,Object>();
        // The two blocks are independent: route-level keys are added when ID ("ID") is present,
        // and stop-level keys when ID_ ("Id") is present. Both may apply, giving one map with both
        // sets. NAME_ZH is written in both blocks, so the second write wins, but both writes carry
        // the same value.
        if (this.id!= null) {
            item.put(StopRepository.ID, this.id);
        	item.put(StopRepository.DDESC, this.ddesc);
            item.put(StopRepository.PROVIDER_ID, this.providerId);
            item.put(StopRepository.NAME_ZH, this.nameZh);
            item.put(StopRepository.GXCODE, this.gxcode);
            item.put(StopRepository.DDESC, this.ddesc);
        	item.put(StopRepository.DEPARTURE_ZH, this.departureZh);
            item.put("destinationzh", this.destinationZh);
        }
        if (this.busId != null) {
            //Bus_ID由此傳下
            item.put(StopRepository.ID_, this.busId);
            item.put(StopRepository.NAME_ZH, this.stopName);
            item.put(StopRepository.GOBACK_NEARESTSTOP, this.goBack);
            item.put(StopRepository.LATITUDE, this.latitude);
            item.put(StopRepository.LONGITUDE, this.longitude);
        }
        
     // 從arguments物件中抽離出來資料放置rows
     rows.add(item);
     // Kept so that showList can hand the original arguments to every BusRouteAdapter it builds.
     arguments = args;

     // 以LoadDataTask讀取資料
     loadTask = new LoadDataTask();

     // A task created on the line above is still PENDING, so this check passes and execute runs
     // once per onCreate.
     if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
         loadTask.execute(new Void[0]);
     }
    }

    // 重寫onCreateView的函式，負責轉換layout至View也就是呈現出畫面
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears whatever the container already holds so only this fragment's layout remains.
        // Inflating with attachToRoot false leaves adding the view to the fragment framework.
        container.removeAllViews();
        AppConfig.logDebug("onCreateView");
        rootView = inflater.inflate(R.layout.kaohsiungbus_list_view, container,
                false);
        return rootView;
    }

    /**
     * Runs on the task's background thread. On success it replaces rows, goBackOneRows and
     * goBackTwoRows with the parser's lists. Any exception leaves these fields as they were, which
     * at first means the single argument row and two empty lists.
     */
    protected final void fetchBusData() {
        try {
            // 建立動態連線到資料來源
            URL url = new URL(baseUrl+id);

            // 宣告解析器，操作XML剖析
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // 不載入外部實體
            try {
                // These features are set before newSAXParser, so the parser created below uses
                // them.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // 解析器不支援此設定時沿用預設值
            }
            SAXParser sp = factory.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // A fresh handler per fetch, so entries from an earlier parse are never mixed into
            // this one.
            parser = new BusDynInfoParser(id);

            // 內容接收to剖析過的
            xr.setContentHandler(parser);
            // Try-with-resources closes the network stream even when parse throws.
            try (InputStream in = url.openStream()) {
                xr.parse(new InputSource(in));
            }

            rows = parser.entries;

            // Inside saveEstimateTimes, a row missing any expected key makes the whole batch roll
            // back. The lists below are still assigned, because that method catches its own
            // exceptions.
            repository.saveEstimateTimes(rows);

            goBackOneRows = parser.goBackOneEntries;
            goBackTwoRows = parser.goBackTwoEntries;

        } catch (JsonParseException e) {

            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // 剖析失敗時保留原本的資料
        }
    }

    /**
     * Reads rootView, so it must run after onCreateView has inflated the layout. Each call builds
     * a new adapter over the given list instead of updating the old one.
     */
    protected final void showList(List<Map<String, Object>> list) {


        listView = (ListView) rootView
                .findViewById(R.id.kaohsiungbus_listitem);// 判斷listitem

        // 以BusRouteAdapter顯示資料
        BusRouteAdapter adapter = new BusRouteAdapter(getActivity(), list,arguments);
        

        // 設定ListView的內容（items,rows)
        listView.setAdapter(adapter);



    }


    public final class LoadDataTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Created here, on the UI thread, before doInBackground starts; onPostExecute and
            // onCancelled rely on it being non-null.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            // Not cancelable, so the dialog stays until onPostExecute or onCancelled dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected final Void doInBackground(Void... params) {

            fetchBusData();

            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {

            // Runs on the UI thread only if the task was not cancelled, so the list and the toggle
            // listener are set up only after a completed fetch.
            super.onPostExecute(result);

            // 關閉progress dialog
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
                showList(goBackOneRows);

            // 按下togglebutton後,會切換去顯示去程或回程
            final ToggleButton toggleButton = (ToggleButton) rootView
                    .findViewById(R.id.togglebutton);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked shows goBackTwoRows and unchecked shows goBackOneRows. The list is
                    // replaced before the empty check, so an empty direction shows an empty list
                    // together with the toast.
                    boolean checked = toggleButton.isChecked();

                    List<Map<String, Object>> shownRows;

                    if (checked) {
                        shownRows = goBackTwoRows;
                    } else {
                        shownRows = goBackOneRows;
                    }

                    showList(shownRows);
                    if ((shownRows == null) || (shownRows.isEmpty())) {
                        Toast.makeText(getActivity(), "此頁暫時無資料", Toast.LENGTH_SHORT)
                                .show();

                    }
                }
            });

        }

        @Override
        protected final void onCancelled() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }
    
    /**
     * cancel(true) interrupts the background thread, and AsyncTask then calls onCancelled instead
     * of onPostExecute. A finished task is left alone, because cancelling it would have no effect.
     */
    private void cancelLoadTask() {
        if ((loadTask != null)
                && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
        }
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        // Cancelling on stop keeps onPostExecute from touching views after the fragment has left
        // the screen.
        cancelLoadTask();
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        cancelLoadTask();
    }

}
