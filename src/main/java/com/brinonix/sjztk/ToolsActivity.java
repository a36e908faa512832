/*
 * Loads a list of board tabs from the server and shows one AdsItemFragment per tab in a ViewPager
 * with a sliding tab strip. onCreate wires the views and sends request type 200. taskCompleted
 * copies the returned tabs into mTabsList, which the pager adapter reads for its count, titles and
 * fragments, and update() refreshes both views. An empty response shows the empty view, whose
 * retry button hides it and sends the request again.
 */
package com.brinonix.sjztk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.calvilor.gamecenter.model.BoardTabInfoList;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.BaseActivity;
import com.brinonix.sjztk.fragment.AdsItemFragment;

import java.util.ArrayList;
import java.util.List;

public class ToolsActivity extends BaseActivity implements TaskListener,
		AdsItemFragment.OnFragmentInteractionListener, View.OnClickListener {

	private static final String TAG = "ToolsActivity";

	private PagerSlidingTabStrip mTabsView;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Read by the adapter and rewritten by taskCompleted. It must be changed before
	 * notifyDataSetChanged so the pager sees the new size.
	 */
	private List<BoardTabInfoList.BoardTabInfo> mTabsList = new ArrayList<BoardTabInfoList.BoardTabInfo>();
	private View mEmptyView;
	private View mLoadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideOverlay();
		setupActionBar();
		setContentView(R.layout.activity_tools);
		// initViews must run before requestAds, because the response callbacks use mLoadingView,
		// mEmptyView and the adapter.
		initViews();
		requestAds();
	}

	private void initViews() {
		mLoadingView = findViewById(R.id.loading_view);
		mEmptyView = findViewById(R.id.empty);
		findViewById(R.id.retry_btn).setOnClickListener(this);

		mTabsView = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mPagerAdapter = new AdsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mTabsView.setViewPager(mViewPager);
	}

	private void requestAds() {
		Request request = RequestFactory
				.build(200);
		TransportOperator.getInstance(this).sendRequest(this, request, null,
				this, 200);
	}

	@Override
	public void taskStarted(HttpTask mission) {

	}

	@Override
	public void taskProgress(HttpTask mission, Progress progress) {

	}

	@Override
	public void taskCompleted(HttpTask mission, Response obj) {
		hideLoadingView();
		// An empty response of any request type shows the empty view. A non-empty response with a
		// type other than 200 is ignored after the loading view is hidden.
		if (obj.get_data().size() == 0) {
			Log.w(TAG, "taskCompleted obj.get_data() is empty, requestType = "
					+ obj.getRequestType());
			showEmptyView();
		} else if (obj.getRequestType() == 200) {
			mTabsList.clear();
			BoardTabInfoList list = (BoardTabInfoList) obj.get_data().get(0);
			// An empty tab list shows the empty view but still falls through to update. update
			// then hides the strip and refreshes the pager with zero pages.
			if (list.mBoardTabInfos.isEmpty()) {
				showEmptyView();
			}
			for (int i = 0; i < list.mBoardTabInfos.size(); i++) {
				mTabsList.add(list.mBoardTabInfos.get(i));
				Log.d(TAG,
						"tab name " + list.mBoardTabInfos.get(i).sname);
			}
			update();
		}
	}

	private void hideLoadingView() {
		mLoadingView.setVisibility(View.GONE);
	}

	private void update() {
		// A strip is hidden for zero or one tab. For example, 1 tab gives GONE and 3 tabs give
		// VISIBLE.
		if (mTabsList.size() <= 1)
			mTabsView.setVisibility(View.GONE);
		else
			mTabsView.setVisibility(View.VISIBLE);
		mPagerAdapter.notifyDataSetChanged();
		mTabsView.notifyDataSetChanged();
	}

	private void showEmptyView() {
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.VISIBLE);
	}

	@Override
	public String getListenName() {

		return null;
	}

	/**
	 * Inflates fragment_tools with no further setup.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_tools, container,
					false);
			return rootView;
		}
	}

	@Override
	public void taskFailed(HttpTask mission, Throwable ex) {

	}

	@Override
	public void taskCancelled(HttpTask mission) {
	}

	@Override
	public void onFragmentInteraction(String id) {

	}

	/**
	 * Reads mTabsList on every call, so it stays in step with the list only when
	 * notifyDataSetChanged follows each change.
	 */
	class AdsPagerAdapter extends FragmentPagerAdapter {
		public AdsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTabsList.get(position).sname;
		}

		@Override
		public int getCount() {
			return mTabsList.size();
		}

		/**
		 * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position. A
		 * later tab list therefore reuses fragments already created at those positions. Each new
		 * fragment gets the tab's boardid as a string plus its name.
		 */
		@Override
		public Fragment getItem(int position) {
			BoardTabInfoList.BoardTabInfo info = mTabsList.get(position);
			String boardId = String.valueOf(info.boardid);
			String sname = info.sname;
			AdsItemFragment fragment = AdsItemFragment.newInstance(boardId,
					sname);
			return fragment;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.retry_btn:
			// The loading view was already hidden by hideLoadingView and is not shown again.
			// Between the retry and the response, neither the loading view nor the empty view is
			// visible.
			hideEmptyView();
			requestAds();
			break;
		}
	}

	private void hideEmptyView() {
		mEmptyView.setVisibility(View.GONE);
	}
}
