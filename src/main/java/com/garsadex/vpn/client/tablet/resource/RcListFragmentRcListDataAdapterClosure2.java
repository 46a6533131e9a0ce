/*
 * Toggles a resource's favorite state from the star in the list view, changing the star's image
 * (not its background, as the icon grid does) to match.
 */
package com.garsadex.vpn.client.tablet.resource;

import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garsadex.vpn.client.service.setting.RcSettings;
import com.garsadex.vpn.client.service.utils.logger.Log;

import java.util.Map;

class RcListFragmentRcListDataAdapterClosure2 implements View.OnClickListener {

    final RcListDataAdapter adapter;
    final Map item;
    final ImageView view;

    RcListFragmentRcListDataAdapterClosure2(RcListDataAdapter adapter, Map item, ImageView view) {
        this.adapter = adapter;
        this.item = item;
        this.view = view;
    }

    public void onClick(View clicked) {
        Log.trace();
        // Membership is tested with contains, so an equal map counts as a favorite even if it is a
        // different instance.
        if (RcSettings.getInstance().getFavorites().contains(this.item)) {
            Log.trace();
            // The non-favorite image is set before the item is removed from the favorites.
            this.view.setImageResource(2131099739);
            RcSettings.getInstance().removeFavorite(this.item);
        } else if (RcSettings.getInstance().addFavorite(this.item)) {
            this.view.setImageResource(2131099736);
        } else {
            Toast.makeText(this.adapter.fragment.mParentActivity, this.adapter.fragment.getString(2131493055, new Object[]{Integer.valueOf(64)}), Toast.LENGTH_SHORT).show();
        }

    }
}
