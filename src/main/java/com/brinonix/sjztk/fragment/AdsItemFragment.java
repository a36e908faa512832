/*
 * Shows one board's apps in a list: onCreateView builds the adapter and sends a board-items
 * request for the board id in the arguments, and taskCompleted fills the adapter with the answer's
 * data. A tap installs the item when PackageUtils reports its download finished, otherwise starts
 * the download, then passes the item's sname to the host Activity. Instances must come from
 * newInstance, since onCreateView and getListenName both read the arguments it sets.
 */
package com.brinonix.sjztk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinonix.sjztk.R;
import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.utils.PackageUtils;

/**
 * One tools board: lists its apps; a tap installs a finished download or starts one.
 */
public class AdsItemFragment extends Fragment implements TaskListener,
		AdapterView.OnItemClickListener {
	private static final String ARG_BOARD_ID = "board_id";
	private static final String ARG_SNAME = "sname";

	private OnFragmentInteractionListener mListener;
	private BaseAppListAdapter mAdapter;

	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(String id);
	}

	public static AdsItemFragment newInstance(String boardId, String sname) {
		AdsItemFragment fragment = new AdsItemFragment();
		Bundle args = new Bundle();
		args.putString(ARG_BOARD_ID, boardId);
		args.putString(ARG_SNAME, sname);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host Activity must implement OnFragmentInteractionListener, or attaching throws
		// ClassCastException.
		mListener = (OnFragmentInteractionListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a tap after detach does not reach the old Activity; onItemClick checks
		// for null.
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_tools, container, false);
		ListView list = (ListView) root.findViewById(R.id.ads_list);
		mAdapter = new BaseAppListAdapter(getActivity());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		Request request = RequestFactory.build(RequestFactory.REQ_BOARD_ITEMS);
		// The board id from newInstance picks which board's items come back; this fragment is
		// passed as the listener and REQ_BOARD_ITEMS as the request's tag.
		request.addGetParameter("boardid", getArguments().getString(ARG_BOARD_ID));
		TransportOperator.getInstance(getActivity()).sendRequest(getActivity(), request, null,
				this, RequestFactory.REQ_BOARD_ITEMS);
		return root;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppItemInfo item = mAdapter.getItem(position);
		if (PackageUtils.downloadFinised(getActivity(), item)) {
			PackageUtils.installApp(getActivity(), item);
		} else {
			PackageUtils.downloadApp(getActivity(), item);
		}
		if (mListener != null) {
			mListener.onFragmentInteraction(item.getSname());
		}
	}

	@Override
	public void taskStarted(HttpTask task) {
	}

	@Override
	public void taskProgress(HttpTask task, Progress progress) {
	}

	@Override
	public void taskCompleted(HttpTask task, Response response) {
		// The answer replaces the whole list; setItems casts every element to AppItemInfo.
		mAdapter.setItems(response.get_data());
	}

	/**
	 * A failed request leaves the list as it was, with no message to the user.
	 */
	@Override
	public void taskFailed(HttpTask task, Throwable ex) {
	}

	@Override
	public void taskCancelled(HttpTask task) {
	}

	@Override
	public String getListenName() {
		return getArguments().getString(ARG_SNAME);
	}
}
