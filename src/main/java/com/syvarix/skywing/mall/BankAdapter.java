/*
 * Supplies a grid with one bank logo per cell from a fixed array of drawable ids. Count, item and
 * id all come from the array index, and getView reuses recycled cells through a tag holder.
 */
package com.syvarix.skywing.mall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syvarix.skywing.R;

public class BankAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;

	public BankAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Twelve entries, so getCount returns 12 and positions run from 0 to 11.
	 */
	private int[] bankIcons = { R.drawable.bank_merchants,
			R.drawable.back_icbc, R.drawable.bank_ccb, R.drawable.bank_abchina,
			R.drawable.bank_boc, R.drawable.bank_comm, R.drawable.bank_psbc,
			R.drawable.bank_cdbchina, R.drawable.bank_cebank,
			R.drawable.bank_pingan, R.drawable.bank_cmbc, R.drawable.bank_spdb };

	@Override
	public int getCount() {
		return bankIcons.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the drawable resource id itself, boxed as an Integer.
		return bankIcons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int bankIcon = bankIcons[position];
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bank_item, null);
			viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The lookup runs on every call, recycled cells included, so the holder saves no
		// findViewById work.
		viewHolder.logoView = convertView
				.findViewById(R.id.bank_logo_iv);
		viewHolder.logoView.setImageResource(bankIcon);

		return convertView;
	}

	private class ViewHolder {
		private ImageView logoView;
	}
}
