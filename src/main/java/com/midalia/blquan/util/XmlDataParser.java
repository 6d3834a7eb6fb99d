/*
 * Loads several XML lists into static tables and registers each parsed name with its id through
 * GetIdHelper. Every parser walks the stream with an Android pull parser and looks only at start
 * tags: a key tag opens a group and the string tags that follow are attached to the most recent
 * group. An element's first attribute is taken as its id, and nextText reads its body. Each method
 * runs once, guarded by its own table or flag, so repeat calls with a new stream are ignored.
 * Parse errors are caught and printed, and the tables keep whatever was filled before the error.
 */
package com.midalia.blquan.util;

import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;

public class XmlDataParser {
	
	public static final String DICT = "dict";
	public static final String STRING = "string";
	public static final String KEY = "key";
	public static final String ARRAY = "array";
	
	/**
	 * Maps a province name to its city names in document order, filled by parseCity.
	 */
	public static final HashMap<String, LinkedList<String>> cityMap = new HashMap<>();
	/**
	 * Maps a key tag's text to the college names listed after it, filled by parseCollege.
	 */
	public static final HashMap<String, LinkedList<String>> collegeMap = new HashMap<>();
	public static final LinkedList<String> industryList = new LinkedList<>();
	
	/**
	 * Guards parseInterest only, because interests are kept in GetIdHelper and have no local table
	 * to test for emptiness.
	 */
	public static boolean isParsed = false;
	
	/**
	 * @Description 解析行业及职位
	 * @param input
	 */
	public static void parseIndustry(InputStream input) {
		// An empty list is the "not yet parsed" signal, so a stream that yields no key entries
		// leaves it empty and lets the next call parse again.
		if (industryList.isEmpty()) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(input, "UTF-8");
				int eventType = parser.getEventType();
				// Indexes the industry opened by the latest key tag, so each string tag's job goes
				// to that industry through industryList.get(position).
				int position = -1;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String nodeName = parser.getName();
						if (nodeName.equals(KEY)) {
							position++;
							int count = parser.getAttributeCount();
							String id;
							if (count > 0) {
								id = parser.getAttributeValue(0);
								// nextText moves the parser to the element's end tag and returns
								// its text, so the next() call at the bottom continues after the
								// element.
								String key = parser.nextText();
								industryList.add(key);
								GetIdHelper.putIndustry(key, id);
							}
						}
						else if (nodeName.equals(STRING)) {
							int count = parser.getAttributeCount();
							String id;
							if (count > 0) {
								id = parser.getAttributeValue(0);
								String value = parser.nextText();
								GetIdHelper.putJob(industryList.get(position), value, id);
							}
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @Description 解析兴趣爱好
	 * @param input
	 */
	public static void parseInterest(InputStream input) {
		if (!isParsed) {
			// The flag is set before parsing starts, so a later call returns at once even if this
			// parse throws part way through.
			isParsed = !isParsed ? true : false;
			XmlPullParser parser = Xml.newPullParser();
			String nodeName;
			try {
				parser.setInput(input, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						nodeName = parser.getName();
						if (nodeName.equals(STRING)) {
							int count = parser.getAttributeCount();
							String id;
							if (count > 0) {
								id = parser.getAttributeValue(0);
								String key = parser.nextText();
								GetIdHelper.putInterest(key, id);
							}
						}
						break;
					}
					eventType = parser.next();
				}
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void parseCity(InputStream input) {
		if (cityMap.isEmpty()) {
			XmlPullParser parser = Xml.newPullParser();
			LinkedList<String> list = null;
			try {
				parser.setInput(input, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String nodeName = parser.getName();
						if (nodeName.equals(KEY)) {
							int count = parser.getAttributeCount();
							String id;
							if (count > 0) {
								id = parser.getAttributeValue(0);
								String key = parser.nextText();
								GetIdHelper.putProvince(key, id);
								// Each province gets a new list, and the string tags after it fill
								// that list; a repeated province name replaces the earlier list in
								// the map.
								list = new LinkedList<>();
								cityMap.put(key, list);
							}
						}
						else if (nodeName.equals(STRING)) {
							int count = parser.getAttributeCount();
							String id;
							if (count > 0) {
								id = parser.getAttributeValue(0);
								String value = parser.nextText();
								GetIdHelper.putCity(value, id);
								// A city that appears before any province is still registered with
								// GetIdHelper but is added to no list.
								if (list != null)
									list.add(value);
							}
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void parseCollege(InputStream input) {
		if (collegeMap.isEmpty()) {
			XmlPullParser parser = Xml.newPullParser();
			LinkedList<String> list = null;
			try {
				parser.setInput(input, "UTF-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String nodeName = parser.getName();
						// Group keys here need no id attribute and are not registered with
						// GetIdHelper; only the college strings are.
						if (nodeName.equals(KEY)) {
							String key = parser.nextText();
							list = new LinkedList<>();
							collegeMap.put(key, list);
						}
						else if (nodeName.equals(STRING)) {
							int count = parser.getAttributeCount();
							String id;
							if (count > 0) {
								id = parser.getAttributeValue(0);
								String value = parser.nextText();
								GetIdHelper.putCollege(value, id);
								if (list != null)
									list.add(value);
							}
						}
						break;
					default:
						break;
					}
					eventType = parser.next();
				}
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
