package com.meltetor.hott.viewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsTheDataTablePage() {
		HottDataViewer viewer = AndroidHost.startViewer().get();
		ViewPager pager = viewer.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(DataTableView.dataTable);
	}
}
