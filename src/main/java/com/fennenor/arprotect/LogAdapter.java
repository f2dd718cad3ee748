/*
 * Binds two parallel lists, the bracketed event tags and the event texts built by LogReader, to
 * list rows. Each row is inflated fresh, its tag text is colored by the bracketed marker the tag
 * contains, and the matching event text is placed below it.
 */
package com.fennenor.arprotect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class LogAdapter extends ArrayAdapter<String> {

	private int mViewResourceId;
	private LayoutInflater mInflater;
	private List<String> mEvents;
	private List<String> mEventTags;

	Drawable AppIcon;

	public LogAdapter(Context ctx, int viewResourceId,
			List<String> event_tags, List<String> events) {
		super(ctx, viewResourceId, event_tags);
		mViewResourceId = viewResourceId;
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEventTags = event_tags;
		mEvents = events;
	}

	@Override
	public int getCount() {
		// The count comes from the events list while the base adapter holds the tags list, so both
		// lists must have the same length and order; LogReader adds to them in pairs.
		return mEvents.size();
	}

	@Override
	public String getItem(int position) {
		return mEvents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = mInflater.inflate(mViewResourceId, null);

		TextView tv = (TextView) view.findViewById(R.id.event_tag);
		tv.setText(mEventTags.get(position));
		// The checks run in order and none stops the others, so a later match wins: a tag holding
		// both "[Attack]" and "[Counter]" ends up blue.
		if (mEventTags.get(position).contains("[Protected]"))
			tv.setTextColor(Color.GREEN);
		if (mEventTags.get(position).contains("[Attack]"))
			tv.setTextColor(Color.RED);
		if (mEventTags.get(position).contains("[No connected]"))
			tv.setTextColor(Color.GRAY);
		if (mEventTags.get(position).contains("[Counter]"))
			tv.setTextColor(Color.rgb(30, 144, 255));

		TextView eventText = (TextView) view.findViewById(R.id.event);
		eventText.setText(mEvents.get(position));

		return view;
	}
}
