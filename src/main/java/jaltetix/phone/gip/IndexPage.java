/*
 * Shows the grid home page. It loads the menu XML through ConfigLoader, fills a list of maps with
 * an image, text and, in the phone layout, an id, and shows them in a GridView using MenuConfig's
 * column count. With a Tabbar element, the entries come from every item element and the icons are
 * opened straight from assets. Otherwise each Menu node's element children are added, and its
 * background image sets the grid's top margin. A tap finds the element at the same position among
 * the Menu children and opens MainTabActivity with its id and position.
 */
package jaltetix.phone.gip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexPage extends Activity
{
    /**
     * Static, so it is shared by all instances. It is set true in onCreate and onResume and false
     * in onPause.
     */
    private static boolean visible = false;
    private ConfigLoader config;
    private GridView gridView;
    private MenuAdapter adapter;
    private static Element menuDoc;

    // 版型位置調整需要
    private int topMargin = 0;

    /**
     * Entries built by loadMenu and handed to MenuAdapter. The image value can be null when an
     * icon fails to load.
     */
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    ProgressBar progressBar;

    protected void onCreate(Bundle savedInstanceState)
    {
        AppConfig.logDebug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_page);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        AppConfig.initialize(this);


        //DisplayMetrics界面顯示的像素點值
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen size is stored before loadMenu, whose topMargin calculation divides
        // AppConfig.screenWidth by the background width.
        AppConfig.screenHeight = metrics.heightPixels;
        AppConfig.screenWidth = metrics.widthPixels;

        try
        {
            // Only NullPointerException is caught here. Entries added before the failure stay in
            // the grid.
            loadMenu();
        } catch (NullPointerException e)
        {
            AppConfig.showToast(getApplicationContext(), "menu.xml error");
        }
        visible = true;
        gridView = (GridView) findViewById(R.id.inde_grid_view);

        adapter = new MenuAdapter(this, items);
        gridView.setAdapter(adapter);
        gridView.setVerticalSpacing(10);
        gridView.setHorizontalSpacing(10);
        gridView.setNumColumns(MenuConfig.getInstance().columnsPerRow);
        // A columnsPerRow of 0 falls back to three columns.
        if (MenuConfig.getInstance().columnsPerRow == 0)
        {
            gridView.setNumColumns(3);
        }
        gridView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> menu, View view, int position, long id)
            {
                // The root is fetched again on every tap, and its Menu children are walked in the
                // same order loadMenu used to add them.
                ConfigLoader conf = ConfigLoader.getInstance();
                Element root = conf.getRootElement(getApplicationContext());
                NodeList menuNodes = root.getElementsByTagName("Menu");
                String menuId;
                int elementIndex = 0;
                for (int i = 0; i < menuNodes.getLength(); i++)
                {
                    Element n = (Element) menuNodes.item(i);
                    NodeList itemList = n.getChildNodes();
                    for (int j = 0; j < itemList.getLength(); j++)
                    {
                        Node item = itemList.item(j);
                        if (item.getNodeType() == Node.ELEMENT_NODE)
                        {
                            // The clicked position counts element children across all Menu
                            // nodes, as loadMenu added them. The break only exits the inner loop.
                            if (position == elementIndex++)
                            {
                                Element node = (Element) item;
                                menuId = node.getAttribute("id");

                                Intent intent = new Intent();
                                intent.setClass(IndexPage.this, MainTabActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("id", menuId);
                                bundle.putInt("position", position);
                                intent.putExtras(bundle);
                                startActivity(intent);

                                break;
                            }
                        }
                    }
                }
            }

        });

        // Unless assets_folder is "tpml", the grid's layout params are replaced by a WRAP_CONTENT
        // box pushed down by topMargin.
        if (!getString(R.string.assets_folder).equals("tpml"))
        {
            // 取得顯示資訊
            RelativeLayout.LayoutParams marginLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

            // 位置設定 上，左，下，右
            marginLayoutParams.setMargins(0, topMargin, 0, 0);

            // 資訊設定回去GridView上
            gridView.setLayoutParams(marginLayoutParams);
        }
    }

    public void onPause()
    {
        super.onPause();
        visible = false;
    }

    private void loadMenu()
    {
        config = ConfigLoader.getInstance();
        menuDoc = config.getRootElement(getApplicationContext());
        NodeList tab = menuDoc.getElementsByTagName("Tabbar");

        // Any Tabbar element selects this branch. The inner loop adds every item element in the
        // document once for each Tabbar node, and a missing icon leaves the image null.
        if (tab.getLength() > 0)
        {//tv set
            for (int i = 0; i < tab.getLength(); i++)
            {
                NodeList menuItems = menuDoc.getElementsByTagName("item");

                for (int j = 0; j < menuItems.getLength(); j++)
                {
                    Element node = (Element) menuItems.item(j);
                    Map<String, Object> map = new HashMap<String, Object>();
                    Drawable d = null;
                    InputStream is = null;
                    try
                    {
                        is = getAssets().open(AppConfig.assetsFolder + node.getAttribute(AppConfig.gridIconKey));
                        AppConfig.logDebug(AppConfig.assetsFolder + node.getAttribute(AppConfig.gridIconKey));
                        d = Drawable.createFromStream(is, null);
                    } catch (IOException e1)
                    {
                        AppConfig.logDebug("IOException");

                    }
                    map.put("image", d);
                    map.put("text", node.getAttribute("text"));
                    items.add(map);

                }
            }

        } else
        {//phone set
            NodeList menuNodes = menuDoc.getElementsByTagName("Menu");
            for (int i = 0; i < menuNodes.getLength(); i++)
            {
                try
                {
                    NodeList menuItems = menuNodes.item(i).getChildNodes();
                    Node menuNode = null;
                    menuNode = menuNodes.item(i);
                    NamedNodeMap attributes = menuNodes.item(i).getAttributes();
                    // A value of "false" on any Menu node turns grid labels off for every entry.
                    // Nothing here sets the flag back to true.
                    if (attributes.getNamedItem("displayTextInGridView") != null && attributes.getNamedItem("displayTextInGridView").getNodeValue().equals("false"))
                    {
                        //如果有displayTextInGridView,那表是GridView內部可能會有2層ImageView!
                        AppConfig.showGridLabels = false;
                    }

                    if (menuNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element menuElement = (Element) menuNode;
                        String bgImgName = menuElement.getAttribute(AppConfig.backgroundImageAttrKey);

                        ImageView iv = (ImageView) findViewById(R.id.bg);
                        Drawable bgImg = AppConfig.loadDrawable(this, bgImgName);
                        iv.setImageDrawable(bgImg);

                        // 依背景圖縮放後的高度計算 topMargin
                        Bitmap bgBitmap = ((BitmapDrawable) bgImg).getBitmap();

                        int bgWidth = bgBitmap.getWidth();// 寬度
                        int bgHeight = bgBitmap.getHeight(); // 高度
                        float ratio = AppConfig.screenWidth / (float) bgWidth;
                        int scaledBgHeight = (int) (ratio * bgHeight);
                        // For example, on a 1080 x 1920 screen with a 720 x 1000 background, ratio
                        // = 1.5 and scaledBgHeight = 1500. topMargin is (1920 - 1500) / 2 = 210,
                        // and with gird_margin_top = 0.1 it grows by 150 to 360.
                        topMargin = (AppConfig.screenHeight - scaledBgHeight) / 2;
                        topMargin += (int) (scaledBgHeight * Float.parseFloat(getString(R.string.gird_margin_top)));
                    }
                    // Entries are added even when the node is not an element and no margin was
                    // computed.
                    addMenuItems(this, menuItems, items);
                } catch (Exception e)
                {
                }
            }
        }

    }

    /** Adds one grid cell (its grid icon, text and id) per element child of a Menu node. */
    static void addMenuItems(Context context, NodeList menuItems, List<Map<String, Object>> items)
    {
        for (int j = 0; j < menuItems.getLength(); j++)
        {
            Node n = menuItems.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element node = (Element) n;
                Map<String, Object> map = new HashMap<String, Object>();

                // Unlike the Tabbar branch, icons load through AppConfig.loadDrawable, and the id
                // attribute is kept so a tap can open that menu.
                Drawable d = AppConfig.loadDrawable(context, node.getAttribute(AppConfig.gridIconKey));
                map.put("image", d);
                map.put("text", node.getAttribute("text"));
                map.put("id", node.getAttribute("id"));

                items.add(map);
            }
        }
    }

    protected void onResume()
    {
        // The spinner is hidden whenever the page comes back to the foreground.
        progressBar.setVisibility(View.GONE);
        super.onResume();
        visible = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press ends the whole process, and held repeats are ignored. Back
        // is reported as handled; other keys go on to the system.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            int myPid = android.os.Process.myPid();
            android.os.Process.killProcess(myPid);
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
