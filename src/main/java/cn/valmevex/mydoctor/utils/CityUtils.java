/*
 * Supplies the selectable city list and persists the current city as JSON in the "yg_config"
 * preferences under "key_city_json". saveCity writes the city with Gson, and getYGCity reads it
 * back through JSON.parse. When nothing is stored or parsing fails, getYGCity falls back to a
 * default built with the same id, cityId and coordinates as the first entry of getCities.
 */
package cn.valmevex.mydoctor.utils;

import android.text.TextUtils;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGCity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 城市/热门城市/
 * 
 *
 */
public class CityUtils {
	private static ValmevexApplication valmevexApplication;

	/**
	 * 校验全局上下文
	 */
	private static void check() {
		if (valmevexApplication == null) {
			valmevexApplication = ValmevexApplication.getApplication();
		}
	}

	/**
	 * 获取城市列表
	 * 
	 * @return
	 */
	public static List<YGCity> getCities() {
		check();
		// A new list of two fixed cities is built on each call; only the names come from localized
		// resources.
		List<YGCity> data = new ArrayList<YGCity>();
		YGCity city = new YGCity();
		city.name = valmevexApplication.getResources().getString(R.string.setting_beijing);
		city.id = "@VBwzZ";
		city.cityId = "110000";
		city.latitude=39.915112;
		city.longitude=116.403963;
		city._type = "City";
		data.add(city);

		city = new YGCity();
		city.name = valmevexApplication.getResources().getString(R.string.setting_shanghai);
		city.id = "@RB9bg";
		city.cityId = "310000";
		city.latitude=31.230517;
		city.longitude=121.475639;
		city._type = "City";
		data.add(city);
		return data;
	}

	public static YGCity getYGCity() {
		check();
		String json = PrefUtils.getStringPreference(valmevexApplication, "yg_config", "key_city_json", "");
		YGCity city = null;
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject temp = new JSONObject(json);
				// Any parse or cast failure is caught, leaves city null, and the default below is
				// returned instead.
				city = (YGCity) JSON.parse(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(city == null){
			// Unlike the getCities entries, this fallback leaves _type unset.
			city = new YGCity();
			city.name =valmevexApplication.getResources().getString(R.string.setting_default_city);
			city.id = "@VBwzZ";
			city.cityId = "110000";
			city.latitude=39.915112;
			city.longitude=116.403963;
		}
		return city;
	}

	/**
	 * 保存当前城市
	 * 
	 * @param city
	 */
	public static void saveCity(YGCity city) {
		check();
		// A null city is ignored, so the previously stored city stays current.
		if (city != null) {
			PrefUtils.saveStringPreferences(valmevexApplication, "yg_config", "key_city_json",
					(new Gson()).toJson(city));
		}
	}

	public static void setYGCity(YGCity city) {
		// Plain alias of saveCity.
		saveCity(city);
	}
}
