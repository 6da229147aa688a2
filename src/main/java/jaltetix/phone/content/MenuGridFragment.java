/*
 * Builds a three-column grid of menu icons from the element children of one XML node, placing each
 * icon and its caption by absolute margins inside a RelativeLayout. onCreateView walks the
 * children in order. It takes each cell's column from a running element count and its row from how
 * many full rows came before, scales the icon to fit the cell and adds a caption below it. Tapping
 * an icon either asks to place a phone call or hands the element's attributes to AppConfig to open
 * another page. The call goes through one dialog listener that reads the phoneNumber field the tap
 * just set.
 */
package jaltetix.phone.content;

import static jaltetix.phone.gip.AppConfig.loadDrawable;
import static jaltetix.phone.gip.AppConfig.targetTelKey;
import static jaltetix.phone.gip.AppConfig.targetTypeKey;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class MenuGridFragment extends Fragment{
	
	/**
	 * onCreateView reads this node's children, and only the one-argument constructor sets it.
	 */
	private  Node menuNode;
	private int index = 0;
	/**
	 * Each tel tap writes this just before its dialog opens, and the listener reads it on confirm,
	 * so the number dialed is the one from the most recent tap.
	 */
	private String phoneNumber;
	/**
	 * A single listener serves every dial dialog; it stores no number of its own and relies on
	 * phoneNumber.
	 */
	private DialogInterface.OnClickListener dialConfirmListener;
	
	public MenuGridFragment(){}
	
	/**
	 * The lint check is suppressed because Android expects fragments to be built through the empty
	 * constructor; the node given here is kept only in a field, not in the arguments.
	 */
	@SuppressLint("ValidFragment")
	public MenuGridFragment(Node menuNode) {		
		this.menuNode=menuNode;
		
		setRetainInstance(false);
		
		// 確認撥打後撥出電話
		dialConfirmListener = new DialogInterface.OnClickListener() {                   
			@Override
			public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                	// '#' becomes ',' and dashes are dropped, so "02-1234#56" becomes
                	// tel:021234,56.
                	String telUri = "tel:" + phoneNumber.replace("#", ",").replace("-", "");
                	// ACTION_CALL dials at once without showing the dialer, which Android permits
                	// only with the CALL_PHONE permission.
                	Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(telUri));
    				getActivity().startActivity(callIntent);
    				break;
    				
    			case DialogInterface.BUTTON_NEGATIVE:
    				break;
                }              
			}
		 };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		
		ViewGroup main = (ViewGroup)inflater.inflate(R.layout.mp_frame_container, container, false);	
		NodeList nodes = menuNode.getChildNodes();
		// Only element children increase this, so whitespace text nodes take no cell; nodeIndex %
		// 3 gives the column.
		int nodeIndex=0;

		// The row rises before the 4th, 7th, and later elements, so it always equals nodeIndex /
		// 3.
		int relativeTopPosition=0;
		// With screenWidth 720, the cell width is 240 and the padding is (int)(240 / 5.0) =
		// 48. Integer division means 721 gives the same values.
		int labelPadding = (int)(AppConfig.screenWidth/3/5.0);
		// Cells are square: this value is both the column width and the row height.
		int gridCellWidth=AppConfig.screenWidth/3;
		// Used only to turn the bitmap's pixel width into dp for the size tests below.
		double displayDensity=getResources().getDisplayMetrics().density;
		
		RelativeLayout menuItemContainer=(RelativeLayout)main.findViewById(R.id.menuItemContainer);
		
		for(int i=0; i<nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if(nodeIndex>0 && nodeIndex%3==0){
					relativeTopPosition++;
				}														
				
				Element eNode = (Element) node;
				String labelText=eNode.getAttribute("text");				
				// getAttribute gives an empty string for a missing attribute, so an item with no
				// icon gets only its caption.
				String imageFile=eNode.getAttribute("icon");
				
				// With a 240 px cell and 48 px padding, row 0 starts at 48 and row 1 at 240 + 48 =
				// 288.
				int btnTopPosition=relativeTopPosition*gridCellWidth+labelPadding;
                	if(imageFile.length()>0){                		
                		ImageButton btn = new ImageButton(getActivity());
                // Any exception before the button's addView, including a drawable that is not a
                // BitmapDrawable, leaves the button out; the caption is still added, at
                // btnTopPosition, which was not advanced.
                try{
                		Drawable imageButtonDrawable = loadDrawable(getActivity(), imageFile);
                		btn.setBackgroundDrawable(imageButtonDrawable);
                		RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
            			// 圖檔以px為單位的寬高
            			int imgW = ((BitmapDrawable) imageButtonDrawable).getBitmap().getWidth();
            			int imgH = ((BitmapDrawable) imageButtonDrawable).getBitmap().getHeight();
            			// 寬度超過 gridCellWidth 的 70% 就縮成 70%，
            			// 小於 40% 就放大到 60%，高度等比例調整。
            			
            			if( imgW / displayDensity > gridCellWidth * 0.7) {
            				double newScaledW = gridCellWidth * 0.7;
            				double newScaledH = ((gridCellWidth * 0.7) / imgW) * ((BitmapDrawable) imageButtonDrawable).getBitmap().getHeight();
            				btnLp.width=(int) newScaledW;
                			btnLp.height=(int) newScaledH;         
                			
                			// imgW and imgH now hold the displayed size, which centres the button
                			// and pushes the caption down.
                			imgW = (int) newScaledW;
                			imgH = (int) newScaledH;
             
            			} else if( imgW / displayDensity < gridCellWidth * 0.4) {
            				// 原圖如果太小，放大一些
            				double newScaledW = gridCellWidth * 0.6;
            				double newScaledH = ((gridCellWidth * 0.6) / imgW) * ((BitmapDrawable) imageButtonDrawable).getBitmap().getHeight();
            				btnLp.width=(int) newScaledW;
                			btnLp.height=(int) newScaledH;
                			
                			imgW = (int) newScaledW;
                			imgH = (int) newScaledH;
            				
            			} else {
            				// Between the two limits the bitmap keeps its pixel size.
            				btnLp.width=imgW; 
                			btnLp.height=imgH;
            			}
                		
                		// Centres the button in its column: a 168 px button in column 1 gets 240 +
                		// (240 − 168) / 2 = 276.
                		btnLp.leftMargin=((nodeIndex%3)*gridCellWidth)+(gridCellWidth-imgW)/2;
                		btnLp.topMargin=btnTopPosition;
                		btn.setLayoutParams(btnLp);
                		btn.setScaleType(ImageView.ScaleType.FIT_XY);                		
                		// The element rides on the view as its tag, so the click handler knows
                		// which item was tapped.
                		btn.setTag(eNode);
                		btn.setOnClickListener(new View.OnClickListener() 
                		{
                        	public void onClick(View view) 
							{
                        		// 電話類型的連結先確認再撥號，其他開啟對應頁面
                        		Element eTag = (Element)view.getTag();
                        		// Any target type other than "tel", in any letter case, opens a
                        		// page instead of dialing.
                        		if(eTag.getAttribute(targetTypeKey)!=null && eTag.getAttribute(targetTypeKey).equalsIgnoreCase("tel")) {
                        			if(eTag.getAttribute(targetTelKey)!=null){
	                        			phoneNumber = eTag.getAttribute(targetTelKey);

	                        			new AlertDialog.Builder(getActivity())
	    								.setMessage("確定要撥打電話到"+phoneNumber+"嗎？")
	    								.setPositiveButton("是", dialConfirmListener)
	    								.setNegativeButton("否", dialConfirmListener).show();
                        			}
	                        	} else {
	                        		
	                        		Bundle bExtra = AppConfig.readElementAttributes(new Bundle(), eTag);
	                        		
	                        		AppConfig.openTargetFragment(getActivity(),bExtra);
	                        	}
                        		
                        	}
                        });
                		menuItemContainer.addView(btn);
                		// The caption starts 10 px below the button's bottom edge.
                		btnTopPosition+=imgH+10;
                }catch (Exception e){}
                	}
                
                TextView label = new TextView(getActivity());
            	label.setMaxLines(2);
            	label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				RelativeLayout.LayoutParams labelLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelLp.topMargin=btnTopPosition;  		                		
				// The caption spans the middle 90% of its cell: 12 px in and 216 px wide for a 240
				// px cell.
				labelLp.leftMargin=(int)(((nodeIndex%3)*gridCellWidth)+(gridCellWidth*0.05));
				labelLp.width=(int) (gridCellWidth*0.9);
				label.setGravity(Gravity.CENTER);
        		label.setLayoutParams(labelLp);
                label.setText(labelText);
                menuItemContainer.addView(label);
                
                // Advanced after both views are added, so the next element lands one column to the
                // right.
                nodeIndex++;                
			}
		}	
		return main;	
	}
}
