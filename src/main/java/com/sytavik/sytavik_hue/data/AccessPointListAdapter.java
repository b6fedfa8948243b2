/*
 * Backs a list of found Hue access points, one row per access point showing its IP address and
 * bridge id. Rows are inflated from selectbridge_item or reused. updateData swaps in a whole new
 * list and tells the view to redraw.
 */
package com.sytavik.sytavik_hue.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.sytavik.sytavik_hue.R;

import java.util.List;

/**
 * Liste der gefundenen Bridges: je Zeile die IP-Adresse und, wo vorhanden, die Id der Bridge.
 */
public class AccessPointListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private List<PHAccessPoint> accessPoints;

    public AccessPointListAdapter(Context context, List<PHAccessPoint> accessPoints) {
        mInflater = LayoutInflater.from(context);
        this.accessPoints = accessPoints;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old texts, so both text views are set again on every call.
        View item = convertView != null ? convertView : mInflater.inflate(R.layout.selectbridge_item, parent, false);
        PHAccessPoint accessPoint = accessPoints.get(position);
        ((TextView) item.findViewById(R.id.bridge_ip)).setText(accessPoint.getIpAddress());
        ((TextView) item.findViewById(R.id.bridge_id)).setText(accessPoint.getBridgeId() == null ? "" : accessPoint.getBridgeId());
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change whenever updateData brings a reordered list.
        return position;
    }

    @Override
    public int getCount() {
        return accessPoints.size();
    }

    @Override
    public Object getItem(int position) {
        return accessPoints.get(position);
    }

    /** Neue Liste übernehmen und die Anzeige aktualisieren. */
    public void updateData(List<PHAccessPoint> accessPoints) {
        // The list is kept by reference, not copied; a change made to it later must also be
        // followed by notifyDataSetChanged.
        this.accessPoints = accessPoints;
        notifyDataSetChanged();
    }
}
