/*
 * Fills a model from a JSON object; newObject supplies fresh instances for list parsing.
 */
package app.sync;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonModel extends Serializable {
	public void parseFromJson(JSONObject jsonObj) throws JSONException;

	public <T extends JsonModel> T newObject();

}
