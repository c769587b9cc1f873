/*
 * Lists applications in a two-line system row, with the name on top and the API key below;
 * setItems swaps in a new list by reference.
 */
package com.norlavik.android.mmt.presentation.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlavik.android.mmt.service.ToolkitService;
import com.google.common.collect.Lists;

import java.util.List;

public class ServiceItemAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	private List<ToolkitService.ApplicationInfo> items = Lists.newArrayList();

	public ServiceItemAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setItems(List<ToolkitService.ApplicationInfo> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout layout = (RelativeLayout) convertView;

		// Rows are reused when convertView is given; otherwise a new row is inflated from the
		// built-in two-line layout without a parent, so it takes no layout parameters from the
		// list.
		if (layout == null) {
			layout = (RelativeLayout) inflater.inflate(android.R.layout.simple_list_item_2, null);

		}

		// position indexes the current items list, so it must stay below getCount.
		ToolkitService.ApplicationInfo info = items.get(position);

		TextView textView = (TextView) layout.findViewById(android.R.id.text1);
		textView.setText(info.getName());

		TextView apiKey = (TextView) layout.findViewById(android.R.id.text2);
		apiKey.setText(info.getApiKey());

		return layout;
	}

}
