/*
 * Runs the main board screen: a six-cell grid, a cat figure that shows tips, and a "more" dialog
 * with nine entries. When the drawer layout was chosen earlier, it forwards to OldMainActivity and
 * finishes; otherwise it builds the board and fires several server requests. Their replies come
 * back through taskCompleted, are told apart by request type, and are mostly cached in Store for
 * later screens and launches. Update checks run on worker threads and post to MyHandler, which
 * shows the update dialog. The dialog's download listeners report progress, and on completion
 * updateSelf installs either the full APK or one merged from a patch.
 */
package com.calvilor.gamecenter.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvilor.font.InstallFactory;
import com.calvilor.font.InstallFont;
import com.calvilor.font.diy.DiyFontListActivity;
import com.calvilor.gamecenter.GameCenterApp;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.DownloadMgr;
import com.calvilor.gamecenter.downloads.DownloadMgrImpl;
import com.calvilor.gamecenter.model.AdsInfo;
import com.calvilor.gamecenter.model.RecommTopicInfo;
import com.calvilor.gamecenter.model.RootInfo;
import com.calvilor.gamecenter.model.ServerConfigs;
import com.calvilor.gamecenter.model.SplashInfo;
import com.calvilor.gamecenter.network.HttpTask;
import com.calvilor.gamecenter.network.JSONParser;
import com.calvilor.gamecenter.network.Progress;
import com.calvilor.gamecenter.network.Request;
import com.calvilor.gamecenter.network.RequestFactory;
import com.calvilor.gamecenter.network.Response;
import com.calvilor.gamecenter.network.TaskListener;
import com.calvilor.gamecenter.network.TransportOperator;
import com.calvilor.gamecenter.ui.widget.FeedbackDialog;
import com.calvilor.gamecenter.utils.AppUtils;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.calvilor.gamecenter.utils.Store;
import com.alrorio.font.x.Utils;
import com.brinonix.sjztk.DownloadReceiver;
import com.brinonix.sjztk.ExitAds;
import com.brinonix.sjztk.R;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import yi.util.AppUpdateHelper;
import yi.util.gdiff.GDiffPatcher;

