/*
 * Binds each SortModel to a frienditem row, reusing old row views. It sends the agree and delete
 * buttons back to FriendActivity with the friend's uuid. A letter header shows on a row only when
 * that row is the first with its letter, so the list has to be grouped by letter, as
 * PinyinComparator sorts it.
 */
package com.obnoria.rollcall.xview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnoria.rollcall.R;
import com.obnoria.rollcall.friend.FriendActivity;

import java.util.List;

/**
 * Rows of the friend list; the first row of each letter shows the letter above it. State 1 is a
 * request the user made, 2 a request made to the user, 3 a friend.
 */
public class SortAdapter extends BaseAdapter {
	private List<SortModel> list;
	private Context mContext;

	/**
	 * The context must be a FriendActivity, because both buttons cast it to one.
	 */
	public SortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public void updateListView(List<SortModel> list) {
		// Replaces the list reference instead of copying it, then redraws.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		final SortModel model = list.get(position);
		if (view == null) {
			// A view is inflated only when there is none to reuse. Recycled rows get every text,
			// visibility and both listeners set again below, so nothing from an old row carries
			// over.
			view = LayoutInflater.from(mContext).inflate(R.layout.frienditem, null);
		}
		TextView catalog = (TextView) view.findViewById(R.id.catalog);
		// For example, with letters A, A, B, only rows 0 and 2 are first for their letter and show
		// a header.
		if (position == getPositionForSection(model.getSortLetters().charAt(0))) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(model.getSortLetters());
		} else {
			catalog.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.friendlist_name)).setText(model.getName());
		((TextView) view.findViewById(R.id.friendlist_phone)).setText(model.getPhone());
		((TextView) view.findViewById(R.id.friendlist_clazzroom)).setText(model.getClazzname());
		// Any state other than 1 or 2 is shown as a friend, and only state 2 shows the agree
		// button.
		String state = model.getState();
		((TextView) view.findViewById(R.id.note)).setText(
				state.equals("1") ? "已申请" : state.equals("2") ? "请求加为学友" : "学友");
		View agree = view.findViewById(R.id.friendlist_agree);
		agree.setVisibility(state.equals("2") ? View.VISIBLE : View.GONE);
		agree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((FriendActivity) mContext).agree_friend(model.getUuid());
			}
		});
		view.findViewById(R.id.friendlist_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((FriendActivity) mContext).delete_friend(model.getUuid());
			}
		});
		return view;
	}

	/** The first position whose sort letter is the given one, or -1 when there is none. */
	public int getPositionForSection(int section) {
		// A linear scan, so each getView takes time in proportion to the list's length.
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}
}
