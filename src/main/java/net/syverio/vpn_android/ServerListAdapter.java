/*
 * Adapter that turns each server entry, a JSON string, into a list row showing its name, a country
 * flag and a type icon. getView inflates a new row, finds its three views and passes them to
 * bindView in a fixed order. A malformed entry is logged and its row is returned unfilled.
 */
package net.syverio.vpn_android;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerListAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] servers;

	public ServerListAdapter(Context context, String[] servers) {
		super(context, R.layout.server_list_item, servers);
		this.context = context;
		this.servers = servers;
	}

	/**
	 * views must be the name text, the flag image and the type image, in that order.
	 */
	public void bindView(int position, View... views) throws JSONException {
        JSONObject server = new JSONObject(servers[position]);
		TextView tv = ((TextView) views[0]);
		tv.setText(server.optString("name"));
		
		// The flag code is lowercased and trimmed, so " DE" gives "drawable/de". getIdentifier
		// returns 0 when no such drawable exists, and unknown is used instead.
		String flag = "drawable/" + server.optString("flag").toLowerCase().trim();
		ImageView iv = (ImageView) views[1];
		int resFlagID = context.getResources().getIdentifier(flag, null, context.getPackageName());
		if (resFlagID == 0){
			flag = "drawable/unknown";
		}
		iv.setImageResource(context.getResources().getIdentifier(flag, null, context.getPackageName()));

		ImageView iv_type_image = ((ImageView) views[2]);
		String type = server.optString("type");
		// Only "premium" selects the premium icon. "free", a missing type (optString gives "") and
		// any other value all give drawable/free.
		String type_image = type.equals("premium") ? "drawable/premium" : "drawable/free";
		type_image = type.equals("free") ? "drawable/free" : type_image;
		iv_type_image.setImageResource(context.getResources().getIdentifier(type_image, null, context.getPackageName()));
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a fresh row.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.server_list_item, parent,
				false);


		TextView tv_text = (TextView) rowView.findViewById(R.id.server_text);
		ImageView iv_country_flag = (ImageView) rowView
				.findViewById(R.id.country_flag);
		ImageView iv_premium_image = (ImageView) rowView
				.findViewById(R.id.premium_image);

        try {
            bindView(position, tv_text, iv_country_flag, iv_premium_image);
        } catch (JSONException e) {
            Log.d("EXCEPTION", "E", e);
        }
        return rowView;
	}
}
