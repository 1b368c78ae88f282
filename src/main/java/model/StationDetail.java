package model;

import app.util.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of gs-detail: the station's prices by gas type and its remarks. The status is the
 * server's code as text, "1" on success.
 */
public class StationDetail {
	private String status = "0";
	private final ArrayList<InfoItem> infoItems = new ArrayList<InfoItem>();
	private final ArrayList<RemarkItem> remarks = new ArrayList<RemarkItem>();

	/**
	 * A body that is not valid JSON gives status "0" and no items.
	 */
	public static StationDetail parse(String body) {
		StationDetail detail = new StationDetail();
		try {
			JSONObject json = new JSONObject(body);
			detail.status = json.optString("code", "0");
			JSONArray infos = json.optJSONArray("info_list");
			for (int i = 0; infos != null && i < infos.length(); i++) {
				JSONObject info = infos.getJSONObject(i);
				detail.infoItems.add(new InfoItem(info.getInt("gas_type"), info.getString("price")));
			}
			JSONArray list = json.optJSONArray("remark_list");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject remark = list.getJSONObject(i);
				detail.remarks.add(new RemarkItem(remark.getString("post_time"),
						remark.getString("username"), remark.getString("rating"),
						remark.getString("remark")));
			}
		} catch (JSONException e) {
			AppLog.error(e.getMessage(), e);
			detail.status = "0";
		}
		return detail;
	}

	public String getStatus() {
		return status;
	}

	public int getInfoCount() {
		return infoItems.size();
	}

	public ArrayList<InfoItem> getInfoItems() {
		return infoItems;
	}

	public int getRemarkCount() {
		return remarks.size();
	}

	public ArrayList<RemarkItem> getRemarks() {
		return remarks;
	}
}
