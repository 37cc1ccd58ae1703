// Stand-in for the AirMap SDK's ExpandableAdvisoriesAdapter: one row per airspace type (its string resource when
// there is one), the names of its advisories below it, all groups shown expanded.
package com.airmap.airmapsdk.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airmap.airmapsdk.models.status.AirMapAdvisory;
import com.airmap.airmapsdk.networking.services.MappingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExpandableAdvisoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int		TYPE_ROW	= 0, ADVISORY_ROW = 1;
	private final List<Object>	rows			= new ArrayList<>();

	public ExpandableAdvisoriesAdapter(LinkedHashMap<MappingService.AirMapAirspaceType, List<AirMapAdvisory>> advisories) {
		for (Map.Entry<MappingService.AirMapAirspaceType, List<AirMapAdvisory>> entry : advisories.entrySet()) {
			this.rows.add(entry.getKey());
			this.rows.addAll(entry.getValue());
		}
	}

	@Override
	public int getItemCount() {
		return this.rows.size();
	}

	@Override
	public int getItemViewType(int position) {
		return this.rows.get(position) instanceof AirMapAdvisory ? ADVISORY_ROW : TYPE_ROW;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView view = new TextView(parent.getContext());
		int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
		view.setPadding(viewType == TYPE_ROW ? padding : 3 * padding, padding / 2, padding, padding / 2);
		if (viewType == TYPE_ROW) view.setTypeface(Typeface.DEFAULT_BOLD);
		return new RecyclerView.ViewHolder(view) {};
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Object row = this.rows.get(position);
		Context context = holder.itemView.getContext();
		String text;
		if (row instanceof AirMapAdvisory) text = ((AirMapAdvisory) row).getName();
		else {
			int resId = context.getResources().getIdentifier(row.toString(), "string", context.getPackageName());
			text = resId > 0 ? context.getString(resId) : row.toString();
		}
		((TextView) holder.itemView).setText(text);
	}
}
