/*
 * Base for the list adapters. Subclasses supply loadItems and the two row texts. The base keeps
 * the list, answers count and item queries from it, and fills list_row views. The constructor
 * leaves the list empty, so each subclass sets items itself once its own fields are ready.
 */
package ch.fenrivo.smoohscan.gui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.fenrivo.smoohscan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one list_row per item, with a title and a value. The items are loaded again on each
 * notifyDataSetChanged.
 */
public abstract class TwoLineAdapter<ITEM> extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Starts empty, so getCount is 0 until a subclass or notifyDataSetChanged loads it.
	 */
	protected List<ITEM> items = new ArrayList<ITEM>();

	protected TwoLineAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	protected abstract List<ITEM> loadItems();

	protected abstract String getTitle(int position);

	protected abstract String getValue(int position);

	@Override
	public void notifyDataSetChanged() {
		// Reloading before the base notify means the ListView, when it asks again for counts and
		// views, already sees the new list.
		items = loadItems();
		super.notifyDataSetChanged();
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
		// The position serves as the id unless a subclass overrides this.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row keeps its views and only gets new texts. A new row is inflated without
		// attaching, since the ListView adds it itself.
		if (row == null) {
			row = inflater.inflate(R.layout.list_row, parent, false);
		}
		((TextView) row.findViewById(R.id.row_title)).setText(getTitle(position));
		((TextView) row.findViewById(R.id.row_value)).setText(getValue(position));
		return row;
	}
}