public class MainActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, TaskListener, View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = "MainActivity";

	/**
	 * Number of grid cells; GridAdapter.getCount returns it, and the INDEX_ constants 0 to 5 name
	 * each cell. mIcons and both board label arrays are indexed by grid position, so each must
	 * hold at least six entries.
	 */
	public static final int COUNT = 6;
	// index of online font store.
	public static final int INDEX_STORE = 0;
	// index of ad
	public static final int INDEX_AD = 1;
	// index of my fonts.
	public static final int INDEX_MY_FONTS = 2;
	// index of application fonts.
	public static final int INDEX_APP_FONT = 3;
	// index of templates.
	public static final int INDEX_CARD = 4;
	// index of tools
	public static final int INDEX_TOOLS = 5;
	// tieba feed back url
	public static final String TIEBA = "http://tieba.baidu.com/f?kw=%E5%AD%97%E4%BD%93%E6%8E%A7";

	/**
	 * Values of the ads-wall flag stored from the type 131 reply; only SHOW_ADS_WALL is ever
	 * compared, so any other value makes the tools cell act as a help entry.
	 */
	public static final int HIDE_ADS_WALL = 0;
	public static final int SHOW_ADS_WALL = 1;

	/**
	 * What codes MyHandler handles; for MSG_CODE_APP_UPDATE_INF_GOT, arg1 carries the update level
	 * copied from mInfo.mIsForce.
	 */
	public static final int MSG_CODE_APP_UPDATE_INF_GOT = 0;
	public static final int MSG_CODE_APP_NO_UPDATE_INF = 2;

	private GridAdapter mAdapter;
	/**
	 * Regular board labels read once in onCreate; onItemClick uses them only as statistics names,
	 * never the first-time labels.
	 */
	String[] mLabels;
	/**
	 * Ad shown in the INDEX_AD cell. It is seeded from the Store cache in onCreate and replaced by
	 * showBoardAds when a type 131 reply arrives; while it is null the cell is invisible.
	 */
	private AdsInfo mAdsInfo;

	/**
	 * Posted by showTips with a 2000 ms delay and cancelled by hideTips or by the next showTips
	 * call.
	 */
	private Runnable mShowTipsRunnable = new Runnable() {

		@Override
		public void run() {
			mTipsView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Posted 7000 ms after showTips starts, so a delayed tip is visible for about 5 seconds and an
	 * immediate one for about 7.
	 */
	private Runnable mHideTipsRunnable = new Runnable() {

		@Override
		public void run() {
			mTipsView.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * True until the first tip is ever shown; getTips then clears it and persists that fact
	 * through Store.
	 */
	private boolean mIsFirstTips;
	private GridView mGridView;
	private View mCatView;
	private TextView mTipsView;
	/**
	 * Cat clicks counted in a window that starts at the first click after a gap of more than 60 s;
	 * more than 80 clicks hide the cat, and more than 20 enable the long-press offer.
	 */
	private int mCatTouchCount;
	private long mLastCatTouchTime;

	/**
	 * The open "more" dialog, kept so the item listener can dismiss it before acting.
	 */
	private Dialog mDialog;
	private int[] mMoreIcons;
	private String[] mMoreLabels;
	private BaseAdapter mMoreAdapter;
	private AdapterView.OnItemClickListener mMoreListener;

	/**
	 * In drawer mode the activity finishes before any layout or handler is set up. Otherwise init
	 * must run before onResume, because showTips and hideTips use the mHandler that init creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Store.isUsingDrawer(this)) {
			OldMainActivity.startOldMainActivity(this);
			finish();
		} else {
			// The cached ad is parsed before initViews builds the adapter, so the ad cell can show
			// at once without waiting for the network reply.
			String jsonAdsInfo = Store.getBoardAds(this);
			mAdsInfo = JSONParser.parseAdsInfoFromString(jsonAdsInfo);

			setContentView(R.layout.activity_board);
			mLabels = getResources().getStringArray(R.array.board_label);
			mIsFirstTips = Store.isFirestShowTips(this);
			init();
			initViews();
			checkAds();
			checkExitAds();
			checkRate();
		}
	}

	/**
	 * The && short-circuits, so the launch counter is read and increased only while
	 * Store.donotRate returns true. When it reaches 10, the counter is reset and the invite dialog
	 * opens, so the prompt comes back after another round of launches.
	 */
	private void checkRate() {
		if (Store.donotRate(this)
				&& (Store.getAndIncreaseStartTimes(this) >= 10)) {
			StatisticsUtils.rateMenuClick(this);
			StatisticsUtils.rateMenuAutoShow(this);
			Store.resetStartTimes(this);
			showInviteCommentDialog();
		}
	}

	/**
	 * Window for a second back press to exit. mTouchTime holds the time of the last first press,
	 * and mIsSelfInFront, set by onResume and onPause, decides whether showUpdateWindow shows the
	 * dialog at once or leaves it for onResume.
	 */
	private long mWaitTime = 10000;
	private long mTouchTime = 0;
	private boolean mIsSelfInFront = false;

	/**
	 * mDownloadMgr and mHandler are assigned here before anything uses them. The network requests
	 * are delayed 4 s and the font MD5 update 5 s, both posted on mHandler so they run later on
	 * the main thread.
	 */
	private void init() {
		// enable GPU acceleration to improve performance.
		AppUtils.enableHdAcceIfCan(this);
		createShortcut();
		mDownloadMgr = DownloadMgrImpl.getInstance(this);
		mHandler = new MyHandler(this);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// delay a while..
				checkUpdate();
				checkPopAds();
				updateSplash();
				updateRootTips();
				updatePackageUrl();
				updateServerConfigs(); // need check update interval.
			}
		}, 4000);
		AppUtils.checkPackageUpdate(this);
		StatisticsUtils.launchNetworkType(this, AppUtils.getNetworkType(this));

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// delay a while..
				GameCenterApp app = (GameCenterApp) getApplication();
				app.updateCurrentFontFilesMD5();
			}
		}, 5000);
	}

	/**
	 * Sends the launcher install-shortcut broadcast only once. The Store flag is set right after
	 * sending, whether or not a launcher acted on it.
	 */
	private void createShortcut() {
		if (!Store.getShortcutCreated(this)) {
			Logger.d(TAG, "createShortcut");
			Intent addIntent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			// 获取快捷键的图标
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(this, R.drawable.game);
			// 获取快捷键的Intent
			Intent myIntent = new Intent(this, MainActivity.class);

			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources()
					.getString(R.string.app_name));
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);

			sendBroadcast(addIntent);

			Store.setShortcutCreated(this, true);
		}
	}

	private DownloadMgrImpl mDownloadMgr;

	/**
	 * Runs on a worker thread; mInfo is written here and read later on the main thread by
	 * showUpdateWindow and updateSelf. Levels other than 2 are limited to once in 24 h: if the
	 * dialog was shown at 10:00 and this runs at 20:00, the pause is 36,000,000 ms, which is not
	 * more than 86,400,000, so no message is sent. A stored time of 0 means the dialog was never
	 * shown.
	 */
	private void checkUpdate() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mInfo = AppUtils.checkGameCenterUpdate(MainActivity.this, true);
				if (mInfo != null) {
					Message msg = mHandler.obtainMessage(MSG_CODE_APP_UPDATE_INF_GOT);
					msg.arg1 = mInfo.mIsForce;
					if (msg.arg1 != 2) { // level 2 is not limited to once a day.
						Context ctx = MainActivity.this;
						long lastShowTime = Store.getUpdateDlgShowTime(ctx);
						if (lastShowTime != 0) {
							long pauseTime = System.currentTimeMillis()
									- lastShowTime;
							if (pauseTime <= 24 * 60 * 60 * 1000) {
								Log.d(TAG,
										"update dlg has shown in recent 24 hours!");
								return;
							}
						}
					}
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Request type 130; in taskCompleted, the first element of the reply is stored as the key
	 * joinQQGroup appends to its URI.
	 */
	private void checkPopAds() {
		Request request = RequestFactory.build(130);
		TransportOperator.getInstance(this).sendRequest(this, request, null,
				this, 130);
	}

	/**
	 * Request type 131; the reply carries the ads-wall flag and possibly one board ad, handled in
	 * taskCompleted.
	 */
	private void checkAds() {
		Request request = RequestFactory.build(131);
		TransportOperator.getInstance(this).sendRequest(this, request, null,
				this, 131);
	}

	private void checkExitAds() {
		ExitAds.checkAds(this,this);
	}

	/**
	 * Request type 14 sends the currently cached splash URL as imgurl, and the reply's state says
	 * whether to keep, replace or reset the splash. UTF-8 is always supported, so the catch is not
	 * expected to run.
	 */
	private void updateSplash() {
		Request request = RequestFactory.build(14);
		String encodeUrl = null;
		String cachedUriStr = Store.getCachedSplashUrl(this);
		try {
			encodeUrl = URLEncoder.encode(cachedUriStr, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException");
			e.printStackTrace();
		}
		request.addGetParameter("imgurl", encodeUrl);
		TransportOperator.getInstance(MainActivity.this).sendRequest(this,
				request, null, this, 0);
	}

	/**
	 * Request type 101; the reply either stores a RootInfo or clears the root tips in Store.
	 */
	private void updateRootTips() {
		Request request = RequestFactory.build(101);
		Log.d("ROOT", request.getUrl());
		TransportOperator.getInstance(MainActivity.this).sendRequest(this,
				request, null, this, 0);
	}

	/**
	 * Request type 16; a non-empty first element is stored as the package URL.
	 */
	private void updatePackageUrl() {
		Request request = RequestFactory.build(16);
		TransportOperator.getInstance(MainActivity.this).sendRequest(this,
				request, null, this, 0);
	}

	/**
	 * Times are in seconds. A request is sent when no configs are cached or more than 86,400 s
	 * have passed: last check 1,000,000 and now 1,090,000 gives 90,000, so it sends. The check
	 * time is saved when the request is sent, not when the reply arrives.
	 */
	private void updateServerConfigs() {
		long curTime = System.currentTimeMillis() / 1000;// s
		long interval = 24 * 60 * 60; // default interval is 1 day.
		long lastUpdateTime = Store.getServerConfigsCheckTime(this);
		if (TextUtils.isEmpty(Store.getServerConfigs(this))
				|| ((curTime - lastUpdateTime) > interval)) {
			Request request = RequestFactory.build(112);
			TransportOperator.getInstance(MainActivity.this).sendRequest(this,
					request, null, this, 112);
			Store.setServerConfigsCheckTime(this, curTime);
		}
	}

	/**
	 * Touches outside do not close this dialog. The positive button leads to the rating page; the
	 * negative one records the feedback status in Store and opens feedback.
	 */
	@SuppressLint("InflateParams")
	private void showInviteCommentDialog() {
		final Dialog dialog = new Dialog(this, R.style.Xdialog);
		View view = LayoutInflater.from(this).inflate(
				R.layout.invitecomment_dialog, null);
		dialog.setContentView(view);

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		Button btn;
		btn = (Button) view.findViewById(R.id.invate_comment_positive);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				StatisticsUtils.rateMenuButton(MainActivity.this);
				JumpToCommentPage();
			}
		});
		btn = (Button) view.findViewById(R.id.invate_comment_negative);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatisticsUtils.feedbackMenuButton(MainActivity.this);
				dialog.dismiss();
				Store.setFeedbackStatus(MainActivity.this);
				showFeedbackDialog();
			}
		});
	}

	/**
	 * Marks the rating as done first. It then picks the first installed, enabled package from the
	 * server's reward market list. If none is found and a reward URL exists, it opens that URL and
	 * returns; otherwise it falls back to PopUpDefaultMarkets with the found package, or null.
	 * Without cached configs it goes straight to the default market intent.
	 */
	private void JumpToCommentPage() {
		Store.setRateStatus(this);
		ServerConfigs serverConfigs = JSONParser
				.parseServerConfigFromString(Store
						.getServerConfigs(MainActivity.this));
		String installedpkg = null;
		if (serverConfigs != null) {
			PackageManager pm = MainActivity.this.getPackageManager();
			for (String marketpkg : serverConfigs.mRewardsMarkets) {

				try {
					// The call serves only to throw NameNotFoundException for packages that are
					// not installed, which skips them.
					@SuppressWarnings("unused")
					PackageInfo info = pm.getPackageInfo(marketpkg, 0);
					if (!AppUtils.pkgDisabled(pm, marketpkg)) {
						installedpkg = marketpkg;
						break;
					}
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			if ((installedpkg == null)
					&& !TextUtils.isEmpty(serverConfigs.mRewardsUrl)) {
				try {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(serverConfigs.mRewardsUrl);
					intent.setData(content_url);
					startActivity(intent);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		PopUpDefaultMarkets(installedpkg);
	}

	/**
	 * Builds a market details URI for this app's package, switching to a store-specific URI when
	 * the given package contains the checked substring. The package is pinned only when non-empty,
	 * so with null the system picks any handler. Any failure to launch is swallowed.
	 */
	private void PopUpDefaultMarkets(String marketpkg) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse("market://details?id=" + getPackageName());
			if ((marketpkg != null) && marketpkg.contains("meizu.mstore"))
				data = Uri.parse("mstore:http://app.meizu.com/phone/apps/"
						+ getPackageName());

			intent.setData(data);

			if (!TextUtils.isEmpty(marketpkg))
				intent.setPackage(marketpkg);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first guide market in list order whose package is installed, or null when the
	 * list is null or none is installed.
	 */
	public static AppUpdateHelper.AppUpdateInfoExtra.GuideMarket getUpdateGuideMarket(Context ctx,
			AppUpdateHelper.AppUpdateInfoExtra upInfo) {
		AppUpdateHelper.AppUpdateInfoExtra.GuideMarket guideMarket = null;
		if (upInfo.mGuidemarkets != null) {
			PackageManager pm = ctx.getPackageManager();
			for (AppUpdateHelper.AppUpdateInfoExtra.GuideMarket inst : upInfo.mGuidemarkets) {
				try {
					pm.getPackageInfo(inst.pkgname, 0);
					guideMarket = inst;
					break;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		return guideMarket;
	}

	/**
	 * Returns false when either argument is null or when starting the market activity throws;
	 * otherwise the intent goes only to the given market package.
	 */
	public static boolean updateFromMarket(Context ctx,
			String aMarketPackageName) {
		boolean success = true;
		try {
			if (null != ctx && null != aMarketPackageName) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse("market://details?id="
						+ ctx.getPackageName());
				intent.setData(data);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setPackage(aMarketPackageName);
				ctx.startActivity(intent);
			} else {
				success = false;
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Shows again an update dialog that was built while the activity was in the background, or
	 * left hidden, and stamps the show time used by the 24 h limit in checkUpdate.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mIsSelfInFront = true;
		if (mUpdateDialog != null && !mUpdateDialog.isShowing()
				&& mUpdateDialog.mDlg != null) {
			Log.w(TAG, "showUpdateDialog again!");
			mUpdateDialog.show();
			Store.setUpdateDlgShowTime(this, System.currentTimeMillis());
		}
		showTips();
		StatisticsUtils.onResume(this);

	}

	/**
	 * hideTips removes the pending show and hide runnables so no tip changes while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		StatisticsUtils.onPause(this);
		mIsSelfInFront = false;
		hideTips();
	}

	private void hideTips() {
		mHandler.removeCallbacks(mShowTipsRunnable);
		mHandler.removeCallbacks(mHideTipsRunnable);
		mTipsView.setVisibility(View.INVISIBLE);
	}

	private void showTips() {
		if (!Store.isHideCatForever(this)) {
			showTips(false);
		}
	}

	/**
	 * Both callbacks are removed first, so an older cycle's hide cannot cut a new tip short. With
	 * now false the tip appears at 2 s and hides at 7 s; with now true it appears at once and
	 * hides at 7 s.
	 */
	private void showTips(boolean now) {
		mHandler.removeCallbacks(mShowTipsRunnable);
		mHandler.removeCallbacks(mHideTipsRunnable);

		String tips = getTips();
		mTipsView.setText(tips);

		if (now) {
			mTipsView.setVisibility(View.VISIBLE);
		} else {
			mHandler.postDelayed(mShowTipsRunnable, 2000);
		}
		mHandler.postDelayed(mHideTipsRunnable, 7000);
	}

	/**
	 * The first call ever returns entry 0 and records that in Store; later calls pick a random
	 * index from 0 to length minus 1, which may be 0 again.
	 */
	private String getTips() {
		final String[] tips = getResources()
				.getStringArray(R.array.board_cat_tips);
		String tip = "";
		if (mIsFirstTips) {
			mIsFirstTips = false;
			Store.setFirestShowTips(this);
			// first tips.
			tip = tips[0];
		} else {
			int index = new Random().nextInt(tips.length);
			tip = tips[index];
		}
		return tip;
	}

	/**
	 * Unregisters the state listener created by showUpdateWindow, so the download manager stops
	 * calling into this finished activity, and drops the update dialog.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDowloadStateChangeListener != null) {
			mDownloadMgr.unRegisterOnStateChangeListener(mDowloadStateChangeListener);
		}
		if (mUpdateDialog != null) {
			mUpdateDialog.dismiss();
			mUpdateDialog = null;
		}
	}

	/**
	 * Unlike checkUpdate, this passes false, shows a popup while checking, and applies no 24 h
	 * limit. The popup is dismissed through a post to the main thread, and a missing result sends
	 * MSG_CODE_APP_NO_UPDATE_INF so the user sees the "newest" toast.
	 */
	public void menuCheckUpdate() {
		showCheckingWindow();
		new Thread(new Runnable() {

			@Override
			public void run() {
				mInfo = AppUtils.checkGameCenterUpdate(MainActivity.this, false);
				StatisticsUtils.settingsItemCheckUpate(MainActivity.this,
						mInfo != null);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mCheckingDialog != null) {
							Logger.d(TAG, "dismiss Check dlg");
							mCheckingDialog.dismiss();
						}
					}
				});
				if (mInfo != null) {
					Message msg = mHandler
							.obtainMessage(MSG_CODE_APP_UPDATE_INF_GOT);
					msg.arg1 = mInfo.mIsForce;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(MSG_CODE_APP_NO_UPDATE_INF);
				}
			}
		}).start();
	}

	/**
	 * mHandler is static and replaced each time init runs; the MyHandler it holds keeps a
	 * reference to the activity that created it. mInfo is the latest update info, shared between
	 * worker threads and the main thread.
	 */
	private PopupWindow mCheckingDialog;
	private FeedbackDialog mDlg;
	private AppUtils.UpdateDialog mUpdateDialog;
	public static MyHandler mHandler;
	private AppUpdateHelper.AppUpdateInfoExtra mInfo;

	/**
	 * Acts on mInfo.mIsPatch. 0 sends the file at path straight to the package installer; 1 merges
	 * a patch on a worker thread; any other value does nothing. In both paths the activity
	 * finishes after the installer starts.
	 */
	private void updateSelf(final String path) {
		if (mInfo != null) {
			Log.d(TAG, "updateSelf, mInfo.mIsPatch = " + mInfo.mIsPatch);
			if (mInfo.mIsPatch == 0) {
				Log.d(TAG, "update file is not a patch");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File(path)),
						"application/vnd.android.package-archive");
				Log.d(TAG, "apk uri:" + Uri.fromFile(new File(path)));
				startActivity(intent);
				finish();
			} else if (mInfo.mIsPatch == 1) {
				Log.d(TAG, "get a update patch");
				new Thread(new Runnable() {

					@Override
					public void run() {

						final Context ctx = MainActivity.this;
						String pkgName = ctx.getPackageName();
						AppUpdateHelper updateHelper = AppUpdateHelper
								.instance(ctx);
						String md5 = updateHelper.getApkMD5(pkgName);
						// A different MD5 means the installed APK does not match the base the
						// patch was built for, so no merge happens and nothing is installed.
						if (!md5.equals(mInfo.mOldApkMd5)) {
							Log.w(TAG,
									"apk md5 is not equal that in update info!");
						} else {
							File patch = new File(path);
							GDiffPatcher patcher = new GDiffPatcher();
							PackageManager pm = ctx.getPackageManager();
							PackageInfo pi = null;
							try {
								pi = pm.getPackageInfo(getPackageName(),
										PackageManager.GET_SIGNATURES);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							if (pi != null) {
								// The installed APK is the merge source; the result goes to a file
								// named after the package, in the patch's directory.
								final String srcPath = pi.applicationInfo.publicSourceDir;
								File src = new File(srcPath);
								// merged apk is written next to the patch file.
								String targetPath = new File(path).getParent()
										+ File.separator + pi.packageName + ".apk";
								Log.d(TAG, "path merge target path:"
										+ targetPath);
								File dest = new File(targetPath);
								// The merge runs only if the target file exists or could be
								// created and both inputs exist; an IOException during the patch
								// returns before the installer starts.
								boolean isCreate = dest.exists();
								if (!isCreate) {
									try {
										isCreate = dest.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								if (isCreate && src.exists() && patch.exists()) {
									try {
										patcher.patch(src, patch, dest);
									} catch (IOException e) {
										e.printStackTrace();
										return;
									}
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setDataAndType(Uri.fromFile(dest),
											"application/vnd.android.package-archive");
									Log.d(TAG, "apk uri:"
											+ Uri.fromFile(new File(path)));
									startActivity(intent);
									finish();
								}
							}
						}
					}
				}).start();
			}
		}
	}

	/**
	 * A focusable popup centred on the decor view; it is stored in mCheckingDialog so
	 * menuCheckUpdate's posted runnable can dismiss it.
	 */
	@SuppressLint("InflateParams")
	private PopupWindow showCheckingWindow() {
		Logger.d(TAG, "showCheckingWindow");
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.pop_checking_dialog, null);
		mCheckingDialog = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mCheckingDialog.setOutsideTouchable(false);
		mCheckingDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		return mCheckingDialog;
	}

	/**
	 * First tries an explicit activity in another app's package; if starting it throws, it shows
	 * the in-app FeedbackDialog. That dialog is kept in mDlg so onBackPressed can close it.
	 */
	private void showFeedbackDialog() {
		try {
			Intent intent = new Intent();
			intent.setPackage("com.baidu.tieba");
			intent.setClassName("com.baidu.tieba",
					"com.baidu.tieba.frs.FrsActivity");
			intent.putExtra("name", "字体控");
			startActivity(intent);

			Toast.makeText(MainActivity.this, R.string.tieba_feedback_tips,
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			mDlg = new FeedbackDialog(this, R.style.MyDialog);
			mDlg.show();
		}
	}

	private DownladStateChangeListener mDowloadStateChangeListener;
	private DownloadProgressListener mDowloadProgressListener;

	/**
	 * New listeners are created on every call, and the fields keep only the latest, which is the
	 * one onDestroy unregisters. The dialog is shown and time-stamped only while the activity is
	 * in front; otherwise onResume shows it later.
	 */
	private AppUtils.UpdateDialog showUpdateWindow(int type) {
		Log.d(TAG, "showUpdateWindow, level = " + type + ", mIsSelfInFront = "
				+ mIsSelfInFront);
		mDowloadStateChangeListener = new DownladStateChangeListener();
		mDowloadProgressListener = new DownloadProgressListener();
		mUpdateDialog = AppUtils.getUpdateDlg(this, mInfo, type,
				mDowloadStateChangeListener,
				mDowloadProgressListener);

		if (mIsSelfInFront) {
			Store.setUpdateDlgShowTime(this, System.currentTimeMillis());
			mUpdateDialog.show();
		}
		return mUpdateDialog;
	}

	/**
	 * Handles, in order: an update dialog, then the feedback dialog, then double-press exit. Level
	 * 2 finishes the activity when its dialog is dismissed. For exit, the first press at t=0 shows
	 * a toast and exit ads; a second press at 4000 ms is under 10000 and finishes, while one at
	 * 12000 ms starts the cycle again.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		if (mUpdateDialog != null) {
			mUpdateDialog.dismiss();
			Log.d(TAG, "finish");
			if (mInfo != null && mInfo.mIsForce == 2) {
				this.finish();
			} else if (mUpdateDialog.mDownloadInPrgress) {
				Toast.makeText(MainActivity.this,
						R.string.update_downloading_toast_hide,
						Toast.LENGTH_SHORT).show();
			}
			mUpdateDialog = null;
		} else if (mDlg != null && mDlg.isShowing()) {
			mDlg.dismiss();
			mDlg = null;
		} else {
			long now = System.currentTimeMillis();
			if (now - mTouchTime >= mWaitTime) {
				Toast.makeText(MainActivity.this, R.string.exit_tips,
						Toast.LENGTH_SHORT).show();
				mTouchTime = now;
				ExitAds.showExitAds(this);
			} else {
				finish();
			}
		}
	}

	/**
	 * The layout listener removes itself on its first call, then sets each cell's minimum height
	 * to a third of the grid height; a 1200 px grid gives 400 px cells. The removal method was
	 * renamed in API 16, hence the version branch.
	 */
	private void initViews() {
		mAdapter = new GridAdapter(this);

		mGridView = (GridView) findViewById(R.id.board_grid);
		mGridView.setAdapter(mAdapter);
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							mGridView.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						} else {
							mGridView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
						mAdapter.setItemHeight(mGridView.getHeight() / 3);
					}

				});
		mGridView.setOnItemClickListener(this);

		mCatView = findViewById(R.id.board_cat);
		mCatView.setOnClickListener(this);
		mCatView.setOnLongClickListener(this);

		mTipsView = (TextView) findViewById(R.id.board_cat_tips);

		findViewById(R.id.board_more).setOnClickListener(this);

		// A cat hidden earlier stays hidden on every later launch, together with its tip view.
		if (Store.isHideCatForever(this)) {
			mCatView.setVisibility(View.INVISIBLE);
			mTipsView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * On the first click of any cell except the ad, the label switches from its first-time text to
	 * the regular one. The tools cell keeps its help label when the ads wall is off. The click is
	 * then dispatched by position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position != INDEX_AD && Store.isFirstBoardItem(this, position)) {
			// first click, switch to the regular label.
			Store.setFirstBoardItem(this, position);
			Holder h = (Holder) view.getTag();
			String[] labels = getResources().getStringArray(R.array.board_label);
			if (position != INDEX_TOOLS || Store.getShowAdsWall(this) == SHOW_ADS_WALL) {
				h.label.setText(labels[position]);
			}
		}

		switch (position) {
		case INDEX_STORE:
			StatisticsUtils.boardFontStoreClick(this, this.mLabels[position]);
			OldMainActivity.startOldMainActivity(this);
			break;
		case INDEX_AD:
			StatisticsUtils.boardAdsClick(this, this.mLabels[position]);
			// The new badge is hidden right away; handlerAdClick stores the ad data as seen, so
			// later getView calls keep it hidden.
			view.findViewById(R.id.board_icon_new).setVisibility(View.GONE);
			handlerAdClick();
			break;
		case INDEX_MY_FONTS:
			StatisticsUtils.boardMyFontClick(this, this.mLabels[position]);
			DiyFontListActivity.startActivity(this);
			break;
		case INDEX_CARD:
			StatisticsUtils.boardCardClick(this, this.mLabels[position]);
			TemplateActivity.startActivity(this);
			break;
		case INDEX_TOOLS:
			StatisticsUtils.boardToolClick(this, this.mLabels[position]);
			int wall = Store.getShowAdsWall(this);
			if (wall == SHOW_ADS_WALL) {
				FontUtils.showInstallRootDialog(this);
			} else {
				Intent help = new Intent();
				help.setClass(this, HelpActivity.class);
				startActivity(help);
			}
			break;
		case INDEX_APP_FONT:
			StatisticsUtils.boardXposedClick(this, this.mLabels[position]);
			Utils.launchInstaller(this);
			break;
		}
	}

	/**
	 * Stores the ad data as seen before checking the type, so even an ad with an empty type clears
	 * the badge. Known type strings go to their handlers; any other type is treated as an intent
	 * URI.
	 */
	private void handlerAdClick() {
		if (mAdsInfo != null) {
			Store.setPreAdsData(this, mAdsInfo.mData);
			if (TextUtils.isEmpty(mAdsInfo.mType)) {
				return; // something error
			}

			StatisticsUtils.recommTopBannerClick(this, mAdsInfo.mSname,
					mAdsInfo.mDocId, 1);

			final String type = mAdsInfo.mType;
			if (type.equals("font")) {
				openFont();
			} else if (type.equals("url")) {
				openUrl();
			} else if (type.equals("board")) {
				openFontBoard();
			} else if (type.equals("category")) {
				openFontCategory();
			} else if (type.equals("app")) {
				DownloadReceiver.downloadAndInstallApp(this, mAdsInfo.mData,
						mAdsInfo.mTitle);
			} else {
				try {
					final Intent intent = Intent.parseUri(mAdsInfo.mData, 0);
					// Clearing the two grant flags means the started activity gets no URI
					// permission grants from this app, and clearing the selector makes the intent
					// resolve by its own fields. A URI that cannot be parsed is ignored.
					intent.setFlags(intent.getFlags()
							& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intent.setSelector(null);
					}
					startActivity(intent);
				} catch (URISyntaxException urise) {
				}
			}
		}
	}

	/**
	 * mData is the category name and mDocId its id; a non-numeric id falls back to category 1.
	 */
	private void openFontCategory() {

		String name = mAdsInfo.mData;
		int cateId = 1;
		try {
			cateId = Integer.parseInt(mAdsInfo.mDocId);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		Intent it = new Intent(this, CategoryAppListActivity.class);
		it.putExtra(CategoryAppListActivity.KEY_CATEGORY_NAME,
				name);
		it.putExtra(CategoryAppListActivity.KEY_CATEGORY_ID,
				cateId);
		this.startActivity(it);
		StatisticsUtils.categoryClick(this, 1, name);

	}

	/**
	 * The board id comes from mDocId, with 1 when it is not a number, and is passed to the list
	 * screen as a JSON string extra.
	 */
	private void openFontBoard() {
		Log.d(TAG, "Top Banner Item Clicked!");
		RecommTopicInfo topicInfo = new RecommTopicInfo();
		try {
			topicInfo.mBoardId = Integer.parseInt(mAdsInfo.mDocId);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			topicInfo.mBoardId = 1;
		}
		topicInfo.mName = mAdsInfo.mSname;
		Intent it = new Intent(MainActivity.this,
				RecommTopicAppListActivity.class);
		String detail = JSONParser.composeJSONObject(topicInfo).toString();
		Log.d(TAG, "detail: " + detail);
		it.putExtra("com.brinonix.sjztk.RECOMMTOPIC_INFO", detail);
		startActivity(it);
	}

	/**
	 * Forum URLs first try the forum app's activity. Any other URL, or a failed launch, falls back
	 * to a VIEW intent on the raw URL.
	 */
	private void openUrl() {
		Log.d(TAG, "Top Banner Item Clicked!1111");
		boolean isTb = false;
		if (isTieba(mAdsInfo.mData)) {
			try {
				Intent intent = new Intent();
				intent.setPackage("com.baidu.tieba");
				intent.setClassName("com.baidu.tieba",
						"com.baidu.tieba.frs.FrsActivity");
				intent.putExtra("name", "字体控");
				startActivity(intent);
				isTb = true;
			} catch (Exception e) {
			}
		}
		if (!isTb) {
			try {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(mAdsInfo.mData);
				intent.setData(content_url);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the plain http prefix matches, so an https forum URL takes the generic VIEW path.
	 */
	private boolean isTieba(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		return url.startsWith("http://tieba.baidu.com");
	}

	/**
	 * Start font detail when user clicks the ads item.
	 */
	private void openFont() {
		// The clone keeps mAdsInfo's icon URL intact while it is blanked for the JSON. That JSON
		// is only logged; the detail screen receives just the doc id and download id 0.
		Log.d(TAG, "Top Banner Item Clicked!!!!");
		Intent it = new Intent(this, FontDetailActivity.class);
		try {
			AdsInfo tmp = (AdsInfo) mAdsInfo.clone();
			tmp.mIconUrl = "";
			String detail = JSONParser.composeJSONObject(tmp).toString();
			int position = 1;
			Log.d(TAG, "banner position = " + position + ", detail: " + detail);
			it.putExtra("com.calvilor.gamecenter.DETAIL_DOCID", tmp.mDocId);
			it.putExtra("com.calvilor.gamecenter.DOWNLOAD_ID", 0);
			startActivity(it);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void taskStarted(HttpTask task) {

	}

	@Override
	public void taskProgress(HttpTask task, Progress progress) {

	}

	/**
	 * Dispatches by request type. 131: ads-wall flag and board ad. 101: root info. 14: splash
	 * state. 16: package URL. 130: group key. 132: exit ads. 112: server configs. Most results are
	 * persisted in Store rather than kept in fields.
	 */
	@Override
	public void taskCompleted(final HttpTask task, Response obj) {
		Log.d(TAG, "get package game check response, type: "
				+ obj.getRequestType());
		if (obj.getRequestType() == 131) {
			final ArrayList<Object> list = obj.get_data();
			if (list.size() >= 1) {
				// Element 0 is the ads-wall flag; the adapter is refreshed only when it changes,
				// which swaps the tools cell between tools and help.
				final Integer wall = (Integer) list.get(0);
				if (Store.getShowAdsWall(this) != wall) {
					Store.setShowAdsWall(this, wall);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			if (list.size() > 1) {
				AdsInfo ads = (AdsInfo) list.get(1);
				// An intent-type ad is dropped when its URI cannot be parsed or no activity
				// resolves it, so the cell is never offered an intent that cannot start.
				if (ads.mType.equals("intent")) {
					try {
						final Intent intent = Intent.parseUri(ads.mData, 0);
						ResolveInfo info = getPackageManager().resolveActivity(
								intent, 0);
						if (info == null) {
							ads = null;
						}
					} catch (URISyntaxException e) {
						ads = null;
					}
				}
				// The cached ad is overwritten with its JSON, or with an empty string when the
				// reply has no usable ad, so the next onCreate starts from the same state.
				if (ads == null) {
					Store.setBoardAds(this, "");
				} else {
					Store.setBoardAds(this,
						JSONParser.composeAds(ads).toString());
				}
				showBoardAds(ads);
			} else {
				Store.setBoardAds(this, "");
				showBoardAds(null);
			}
		} else if (obj.getRequestType() == 101) {
			final ArrayList<Object> list = obj.get_data();
			if (list.size() == 0) {
				Store.clearRootTips(this);
			} else {
				RootInfo info = (RootInfo) list.get(0);
				if (info != null) {
					Store.setRootInfo(this, info);
				} else {
					Store.clearRootTips(this);
				}
			}
		} else if (obj.getRequestType() == 14) {
			final ArrayList<Object> list = obj.get_data();
			Logger.d(TAG, "REQ_SPLASH list.size(): " + list.size());
			if (list.size() != 0) {
				// State 0 resets to the default splash, 1 keeps the current one, and 2 downloads
				// the image at the new URL; other states are only logged.
				SplashInfo info = (SplashInfo) list.get(0);
				if (info.getState() == 0) {// Change to default
					Log.d(TAG, "splash picture restore default!");
					clearSplashPicture(this);
				} else if (info.getState() == 1) {// Not changed
					Log.d(TAG, "splash picture unchanged!");
				} else if (info.getState() == 2) {// Changed to new one
					Log.d(TAG, "splash picture changes to new one!");
					if (info.getImgUrl() == null) {
						Log.d(TAG, "splash picture img url is null!");
					} else {
						saveSplashPicture(this, info.getImgUrl());
					}
				} else {
					Log.d(TAG, "splash picture state not handled! State is "
							+ info.getState());
				}
			}
		} else if (obj.getRequestType() == 16) {
			final ArrayList<Object> list = obj.get_data();
			Logger.d(TAG, "REQ_PACKAGE_URL list.size(): " + list.size());
			if (list.size() != 0) {
				String packageUrl = (String) list.get(0);
				if (!TextUtils.isEmpty(packageUrl)) {
					Store.setGameCenterPackageUrl(this, packageUrl);
				}
			}
		} else if (obj.getRequestType() == 130) {
			final ArrayList<Object> list = obj.get_data();
			Logger.d(TAG, "REQ_PACKAGE_URL list.size(): " + list.size());
			if (list.size() != 0) {
				String qqUrl = (String) list.get(0);
				if (!TextUtils.isEmpty(qqUrl)) {
					Store.setQQUrl(this, qqUrl);
				}
			}
		} else if (obj.getRequestType() == 132) {
			final ArrayList<Object> list = obj.get_data();
			Log.d(TAG, "ads size: " + list.size());
			if (list != null) {
				// A reply of any size other than one, zero included, is passed to Store as it is.
				if (list.size() != 1)
					Store.updateExitAds(this, list);
				else {
					// a single element holds the nested ads list.
					ArrayList<Object> adslist = (ArrayList<Object>) (list
							.get(0));
					Store.updateExitAds(this,
										adslist);
				}
			}
		} else if (obj.getRequestType() == 112) {
			final ArrayList<Object> list = obj.get_data();
			Logger.d(TAG, "REQ_CONFIGS list.size(): " + list.size());
			if (list.size() != 0) {
				ServerConfigs serverconfigs = (ServerConfigs) list.get(0);
				if (serverconfigs != null) {
					Store.setServerConfigs(this, JSONParser
							.composeServerConfig(serverconfigs).toString());
				}
			}
		}
	}

	/**
	 * Show board ads item.
	 * 
	 * @param adsInfo
	 *            the new ads item.
	 */
	private void showBoardAds(AdsInfo adsInfo) {
		// When both the current and the new ad are null, nothing changes; otherwise AdsInfo.equals
		// decides whether to replace the ad and redraw the grid.
		if (mAdsInfo == null || !mAdsInfo.equals(adsInfo)) {
			mAdsInfo = adsInfo;
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The && short-circuits: if clearing the image path fails, the URL is left alone and false is
	 * returned.
	 */
	public boolean clearSplashPicture(Context ctx) {
		boolean res = true;
		res = res && Store.clearCachedSplashImgPath(ctx);
		res = res && Store.clearCachedSplashUrl(ctx);
		return res;
	}

	/**
	 * The URL is stored at once, but the image path only once the download completes. The
	 * SmartImageView is never attached to a window and serves only to fetch and cache the image.
	 */
	public void saveSplashPicture(final Context ctx, final String splashUrl) {
		SmartImageView imgView = new SmartImageView(ctx);
		imgView.setImageUrl(splashUrl, new SmartImageTask.OnCompleteListener() {
			@Override
			public void onComplete(String cachePath) {
				Log.d(TAG, "cachePath : " + cachePath);
				Store.setCachedSplashImgPath(ctx, cachePath);
			}
		});
		Store.setCachedSplashUrl(ctx, splashUrl);
	}

	static class Holder {
		public SmartImageView icon;
		public TextView label;
		public ImageView newIcon;
	}

	/**
	 * Binds the six board cells. Icon slot 1 is 0 because the ad cell gets its icon from the ad's
	 * URL, and setBackgroundResource(0) clears any recycled background.
	 */
	class GridAdapter extends BaseAdapter {
		private int[] mIcons;
		private LayoutInflater mInflater;
		private Context mContext;
		private String[] mLabels;
		private String[] mFirstLabels;

		private int mHeight;

		public GridAdapter(Context ctx) {
			mContext = ctx;
			mFirstLabels = ctx.getResources().getStringArray(
					R.array.board_label_first);
			mLabels = ctx.getResources().getStringArray(R.array.board_label);
			mInflater = LayoutInflater.from(ctx);
			mIcons = new int[] { R.drawable.ic_board_online_fonts, 0,
					R.drawable.ic_board_my_fonts,
					R.drawable.ic_board_app_fonts, R.drawable.ic_board_card,
					R.drawable.ic_board_tools, };
		}

		/**
		 * Triggers a rebind so every visible cell picks up the new minimum height.
		 */
		public void setItemHeight(int height) {
			mHeight = height;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return COUNT;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.board_item, parent,
						false);
				Holder holder = new Holder();
				holder.icon = (SmartImageView) convertView
						.findViewById(R.id.board_icon);
				holder.label = (TextView) convertView
						.findViewById(R.id.board_icon_label);
				holder.newIcon = (ImageView) convertView
						.findViewById(R.id.board_icon_new);
				convertView.setTag(holder);
			}
			// Visibility is reset because a recycled view may have been hidden as an empty ad
			// cell.
			convertView.setVisibility(View.VISIBLE);
			Holder h = (Holder) convertView.getTag();

			if (mHeight > 0) {
				convertView.setMinimumHeight(mHeight);
			}
			if (Store.isFirstBoardItem(mContext, position)) {
				h.label.setText(mFirstLabels[position]);
			} else {
				h.label.setText(mLabels[position]);
			}

			h.newIcon.setVisibility(View.GONE);
			h.icon.setBackgroundResource(mIcons[position]);
			// The badge shows, and animates if its drawable is Animatable, only when the ad data
			// differs from the data last clicked. Without an ad the cell becomes INVISIBLE, not
			// GONE, so it keeps its place in the grid.
			if (position == INDEX_AD) {
				if (mAdsInfo != null && !TextUtils.isEmpty(mAdsInfo.mData)) {

					String predata = Store.getPreAdsData(mContext);
					System.out.println("................. " + predata + " \n..... "
							+ mAdsInfo.mData);
					if (TextUtils.isEmpty(mAdsInfo.mData)) {
						h.newIcon.setVisibility(View.GONE);
					} else if (predata != null
							&& predata.equals(mAdsInfo.mData)) {
						h.newIcon.setVisibility(View.GONE);
					} else {
						h.newIcon.setVisibility(View.VISIBLE);
						Drawable drawable = h.newIcon.getDrawable();
						if (drawable instanceof Animatable) {
							((Animatable) drawable).start();
						}
					}
					convertView.setVisibility(View.VISIBLE);
					h.icon.setToBackground();
					h.icon.setIconImageUrl(mAdsInfo.mIconUrl);
					h.label.setText(mAdsInfo.mTitle);
				} else {
					convertView.setVisibility(View.INVISIBLE);
				}
			} else if (position == INDEX_TOOLS) {
				// show help instead of tools when the ads wall is off.
				int wall = Store.getShowAdsWall(mContext);
				if (wall != SHOW_ADS_WALL) {
					h.label.setText(R.string.help);
					h.icon.setBackgroundResource(R.drawable.ic_board_faq);
				}
			}
			return convertView;
		}
	}

	/**
	 * Forwards a percentage only when the download id matches the one the current update dialog is
	 * tracking.
	 */
	public class DownloadProgressListener implements
			DownloadMgr.OnProgressChangeListener {

		@Override
		public void onProgressChanged(long downloadId, int percentage) {
			if (mUpdateDialog != null) {
				Log.d(TAG, "onProgressChanged, downloadId = " + downloadId
						+ ", percentage = " + percentage);

				if (downloadId == mUpdateDialog.mDownloadId) {
					mUpdateDialog.setProgress(percentage);
				}
			}

		}
	}

	public class DownladStateChangeListener implements
			DownloadMgr.OnStateChangeListener {

		public DownladStateChangeListener() {
		}

		/**
		 * On FINISH, for a download of this app's own package or of the recommended market
		 * package, it fills the progress bar and passes the file to updateSelf. updateSelf decides
		 * full install or patch from mInfo.
		 */
		@Override
		public void onStateChanged(long downloadId, DownloadMgr.Download download) {
			if (download != null) {
				DownloadMgr.Download.DownloadState state = download.getState();
				Log.d(TAG, "onStateChanged, downloadId = " + downloadId
						+ ", state = " + state);
				boolean isSelfDownload = download.mRankAppInfo != null
						&& download.mRankAppInfo.packageName != null
						&& download.mRankAppInfo.packageName
								.equals(MainActivity.this.getPackageName());

				boolean isRecMarketDownload = download.mRankAppInfo != null
						&& download.mRankAppInfo.packageName != null
						&& download.mRankAppInfo.packageName
								.equals(Store.getRecMarketPkgName(MainActivity.this
										.getApplicationContext()));

				if (state == DownloadMgr.Download.DownloadState.FINISH
						&& (isSelfDownload || isRecMarketDownload)) {
					if (mUpdateDialog != null) {
						mUpdateDialog.setProgress(100);
					}
					String path = download.getDownloadFileName();
					updateSelf(path);

				}

			}

		}
	}

	/**
	 * Created in init on the main thread, so messages sent from the update worker threads are
	 * handled on the main thread, where the dialog and toasts are shown.
	 */
	public static class MyHandler extends Handler {
		private MainActivity mActivity;

		public MyHandler(MainActivity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CODE_APP_NO_UPDATE_INF:
				Toast.makeText(mActivity, R.string.update_loading_toast_newest,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_CODE_APP_UPDATE_INF_GOT:

				int level = msg.arg1;
				mActivity.showUpdateWindow(level);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void taskFailed(HttpTask task, Throwable ex) {

	}

	@Override
	public void taskCancelled(HttpTask task) {

	}

	@Override
	public String getListenName() {
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.board_more:
			openMoreSettings();
			break;
		case R.id.board_cat:
			handleClickCat();
			break;
		}
	}

	/**
	 * Every click shows a tip at once. The 60 s window is measured from its first click and is not
	 * extended: clicks at 0 s and 59 s count together, and a click at 61 s resets the count to 1.
	 * More than 80 clicks in a window hide the cat for good.
	 */
	private void handleClickCat() {
		StatisticsUtils.boardTouchCatClick(this, "cat");

		showTips(true);
		long now = System.currentTimeMillis();
		if (now - mLastCatTouchTime > 60000) {
			mLastCatTouchTime = now;
			mCatTouchCount = 1;
		} else {
			mCatTouchCount++;
		}
		if (mCatTouchCount > 80) {
			mTipsView.setVisibility(View.INVISIBLE);
			mCatView.setVisibility(View.INVISIBLE);
			Store.hideCatForever(this);
		}
	}

	/**
	 * Consumes long presses on the cat; the drawer offer needs more than 20 clicks in a window
	 * that began under 60 s ago.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean handled = true;
		switch (v.getId()) {
		case R.id.board_cat:
			long now = System.currentTimeMillis();
			if (mCatTouchCount > 20 && now - mLastCatTouchTime < 60000) {
				showSwitchToDrawerDialog();
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * OK persists drawer mode, so later launches forward straight to OldMainActivity in onCreate.
	 * Cancel resets the count to 1, so another 20 or more clicks are needed before the next offer.
	 */
	private void showSwitchToDrawerDialog() {
		CustomDialog dialog = new CustomDialog.Builder(this).create();
		dialog.setTitle(R.string.dialog_drawer_title);
		dialog.setMessage(R.string.dialog_drawer_msg);
		dialog.setPositiveButton(getString(R.string.dialog_drawer_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Store.setUsingDrawer(MainActivity.this);
						OldMainActivity.startOldMainActivity(MainActivity.this);
						finish();
					}
				});
		dialog.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCatTouchCount = 1;
						dialog.dismiss();
					}
				});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * The adapter and listener are built once and reused; a new dialog is created on each open,
	 * and mDialog points to the latest one.
	 */
	@SuppressLint("InflateParams")
	private void openMoreSettings() {
		StatisticsUtils.boardMoreClick(this, "more");
		if (mMoreAdapter == null) {
			initMoreData();
		}
		Dialog dialog = new Dialog(this, R.style.MyDialog);
		GridView view = (GridView) LayoutInflater.from(this).inflate(
				R.layout.board_more_dialog, null);
		view.setAdapter(mMoreAdapter);
		view.setOnItemClickListener(mMoreListener);
		dialog.setContentView(view);
		mDialog = dialog;
		dialog.show();
	}

	/**
	 * The nine icons must line up with the label array, MoreAdapter.getCount, and cases 0 to 8 of
	 * handleMoreClicked, all in the same order.
	 */
	private void initMoreData() {
		mMoreLabels = getResources().getStringArray(R.array.board_more_settings);
		mMoreIcons = new int[] { R.drawable.ic_restore,
				R.drawable.ic_font_size, R.drawable.ic_rate,
				R.drawable.ic_tieba, R.drawable.ic_qq,
				R.drawable.ic_feedback, R.drawable.ic_faq,
				R.drawable.ic_install_type, R.drawable.ic_about, };
		mMoreAdapter = new MoreAdapter(this);
		mMoreListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}

				handleMoreClicked(position);
			}
		};
	}

	protected void handleMoreClicked(int position) {
		switch (position) {
		case 0: // "Restore to default.";
			StatisticsUtils.restoreFontClick(this, 0);
			// InstallFactory picks the installer that restores the default font.
			InstallFont installer=InstallFactory.getInstaller(getActivity());
			installer.restore(getActivity());
			break;

		case 1: // "Font Size";
			Intent it = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
			startActivity(it);
			break;
		case 2: // "Rate";
			JumpToCommentPage();
			break;
		case 3: // "Tieba";
			StatisticsUtils.tiebaClick(this, 3);
			openTieba();
			break;
		case 4: // "QQ";
			joinQQGroup(Store.getQQUrl(this));
			break;
		case 5: // "Suggestion";
			showFeedbackDialog();
			break;
		case 6: // "Faq";
			StatisticsUtils.menuHelpClick(this);
			Intent help = new Intent();
			help.setClass(this, HelpActivity.class);
			startActivity(help);
			break;
		case 7: // "安装模式";
			showInstallModelDialog();
			break;
		case 8: // "About";
			Intent intent = new Intent();
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * The stored model is preselected; choosing an entry dismisses the dialog and applies it at
	 * once.
	 */
	private void showInstallModelDialog() {
		StatisticsUtils.clickInstallModel(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				handleInstallModelClick(which);
			}
		};
		int checked = Store.getInstallModel(this);
		builder.setTitle(R.string.install_model_title);
		builder.setSingleChoiceItems(R.array.install_model, checked, listener);
		builder.create().show();
	}

	/**
	 * The choice is saved before any message is shown. Auto and root show nothing, and an unknown
	 * value leaves message at -1, so no dialog appears. The other models show a notice whose two
	 * buttons both just close it.
	 */
	private void handleInstallModelClick(int which) {
		Store.setInstallModel(this, which);
		int title = R.string.dialog_title;
		int message = -1;
		switch (which) {
		case InstallFactory.TYPE_AUTO:
		case InstallFactory.TYPE_ROOT:
			break;
		case InstallFactory.TYPE_SANSUNG:
			message = R.string.sansung_type_message;
			break;
		case InstallFactory.TYPE_HUAWEI:
			message = R.string.huawei_type_message;
			break;
		case InstallFactory.TYPE_XIAOMI:
			message = R.string.miui_type_message;
			break;
		}
		if (message != -1) {
			CustomDialog dialog = new CustomDialog.Builder(this).create();
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	}

	/**
	 * If the forum app's activity cannot be started, opens the TIEBA web address instead.
	 */
	private void openTieba() {
		try {
			Intent intent = new Intent();
			intent.setPackage("com.baidu.tieba");
			intent.setClassName("com.baidu.tieba",
					"com.baidu.tieba.frs.FrsActivity");
			intent.putExtra("name", "字体控");
			startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(TIEBA));
			startActivity(intent);
		}
	}

	/**
	 * Each cell is a TextView with its icon drawn above the text. It reads mMoreIcons and
	 * mMoreLabels, which initMoreData fills before creating this adapter.
	 */
	class MoreAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MoreAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return 9;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (convertView == null) ? (TextView) mInflater
					.inflate(R.layout.board_more_item, parent, false)
					: (TextView) convertView;
			view.setCompoundDrawablesWithIntrinsicBounds(0, mMoreIcons[position],
					0, 0);
			view.setText(mMoreLabels[position]);
			return view;
		}

	}

	/**
	 * Appends the stored key to a fixed join URI. It returns false and shows a toast when no
	 * activity can handle the URI.
	 */
	public boolean joinQQGroup(String key) {
		boolean flag = true;
		Intent intent = new Intent();
		intent.setData(Uri
				.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
						+ key));
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, R.string.qq_group_fail_tips, Toast.LENGTH_LONG)
					.show();
			flag = false;
		}
		return flag;
	}
	/**
	 * Returns this activity; used where the installer calls need an Activity.
	 */
	private Activity getActivity() {
		return this;
	}
}
