/*
 * Loads, updates and persists the UBC profile for one app id: which metric ids are collected,
 * their weight and item cap, an enable flag and an upload flow threshold in KB. The constructor
 * copies a bundled asset into internal storage when no per-app profile file exists. It then parses
 * that file into mProfile and seeds the byte threshold in Configuration on first use.
 * parseResponse parses a server reply into mParser and collects each Task's ResponseType into the
 * task queue. For type 3 it builds a fresh profile, swaps it in under mProfileMutex and rewrites
 * the file in the layout parseProfile reads; isValidMetric then checks metric ids against the
 * current profile.
 */
package com.baidu.yi.sdk.ubc.parser;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.yi.sdk.ubc.bean.AppManager;
import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.baidu.yi.sdk.ubc.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProfileManager {
	private final static String TAG = ProfileManager.class.getSimpleName();
	public static final String VER_DTD_TAG = "VerDTD";
	public static final String VER_DTD_VAL = "1.0";
	private final static String PRE_PROFILE = "ubcprofile.xml";
	private final static String PROFILE = "profile.xml";
	
	private Context mContext;
	/**
	 * Response types from the last parseResponse, in document order; null before any call, and
	 * null again if that call threw before the queue was assigned.
	 */
	private Queue<Integer> mTaskQ = null;
	/**
	 * DOM of the latest server response; parseGlobalSettings and getResponseList read it, so
	 * parseResponse must assign it before calling them.
	 */
	private XmlParser mParser = null;
	/**
	 * Locked only around the swap of mProfile in parseUpdateProfileResponse.
	 */
	private Object mProfileMutex = new Object();
	private UBCProfile mProfile = null;
	/**
	 * Cached result of getProfileFileName; the same name is used for the internal file and,
	 * prefixed with tmp_, for its temporary copy.
	 */
	private String mProfileFileName = null;
	int mAppId = -1;
	
	/**
	 * 构造函数，生成ProfileManager实例；若配置文件不存在，则先将配置文件拷贝到本地；
	 * 解析配置文件，设置相应的Metric项；
	 */
	public ProfileManager(Context context, int appid) {
		mContext = context;
		mAppId = appid;
			try {
				if (null != mContext) {
					loadPreconfigProfile();
				} else {
					Logger.e(TAG, "Cannot get server context");
				}
				// mProfile stays null when the context is null or no profile file could be read,
				// so the threshold seeding is skipped then.
				if (null != mProfile) {
					// 将new object扔到了getInstance，是否需要进行异常捕获
					Configuration registry = Configuration.getInstance(mContext);
					int local_mft = registry.getInt(mAppId, Configuration.KEY_MOBILE_FLOW_THERSHOLD);
					// A stored value of 0 is taken as first use; the profile holds KB and
					// Configuration holds bytes, e.g. FlowThreshold 200 stores 204800.
					if (0 == local_mft) {
						// 首次使用，从默认Profile获取上传流量阀值
						registry.setInt(mAppId, Configuration.KEY_MOBILE_FLOW_THERSHOLD,
								mProfile.getThroughputThreshold() * 1024/*KB to Byte*/);
					}
				}
			} catch (IOException e) {
				// The IOException comes from opening or closing files in loadPreconfigProfile; the
				// manager is still built, with whatever mProfile held by then.
				Logger.e(TAG, "IOException:" + e.getMessage());
			}
		Logger.d(TAG, "ProfileManager created");
	}

	/**
	 * 获取TaskQueue实例
	 * @return
	 */
	public Queue<Integer> getTaskQueue() {
		// Stays null until parseResponse has assigned a queue.
		if (null == mTaskQ) {
			Logger.d(TAG, "no task");
		}
		return mTaskQ;
	}

	/**
	 * 获取UBCProfile实例
	 * @return UBCProfile instance
	 */
	public UBCProfile getProfile() {
		return mProfile;
	}

	/**
	 * 初始化一个Profile实例
	 * 
	 * @param in
	 * @return
	 */
	public UBCProfile parseProfile(InputStream in) {
		// Filled while walking the children and discarded whenever null is returned.
		UBCProfile profile = new UBCProfile(); 
		try {
			final XmlParser parser = new XmlParser(in);
			// Expects the layout storeProfile writes: a <Profile> holding
			// <Settings><FlowThreshold>, an <EnableFlag> and any number of <Metric> children.
			final Node profileNode = parser.getNodeByTagName("Profile");
			if (null == profileNode) {
				Logger.e(TAG, "<Profile> not found");
				return null;
			} else {
				// 遍历并获取节点中的信息
				final NodeList nlist = profileNode.getChildNodes();
				if (null == nlist) {
					Logger.e(TAG, "<Profile> has no child nodes");
					return null;
				}
				for (int i = 0; i < nlist.getLength(); i++) {
					final Node item = nlist.item(i);
					final String nodeName = this.getNodeName(item);
					if (null != nodeName) {
						if (nodeName.equalsIgnoreCase("Settings")) {
							// FlowThreshold is in KB; an absent or empty value leaves the
							// profile's default threshold.
							final String val = parser.getTextContentsByTagName (item, "FlowThreshold");
							if (null != val && !val.isEmpty()) {
								profile.setThroughputThreshold(Integer
										.parseInt(val));
							}
						} else if (nodeName.equalsIgnoreCase("EnableFlag")) {
							final String val = getNodeValue(item);
							if (null != val && !val.isEmpty()) {
								// Boolean.parseBoolean gives true only for "true" in any case, so
								// any other non-empty text passes false.
								profile.enable(Boolean.parseBoolean(val));
							}
						} else if (nodeName.equalsIgnoreCase("Metric")) {
							final Metric metric = parseMetric(item);
							if (null != metric) {
								profile.addMetric(metric);
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			Logger.e(TAG, "<<< ParserConfigurationException >>>");
			return null;
		} catch (SAXException e) {
			Logger.e(TAG, "<<< SAXException >>>");
			return null;
		} catch (IOException e) {
			Logger.e(TAG, "<<< IOException >>>");
			return null;
		} 
		// A profile is returned even when no child matched, so a non-null result does not mean any
		// metric was found.
		return profile;
	}

	/**
	 * 根据server返回的respone，获取task和相关内容
	 * 
	 * @param in
	 *            respone xml
	 * @return
	 */
	public boolean parseResponse(InputStream in) {
		boolean ret = false;
		if (null == in) {
			Logger.e(TAG, "parameter is null");
			return ret;
		}

		// State from an earlier response is dropped first, so a failed parse leaves getTaskQueue
		// returning null rather than stale tasks.
		if (null != mParser) {
			mParser = null;
		}
		if (null != mTaskQ) {
			mTaskQ.clear();
			mTaskQ = null;
		}
		try {
			// The stream is consumed once here; the in argument passed on below is only
			// null-checked by those methods, which read mParser instead.
			mParser = new XmlParser(in);
			parseGlobalSettings(in);
			Queue<Node> responses = getResponseList(in);
			mTaskQ = getTaskList(responses);
			Logger.d(TAG, "how many responses in task = " + mTaskQ.size());
			ret = true;
		} catch (Exception e) {
			Logger.d(TAG, e.getMessage());
		}

		return ret;
	}

	/**
	 * 根据metricId判断是否为合法条目
	 * 
	 * @param metricId
	 *            metric ID, 0xFFFFFFFF
	 * @return 合法（生效）的metric返回true，否则返回false
	 */
	public boolean isValidMetric(long metricId) {
		// True only when a profile is loaded and enabled and its metrics map has metricId as a
		// key; the long is boxed to Long for the lookup.
		boolean result = false;
		Logger.d(TAG, "isValidMetric(" + String.format("0x%08x", metricId) + ")?");
		if (null == mProfile) {
			Logger.e(TAG, "cannot get profile instance");
			return result;
		}

		if (false == mProfile.isEnabled()) {
			Logger.d(TAG, "profile is disabled now");
			return result;
		}

		final HashMap<Long, Metric> metrics = 
				mProfile.getMetricsMap();
		if (null == metrics) {
			Logger.e(TAG, "cannot get metrics map");
			return result;
		}

		if (true == metrics.containsKey(metricId)) {
			Logger.d(TAG, "valid metric");
			result = true;
		} else {
			Logger.d(TAG, "invalid metric");
		}

		return result;
	}
	
	/**
	 * Meta信息的设置
	 * @param in
	 */
	private void parseGlobalSettings(InputStream in) {
		Logger.d(TAG, "enter parseGlobalSettings");
		if (null == in) {
			Logger.e(TAG, "parameter is null");
			return;
		}
		final NodeList global_settings = mParser.getNodeListByTagName("GlobalSettings");
		if (null == global_settings) {
			Logger.d(TAG, "no global settings at this time");
			return;
		} else {
			Logger.d(TAG, global_settings.getLength() + " items in GlobalSettings");
		}
		if (global_settings.getLength() == 0) {
			Logger.d(TAG, "no GlobalSettings in this response");	
			return;
		}
		// Only the first <GlobalSettings> element is used; any further ones are ignored.
		final Node settings = global_settings.item(0);
		final NodeList nl = settings.getChildNodes();
		if (nl == null) {
			Logger.e(TAG, "no settings in <GlobalSettings>");
			return;
		}
		
		// TODO... 处理不同GlobalSetting
		for (int i = 0; i < nl.getLength(); i ++) {
			Node item = nl.item(i);
			String settingName = getNodeName(item);
			if (settingName == null) {
				continue;
			}
			if (settingName.equalsIgnoreCase("Register")) {
				String settingVal = getNodeValue(item);
				if (settingVal != null) {
					// The Register value is only parsed and logged; non-numeric text throws
					// NumberFormatException up to parseResponse.
					int register = Integer.parseInt(settingVal);
					Logger.d(TAG, "Register status: " + register);
				}
			}
		}
		Logger.d(TAG,"leave parseGlobalSettings");
	}

	/**
	 * 获取responses
	 * @param in
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private Queue<Node> getResponseList(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		// Takes every element named Task from mParser, in document order; the name check below
		// keeps only Task nodes in the queue.
		final NodeList nlist = mParser.getNodeListByTagName("Task");
		final Queue<Node> ret = new LinkedList<Node>();
		if (null == nlist) {
			Logger.e(TAG, "<Task> not found");
			// An empty queue rather than null, so getTaskList then returns an empty task queue.
			return ret;
		}

		Logger.d(TAG, "task number of xml is " + nlist.getLength());
		if (nlist.getLength() > 0) {
			for (int i = 0; i < nlist.getLength(); i++) {
				final Node item = nlist.item(i);
				final String nodeName = getNodeName(item);
				if (null != nodeName) {
					if (nodeName.equalsIgnoreCase("Task")) {
						ret.offer(item);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * 根据任务的类型来调用不同的parser函数
	 * 
	 * @param responses
	 * @return
	 */
	private Queue<Integer> getTaskList(Queue<Node> responses) {
		Node response = null;
		final Queue<Integer> tasks = new LinkedList<Integer>();
		// Drains responses; each ResponseType under a Task's <Header> is appended whether or not
		// the type is handled. A Task with ResponseType 3 yields [3] and also replaces the
		// profile, while type 5 yields [5] and is only logged.
		for (;;) {
			response = responses.poll();
			if (null == response) {
				return tasks;
			}

			// 为什么每次都要重新获得一遍nodelist，是否仅在使用之前获取
			final NodeList nlist = response.getChildNodes();
			if (null == nlist) {
				Logger.e(TAG, "node list is null");
				continue;
			}
			for (int i = 0; i < nlist.getLength(); i++) {
				Node item = nlist.item(i);
				final String nodeName = getNodeName(item);
				if (null != nodeName) {
					if (nodeName.equalsIgnoreCase("Header")) {
						final NodeList nl = item.getChildNodes();
						if (null == nl) {
							Logger.e(TAG, "node list is null");
						} else {
							for (int j = 0; j < nl.getLength(); j++) {
								item = nl.item(j);
								final String name = getNodeName(item);
								if (null != name) {
									if (name.equalsIgnoreCase("ResponseType")) {
										final String val = getNodeValue(item);
										if (null != val) {
											int type = Integer.parseInt(val);
											Logger.d(TAG, "ResponseType = "
													+ type);
											tasks.offer(type);
											switch (type) {
											case 3:
												// update profile task
												parseUpdateProfileResponse(response);
												Logger.d(TAG, "parseUpdateProfileResponse()");
												break;
											default:
												Logger.e(TAG, "Invalid task type - " + type);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Parse "updateprofile" response.
	 * 
	 * @param tree
	 * @return
	 */
	private boolean parseUpdateProfileResponse(Node tree) {
		boolean ret = false;
		if (null == tree) {
			Logger.e(TAG, "parameter is null");
			return ret;
		}

		final UBCProfile profile = new UBCProfile();
		// Stays 0 when <ProfileVersion> is absent, empty or not a number, and 0 is then stored as
		// the version.
		int version = 0; 

		final NodeList nlist = tree.getChildNodes();
		if (null != nlist) {
			for (int i = 0; i < nlist.getLength(); i++) {
				final Node item = nlist.item(i);
				final String nodeName = getNodeName(item);
				if (null != nodeName) {
					if (nodeName.equalsIgnoreCase("Body")) {
						final NodeList nl = item.getChildNodes();
						if (null == nl) {
							Logger.e(TAG, "node list is null");
						} else {
							for (int j = 0; j < nl.getLength(); j++) {
								final Node subitem = nl.item(j);
								final String name = getNodeName(subitem);
								if (null != name) {
									if (name.equalsIgnoreCase("ProfileVersion")) {
										if (subitem.hasChildNodes() == true) {
											final String val = subitem.getFirstChild().getNodeValue();
											if (null != val) {
												try {
													version = Integer.parseInt(val);
													Logger.d(TAG, "profile version is " + val);
												} catch (NumberFormatException e) {
													Logger.d(TAG, "profile version is eorro!" + val);
												}
											}
										}
									} else if (name.equalsIgnoreCase("Settings")) {
										final NodeList gnl = subitem.getChildNodes();
										if (null == gnl) {
											Logger.e(TAG, "node list is null");
										} else {
											for (int k = 0; k < gnl.getLength(); k++) {
												final Node gsubitem = gnl.item(k);
												final String gname = getNodeName(gsubitem);
												if (null != gname) {
													if (gname.equalsIgnoreCase("FlowThreshold")) {
														final String val = getNodeValue(gsubitem);
														if (null != val) {
															// FlowThreshold is in KB, the same unit parseProfile
															// reads.
															profile.setThroughputThreshold(Integer.parseInt(val));
														}
													}
												}
											}
										}
									} else if (name.equalsIgnoreCase("Metric")) {
										Metric metric = parseMetric(subitem);
										if (null != metric) {
											Logger.d(TAG,
													"add metric "
															+ String.format(
																	"0x%08x",
																	metric.id));
											profile.addMetric(metric);
										} else {
											Logger.e(TAG, "<Metric/> found");
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			Logger.e(TAG, "node list is null");
			return ret;
		}

		// onUpdateProfile must run before the old profile is cleared, since it reads the old
		// metrics for logging and for the storage capacities.
		synchronized (mProfileMutex) {
			Logger.d(TAG, "start to re-organize metric items");
			onUpdateProfile(mProfile, profile);
			if (null != mProfile) {
				mProfile.clear();
			}
			mProfile = profile;
			// The new profile is enabled whatever the response says, as the Body parsing reads no
			// EnableFlag.
			mProfile.enable(true);
			Logger.d(TAG, "start to save updated profile");
			// Persisting here makes the next constructor run load this profile instead of copying
			// the asset again.
			storeProfile();
			Configuration registry = Configuration.getInstance(mContext); /*保存profile_version*/
			registry.setInt(mAppId, Configuration.KEY_PROFILE_VERSION, version);
		}

		ret = true;

		return ret;
	}

	/**
	 * 根据&lt;Metric&gt;获取Metric实例
	 * 
	 * @param node
	 * @return
	 */
	private Metric parseMetric(Node node) {
		if (null == node) {
			Logger.d(TAG, "parameter is null");
			return null;
		}
		// Fields whose element is missing keep Metric's defaults, and a metric without <MetricId>
		// is still returned.
		final Metric metric = new Metric();
		final NodeList nlist = node.getChildNodes();
		if (null == nlist) {
			Logger.e(TAG, "node list is null");
		} else {
			for (int j = 0; j < nlist.getLength(); j++) {
				Node item = nlist.item(j);
				String nodeName = getNodeName(item);
				if (null == nodeName) {
					continue;
				}
				// Whitespace between elements arrives as text nodes named #text, which carry no
				// setting.
				if (item.getNodeType() == Node.TEXT_NODE) {
					// ignore this one.
					continue;
				}
				if (nodeName.equalsIgnoreCase("MetricId")) {
					String val = getNodeValue(item);
					if (null != val) {
						// MetricId is hex, e.g. "0x0001A" is stripped to "00001A" and gives 26.
						metric.id = toDecNumber(val, 16);
					}
				} else if (nodeName.equalsIgnoreCase("Weight")) {
					String val = getNodeValue(item);
					if (null != val) {
						metric.weight = toDecNumber(val, 10);
					}
				} else if (nodeName.equalsIgnoreCase("MaxItem")) {
					// Read maximum number of items allowed for this event;
					// A maxItem value less than or equal to zero means
					// no limitation.
					String val = getNodeValue(item);
					if (null != val) {
						metric.maxItem = toDecNumber(val, 10);
						// E.g. MaxItem 0 or -1 becomes Integer.MAX_VALUE, which storeProfile
						// writes back as 2147483647 and later reads as the same no-limit value.
						if (metric.maxItem <= 0) {
							metric.maxItem = Integer.MAX_VALUE;
						}
					}
				}
			}
			return metric;
		}
		return metric;
	}


	/**
	 * 将UBCProfileManager的数据写入xml
	 * @return
	 */
	private boolean storeProfile() {
		// create a document
		boolean ret = true;
		// Only a loaded profile is written, so a failed parse never overwrites the file with an
		// empty one.
		if (null == mProfile) {
			Logger.d(TAG, "profile instance is empty");
			return false;
		}

		Document doc = null;
		try {
			doc = XmlParser.createDocument();
			// Mirrors parseProfile's layout, with MetricId written as 0x%08x so toDecNumber reads
			// it back; MetricType is written but parseMetric does not read it.
			final Element requestElmt = XmlParser.createElement(doc, "Profile");
			final Element profileElmt = XmlParser.createElement(doc, "Settings");
			XmlParser.appendChild(profileElmt, "FlowThreshold", String.valueOf(mProfile.getThroughputThreshold()), doc);
			XmlParser.appendChild(requestElmt, profileElmt);
			// metrics defined in profile
			final HashMap<Long, Metric> metrics = mProfile.getMetricsMap();
			for (Metric metric : metrics.values()) {
				final Element metricElmt = XmlParser.createElement(doc, "Metric");
				XmlParser.appendChild(metricElmt, "MetricId", 
						String.format("0x%08x", metric.id), doc);
				XmlParser.appendChild(metricElmt, "MetricType", 
						String.valueOf(metric.type),doc );
				XmlParser.appendChild(metricElmt, "Weight", 
						String.valueOf(metric.weight), doc);
				XmlParser.appendChild(metricElmt, "MaxItem",
						String.valueOf(metric.maxItem), doc);
				XmlParser.appendChild(requestElmt, metricElmt);
			}
			// profile enabled flags
			XmlParser.appendChild(requestElmt, "EnableFlag",
					mProfile.isEnabled() ? "true" : "false", doc);
			XmlParser.appendChild(doc, requestElmt);
		} catch (ParserConfigurationException e1) {
			Logger.d(TAG, "ParserConfigurationException"
					+ e1.getMessage());
			return false;
		}

		if (null != doc) {
			try {
				mProfileFileName = getProfileFileName();
				// Writing to tmp_ first and renaming over the real file keeps the previous profile
				// intact if the transform fails partway.
				File temp = mContext.getFileStreamPath("tmp_" + mProfileFileName);
				XmlParser.transformToFile(temp, doc);
				
				File original = mContext.getFileStreamPath(mProfileFileName);
				boolean r = temp.renameTo(original);
				if (!r) {
					Logger.e(TAG, "Could not rename " + temp.getName() + " to " + original.getName() + "!!!");
				}
				// After a failed rename the temporary copy is removed and the old file stays in
				// place.
				if (temp.exists()) {
					temp.delete();
				}
			} catch (TransformerException e1) {
				Logger.d(TAG, "TransformerException"
						+ e1.getMessage());
				return false;
			}
		}

		return ret;
	}

	/**
	 * 根据APPID判断配置文件后缀
	 * 
	 * @return
	 */
	private String getProfileFileName() {
		// The name is computed once per instance and reused afterwards.
		if (!TextUtils.isEmpty(mProfileFileName)) {
			return mProfileFileName;
		}
		mProfileFileName = AppManager.ConsistAppIDName(mAppId, PROFILE);
		if (TextUtils.isEmpty(mProfileFileName)) {
			// Falls back to the plain profile.xml name when AppManager yields an empty name for
			// this app id.
			mProfileFileName = PROFILE;
		}
		return mProfileFileName;
	}

	/**
	 * 如果profile xml的内部文件不存在，则从asset中读取
	 * @throws IOException
	 */
	private void loadPreconfigProfile() throws IOException {
		mProfileFileName = getProfileFileName();
		final File profileFile = mContext.getFileStreamPath(mProfileFileName);
		// Only the first run for an app id copies the asset; later runs parse the stored copy,
		// which type-3 responses may have rewritten.
		if (!profileFile.exists()) {
			// load preconfigured settings by resource
			populatePreconfigProfile(mProfileFileName);
		}
		// parse profile file if exists no matter new created or not
		if (!profileFile.exists()){
			return;
		}
		final InputStream is = new FileInputStream(mContext.getFileStreamPath(mProfileFileName));
		final UBCProfile profile;
		try {
			profile = parseProfile(is);
		} finally {
			// The stream is closed even when parsing fails.
			is.close();
		}
		if (null != profile) {
			Logger.d(TAG, "preconfig profile loaded successfully");
			if (null != mProfile) {
				mProfile.clear();
			}
			mProfile = profile;
		} else {
			Logger.e(TAG, "preconfig profile loaded failed!!");
		}
	}

	/**
	 * 将asset中的xml拷贝一份到内部存储区
	 * @param fileName
	 * @throws IOException
	 */
	private void populatePreconfigProfile(String fileName) throws IOException {
		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		try {
			is = mContext.getAssets().open(PRE_PROFILE);
			bis = new BufferedInputStream(is);
			final File profile = mContext.getFileStreamPath(fileName);
			fos = new FileOutputStream(profile);
			// save to local disk file
			byte[] temp = new byte[512];
			// Copies in 512-byte chunks until read returns -1, then flushes.
			for (;;) {
				int r = bis.read(temp);
				if (r != -1) {
					fos.write(temp, 0, r);
				} else {
					fos.flush();
					break;
				}
			}
		} catch (IOException e) {
			// The copy failure is swallowed here; the caller notices it only through the missing
			// file.
			Logger.e(TAG, "IOException:" + e.getMessage());
			// a partial copy would pass for the profile from now on
			mContext.getFileStreamPath(fileName).delete();
		} finally {
			// A failure while closing is not caught and reaches the caller as IOException.
			if (null != fos) {
				fos.close();
			}
			if (null != bis) {
				bis.close();
			}
			if (null != is) {
				is.close();
			}
		}
	}

	/**
	 * Converts decimal or hex text to int; any other radix returns 0. parseInt still limits the
	 * result to int range, so hex above 7FFFFFFF throws NumberFormatException.
	 */
	private static int toDecNumber(String number, int numberSystem) {
		int ret = 0;
		if (null != number) {
			switch (numberSystem) {
			case 10:
				ret = Integer.parseInt(number);
				break;
			case 16:
				// keep only decimal and hex digits
				String temp = number.replaceAll("[\\D&&[^a-fA-F]]", "");
				// A "0x" prefix loses its x but keeps a leading zero that does not change the
				// value; text with nothing left after stripping makes parseInt throw.
				ret = Integer.parseInt(temp, 16);
				break;
			}
		}

		return ret;
	}

	/**
	 * Applies the side effects of a profile change: StorageManager capacities move from old to new
	 * metrics only when an old profile exists. The byte threshold is rewritten only when it
	 * differs, e.g. FlowThreshold 500 gives 512000 bytes.
	 */
	private void onUpdateProfile(UBCProfile profile, UBCProfile newProfile) {
		Configuration registry = Configuration.getInstance(mContext);
		StorageManager storageMgr = StorageManager.getInstance(mContext);
		if (null == newProfile) {
			Logger.e(TAG, "newProfile is null");
			return;
		}

		if (null != profile) {
			Logger.d(TAG, "current profile contains:");
			final HashMap<Long, Metric> items = profile.getMetricsMap();
			// Logging the outgoing metric ids helps compare them with the incoming profile.
			for (long k : items.keySet()) {
				Logger.d(TAG, String.format("metric : 0x%08x", k));
			}
			
			storageMgr.setCapacitys(mAppId, profile, newProfile);
		}
		
		// 从新的Profile中获取最新设定的流量阀值（单位：byte）
		int local_mft = registry.getInt(mAppId, Configuration.KEY_MOBILE_FLOW_THERSHOLD);
		if (local_mft != newProfile.getThroughputThreshold() * 1024) {
			// 正常下，先获取流量阀值进行比较，相同则表示无变化，无需更新
			registry.setInt(mAppId, Configuration.KEY_MOBILE_FLOW_THERSHOLD,
					newProfile.getThroughputThreshold() * 1024/*KB to Byte*/);
			Logger.d(TAG, "update net throughput threshold " + newProfile.getThroughputThreshold() * 1024);
		}
	}

	/**
	 * Returns the DOM name; text nodes give #text, so the callers' name comparisons pass over
	 * them.
	 */
	private String getNodeName(Node item) {
		if (null == item) {
			Logger.e(TAG, "node is null");
		}
		String nodeName = item.getNodeName();
		if (null == nodeName) {
			Logger.e(TAG, "node name is null");
		}
		return nodeName;
	}

	/**
	 * Returns the first child's value, i.e. the text of <X>text</X>; it is null for an empty
	 * element or for one whose first child is an element.
	 */
	private String getNodeValue(Node item) {
		String val = null;
		String nodeName = item.getNodeName();
		if (item.hasChildNodes() == false) {
			Logger.d(TAG, String.format("<%s/> found", nodeName));
		} else {
			val = item.getFirstChild().getNodeValue();
			if (null == val) {
				Logger.d(TAG, String.format("<%s/> found", nodeName));
			}
		}
		return val;
	}
}
