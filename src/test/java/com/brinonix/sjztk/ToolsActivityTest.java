/*
 * Checks that ToolsActivity loads its board list from the local test server as 200.json and shows
 * one tab and one pager page per board, each page's list holding the served items. setUp serves a
 * two-item list as 201.json before any activity starts, and each test sets 200.json itself before
 * building the activity. Loading is asynchronous, so every assertion is made only after
 * TestServer.idleUntil reports that the expected views exist. The empty case also checks that the
 * retry button requests the board list again and replaces the empty view with the boards.
 */
package com.brinonix.sjztk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilor.gamecenter.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {
	/**
	 * Two boards, so a loaded screen must show exactly two tabs and two pages.
	 */
	private static final String BOARDS = "{\"boards\": [{\"boardid\": 1, \"sname\": \"Root tools\"},"
			+ " {\"boardid\": 2, \"sname\": \"Font apps\"}]}";
	private TestServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new TestServer();
		// One item has a size and one has none, so each page is expected to list two rows whatever
		// fields an item lacks.
		mServer.put("201.json", "{\"items\": [{\"sname\": \"Root Helper\", \"downloadurl\": \"{server}a.apk\","
				+ " \"size\": 2048}, {\"sname\": \"Font Viewer\", \"downloadurl\": \"{server}b.apk\"}]}");
	}

	@Test
	public void tabsFromTheServerAndOnePagePerBoardListingItsItems() throws Exception {
		mServer.put("200.json", BOARDS);
		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
		assertShowsBoards(tools);
	}

	@Test
	public void noBoardsShowTheEmptyViewWhoseRetryAsksAgain() throws Exception {
		mServer.put("200.json", "{\"boards\": []}");
		final ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
		// An empty boards array must end loading with the empty view visible and an adapter with
		// no pages.
		TestServer.idleUntil(() -> tools.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tools.findViewById(R.id.loading_view).getVisibility());
		assertEquals(0, ((ViewPager) tools.findViewById(R.id.view_pager)).getAdapter().getCount());

		mServer.put("200.json", BOARDS);
		// The retry click must fetch 200.json anew, which now holds two boards, so the same
		// activity switches from the empty view to the tabs.
		tools.findViewById(R.id.retry_btn).performClick();
		assertEquals(View.GONE, tools.findViewById(R.id.empty).getVisibility());
		assertShowsBoards(tools);
	}

	private static void assertShowsBoards(ToolsActivity tools) throws Exception {
		final ViewGroup strip = (ViewGroup) tools.findViewById(R.id.tabs);
		final ViewPager pager = (ViewPager) tools.findViewById(R.id.view_pager);
		// Each round also advances the main looper by 50 ms so that delayed posts run; the
		// condition needs both pages created and both lists filled with two rows.
		TestServer.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return pager.getChildCount() == 2 && list(pager, 0).getCount() == 2 && list(pager, 1).getCount() == 2;
		});
		assertEquals(View.VISIBLE, strip.getVisibility());
		// The tab strip keeps its tab views inside its first child, so that child is counted.
		ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
		assertEquals(2, tabs.getChildCount());
		// Compared in lower case so the check does not depend on the letter case the tab displays.
		assertEquals("root tools", ((TextView) tabs.getChildAt(0)).getText().toString().toLowerCase());
		assertEquals("font apps", ((TextView) tabs.getChildAt(1)).getText().toString().toLowerCase());
		assertEquals(View.GONE, tools.findViewById(R.id.loading_view).getVisibility());
		ListView list = (ListView) pager.getChildAt(0).findViewById(R.id.ads_list);
		// The row is built straight from the adapter, so its text can be read without the list
		// having laid out children.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Root Helper", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
	}

	/**
	 * Reads the adapter of the ads_list inside the page at this child index of the pager.
	 */
	private static android.widget.ListAdapter list(ViewPager pager, int index) {
		return ((ListView) pager.getChildAt(index).findViewById(R.id.ads_list)).getAdapter();
	}
}
