/*
 * Shows cars in a spinner. ArrayAdapter builds or recycles both the selected view and each
 * drop-down row, and then each one is relabelled with the car's name.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenmevia.data.Car;

import java.util.List;

/**
 * Shows each car by its name; the layouts are a single TextView.
 */
public class CarSpinnerAdapter extends ArrayAdapter<Car> {

	public CarSpinnerAdapter(Context context, int layoutId, List<Car> cars) {
		super(context, layoutId, cars);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return showName(super.getView(position, convertView, parent), position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return showName(super.getDropDownView(position, convertView, parent), position);
	}

	/**
	 * Replaces the text that ArrayAdapter set from the car's toString, so a Car's string form
	 * never shows. The position must lie within the list, because getItem reads it directly.
	 */
	private View showName(View view, int position) {
		((TextView) view).setText(getItem(position).getName());
		return view;
	}
}
