/*
 * Renders each PaymentItem as a row with a logo image and a name. Recycled row views are reused
 * through a ViewHolder stored as the view's tag. The layout and view ids are looked up by name at
 * runtime through ResourceUtils. As in the base class, getView first offers the call to
 * PatchDispatcher and returns that view when it is handled.
 */
package com.xiaomi.gamecenter.sdk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.entry.PaymentItem;
import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;
import com.xiaomi.gamecenter.sdk.utils.ResourceUtils;

public class PayItemAdapter  extends ItemListAdapter<PaymentItem>{
    public static Invoker patchInvoker;

    public PayItemAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{position, convertView, parent}, this, patchInvoker, false, 348, new Class[]{Integer.TYPE, View.class, ViewGroup.class}, View.class);
        if (dispatchResult.handled) {
            return (View) dispatchResult.result;
        }
        ViewHolder viewHolder;
        // A recycled view without a tag cannot supply a holder, so it is treated like no view at
        // all and a new row is inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(context, ResourceUtils.getLayoutId(context,"mio_item_pay"), null);
            viewHolder = new ViewHolder();
            viewHolder.logo = (ImageView) convertView.findViewById(ResourceUtils.getId(context,"iv_logo"));
            viewHolder.name = (TextView) convertView.findViewById(ResourceUtils.getId(context,"tv_name"));
            // Storing the holder as the tag lets later calls skip both findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Reads items directly, so position must be within the current list. A null list throws
        // here.
        viewHolder.logo.setImageResource(items.get(position).getLogoRes());
        viewHolder.name.setText(items.get(position).getName());
        return convertView;
    }

    /**
     * Caches the two child views of one row.
     */
    public static class ViewHolder {
        ImageView logo;
        TextView name;

        ViewHolder() {}
    }

}
