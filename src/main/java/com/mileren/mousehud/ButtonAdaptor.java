/*
 * Feeds a list widget exactly 16 rows, each drawn by a ButtonItemView labelled with its row
 * position. A ViewTag stored on each view holds the row's labels, and getView rewrites it for
 * every position, including reused views.
 */
package com.mileren.mousehud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ButtonAdaptor extends BaseAdapter{
	
	private LayoutInflater myInflater; 
	ButtonItemView[] itemList = null;
			
	class ViewTag {
		
		int index;
		String btOrgStr;
		String btStr;
		
		public ViewTag(int i, String s, String b) {
			btOrgStr = s;
			btStr = b;
			index = i;
		}
	}
	
	public ButtonAdaptor(Context context) {
		myInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// Row count is fixed at 16 regardless of any data.
		return 16;
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;  
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewGroup) {  
		ViewTag tag = null;
		
		
		if (view == null) {
			// New rows get the display metrics so onDraw can scale offsets to screen width.
			view = new ButtonItemView(myInflater.getContext());
			((ButtonItemView) view).ScreenSize = view.getResources().getDisplayMetrics();
			tag = new ViewTag(pos, String.format("%d", pos), String.format("bt->%d", pos));
			view.setTag(tag);
		}
		else {			
			tag = (ViewTag) view.getTag();
		}
 					
		// A recycled view still carries an earlier row's tag, so every field is rewritten for pos;
		// for example, pos 3 gives "3" and "bt->3".
		tag.btOrgStr = String.format("%d", pos);
		tag.btStr = String.format("bt->%d", pos);
		tag.index = pos;
		ButtonItemView v = (ButtonItemView) view;   
		v.ButtonOrgStr = tag.btOrgStr;
		v.ButtonStr = tag.btStr;
		v.index = pos;
		
		return view;
	}
}
