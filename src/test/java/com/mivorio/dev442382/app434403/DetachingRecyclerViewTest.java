/*
 * Checks that this RecyclerView drops its adapter on leaving the window: a three-item adapter is
 * set, the list is added to a real activity's content view, then removed, and getAdapter must go
 * from that same adapter to null.
 */
package com.mivorio.dev442382.app434403;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest
{
	@Test
	public void detachingTheListDropsItsAdapter() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DetachingRecyclerView list = new DetachingRecyclerView(main);
		list.setLayoutManager(new LinearLayoutManager(main));
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
			}
			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}
			@Override
			public int getItemCount() {
				return 3;
			}
		};
		list.setAdapter(adapter);
		// Adding the list to the activity's content view attaches it to a window, which the next
		// assertion confirms; removing it detaches it.
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		content.addView(list);
		assertTrue(list.isAttachedToWindow());
		assertSame(adapter, list.getAdapter());
		content.removeView(list);
		assertNull(list.getAdapter());
	}
}
