/*
 * Base list adapter that holds a list of items of type T for subclasses to render in getView.
 * setItems replaces the list and notifies observers, and getCount and getItem read from it. Most
 * methods first pass their arguments to PatchDispatcher with the static patchInvoker, and return
 * the dispatched result when it is marked handled; otherwise they run their own body.
 */
package com.xiaomi.gamecenter.sdk.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.xiaomi.gamecenter.sdk.support.DispatchResult;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListAdapter<T> extends BaseAdapter {
    public static Invoker patchInvoker;

    /**
     * Starts empty, so getCount returns 0 before setItems is called. setItems may later store
     * null; getCount then returns 0 and getItem returns null.
     */
    protected List<T> items = new ArrayList<T>();
    protected Context context;

    public ItemListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<T> items) {
        if (PatchDispatcher.dispatch(new Object[]{items}, this, patchInvoker, false, 343, new Class[]{List.class}, Void.TYPE).handled) {
            return;
        }
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // up after the next notify.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[0], this, patchInvoker, false, 345, new Class[0], Integer.TYPE);
        return dispatchResult.handled ? ((Integer) dispatchResult.result).intValue() : items != null ? items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        DispatchResult dispatchResult = PatchDispatcher.dispatch(new Object[]{position}, this, patchInvoker, false, 346, new Class[]{Integer.TYPE}, Object.class);
        // A position outside the list makes List.get throw. A null list returns null for any
        // position.
        return dispatchResult.handled ? (T) dispatchResult.result : items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so an item's id changes when setItems reorders the list.
        return position;
    }

}
