/*
 * Loads a province, city and area table from a bundled JSON resource and answers lookups against
 * it. It also drives a three-step dialog picker: province, then city, then area. The picker builds
 * a FriendUser.ExpectedLocation and a display string, then hands both to a Callback. Lookups
 * return parallel name and id arrays that share indexes. The static helpers convert between a
 * name, its position and its value in such arrays.
 */
package com.ll.storage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.Pair;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.ll.App;
import com.ll.R;
import com.ll.model.FriendUser;
import com.ll.model.SortModel;
import com.ll.ui.tab.work.WorkPositionFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class  City3Storage {

	private static City3Storage instance;
	private City3 city3;

	/**
	 * Lazily creates the single instance and loads the table from the application context on first
	 * call; synchronized so concurrent first calls load only once.
	 */
	public static synchronized City3Storage get() {
		if (instance == null) {
			instance = new City3Storage();
			instance.init(App.getInstance());
		}
		return instance;
	}

	/**
	 * The pickArea handler subtracts one from the clicked index when an extra entry is added, so
	 * it relies on the value landing at index 0.
	 */
	public static String[] prepend(String[] names, String value) {
		return WorkPositionFragment.prepend(names, value);
	}

	public static class City3 {

		public Province[] provinces;

		public static class Province {
			public String ProID;
			public String name;
		}

		public City[] cities;

		public static class City extends SortModel {
			public String CityID;
			public String name;
			public String ProID;
		}

		public City[] hotcities;

		public Area[] areas;

		public static class Area {
			public String Id;
			public String name;
			public String CityID;
		}
	}

	/**
	 * Parses the raw city3 JSON resource with Jackson; if reading fails the stack trace is printed
	 * and city3 stays null, so every later lookup would hit a null table.
	 */
	private void init(Context context) {
		try {
			city3 = new ObjectMapper().readValue(context.getResources().openRawResource(R.raw.city3), City3.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns names in first and ProIDs in second, index-aligned in file order, so a clicked
	 * dialog row maps directly to its id.
	 */
	private Pair<String[], String[]> listAllProvinces() {
		ArrayList<String> provinces = new ArrayList<String>();
		ArrayList<String> provinceIds = new ArrayList<String>();
		for (City3.Province province : city3.provinces) {
			provinces.add(province.name);
			provinceIds.add(province.ProID);
		}
		return new Pair<String[], String[]>(provinces.toArray(new String[0]), provinceIds.toArray(new String[0]));
	}

	/**
	 * Matches by substring and returns the first city in file order whose name contains text; only
	 * province_id and city_id are set, and null is returned when nothing matches.
	 */
	public FriendUser.ExpectedLocation getExpectedLocation(String text) {

		FriendUser.ExpectedLocation location = null;
		for (City3.City city : city3.cities) {
			if (city.name.contains(text)) {
				location = new FriendUser.ExpectedLocation();
				location.city_id = city.CityID;
				location.province_id = city.ProID;
				break;
			}
		}
		return location;
	}

	/**
	 * proId must not be null, since equals is called on it; returns empty arrays when the province
	 * has no cities.
	 */
	private Pair<String[], String[]> listCityByProvinceId(String proId) {
		ArrayList<String> city = new ArrayList<String>();
		ArrayList<String> cityid = new ArrayList<String>();
		for (City3.City cit : city3.cities) {
			if (proId.equals(cit.ProID)) {
				city.add(cit.name);
				cityid.add(cit.CityID);
			}
		}
		return new Pair<String[], String[]>(city.toArray(new String[0]), cityid.toArray(new String[0]));
	}

	/**
	 * 封装根据索引查询找元素
	 */
	public static String getNameByIndex(String[] names,String id,int index){
		try {
			// For example, names {"a","b","c"} with id "1" and index 1 gives position 2 and
			// returns "c"; an out-of-range or non-numeric id yields "".
			int position=Integer.parseInt(id)+index;
			if(position>=0 && position<names.length){
				return names[position];
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 封装根据value得出索引索引
	 */

	public static String findIndex(String[] names,String text,int index){
		// Inverse of getNameByIndex: with names {"a","b","c"}, text "c" and index -1 it returns
		// "1"; a missing text gives indexOf -1, so the result is index - 1.
		List<String> asList = Arrays.asList(names);
		return String.valueOf(asList.indexOf(text)+index);
	}

	public Pair<String[], String[]> listAreaByCityId(String cityId) {
		ArrayList<String> areas = new ArrayList<String>();
		ArrayList<String> areaids = new ArrayList<String>();
		// A fixed first entry with an empty id means the whole city; real areas therefore start at
		// index 1, which pickArea relies on when it checks which != 0.
		areas.add("全城");
		areaids.add("");
		for (City3.Area ar : city3.areas) {
			if (cityId.equals(ar.CityID)) {
				areas.add(ar.name);
				areaids.add(ar.Id);
			}
		}
		return new Pair<String[], String[]>(areas.toArray(new String[0]), areaids.toArray(new String[0]));
	}

	/**
	 * Looks value up in values and returns the name at the same index, or "" when absent; a null
	 * value is compared as the string "null".
	 */
	public static String findValue(String[] names, String[] values ,CharSequence value) {
		List<String> asList = Arrays.asList(values);
		int indexOf = asList.indexOf(String.valueOf(value));
		if(indexOf!=-1){
			return names[indexOf];
		}
		return "";
	}

	/**
	 * Returns the loaded arrays themselves, so callers share and can modify the stored table.
	 */
	public City3.City[] listAllCities(){
		return city3.cities;
	}
	public City3.City[] listHotCities(){
		return city3.hotcities;
	}
	
	public static interface Callback{
		public void picked(String text,FriendUser.ExpectedLocation location);
	}
	
	/**
	 * Chains three dialogs, each opened from the previous one's click handler; one location object
	 * is captured by all three handlers and filled in step by step. The callback fires only after
	 * an area is clicked, or when the extra entry is chosen, so backing out of any dialog means it
	 * is never called.
	 */
	public void pickArea(final Context context,final Callback callback, final boolean addAllSelection, final String itemAllName) {
		final Pair<String[], String[]> provinces = listAllProvinces();
		String[] provinceNames = provinces.first;
		if (addAllSelection) {
			provinceNames = City3Storage.prepend(provinceNames, itemAllName);
		}
		new AlertDialog.Builder(context).setItems(provinceNames, new OnClickListener() 
			{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final FriendUser.ExpectedLocation location = new FriendUser.ExpectedLocation();
				// Shifts the index back by one to undo the prepended entry; a result of -1 means
				// the extra entry was picked, and the callback then gets null text and null
				// location.
				which = addAllSelection ? which - 1 : which;
				
				if (which < 0) {
					onPicked(callback, null, null);
					return;
				}
				String proId = provinces.second[which];
				location.province_id = proId;
				final String provinceName = provinces.first[which];
 
				final Pair<String[], String[]> cities = listCityByProvinceId(proId);
 
				new AlertDialog.Builder(context)
					.setItems(cities.first, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String cityId = cities.second[which];
							location.city_id = cityId;
 
							final String cityName = cities.first[which];
 
							final Pair<String[], String[]> areas = listAreaByCityId(cityId);
							new AlertDialog.Builder(context)
								.setItems(areas.first, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String areaName = areas.first[which];
										location.area_id =areas.second[which];

										StringBuilder str = new StringBuilder(provinceName).append(" ").append(cityName);
										// Index 0 is the whole-city entry, so its name is left out
										// of the text; its empty id still becomes area_id.
										if (which != 0) {
											str.append(" ").append(areaName);
										}
										onPicked(callback, str.toString(), location);
									}
								})
								.show();
						}
					})
					.show();
			}
		}).show();
	}

	// Drops consecutive duplicate words, e.g. when a city shares its province's name
	private void onPicked(Callback callback, String text, FriendUser.ExpectedLocation location){
		// For example, "X X Y" becomes "X Y"; null text skips this step.
		if(text!=null){
			ArrayList<String> prefix = new ArrayList<String>();
			List<String> split = Splitter.on(' ').splitToList(text);
			for(String s:split){
				if (prefix.isEmpty()||s==null||!s.equals(prefix.get(prefix.size()-1))) {
					prefix.add(s);
				}
			}
			text = Joiner.on(' ').join(prefix);
		}
		if (location != null) {
			// The cleaned text is also stored on the location, so callback receives it in both
			// arguments.
			location.location = text;
		}
		callback.picked(text, location);
 	}

	public void pickArea(final Context context,final Callback callback) {
		// With addAllSelection false the item name is never shown.
		pickArea(context, callback, false, "不限");
	}

}
