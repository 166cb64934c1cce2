/*
 * A RecyclerView adapter over a list whose view type is the layout id of the row
 * (getItemType); subclasses fill each row in onBindData.
 */
package com.sq.sdk.zennorio.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    protected final Context mContext;
    protected final List<T> mData;

    public BaseRecyclerViewAdapter(Context context, List<T> data) {
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(mContext).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        onBindData(holder, mData.get(position), position, getItemViewType(position));
    }

    /**
     * The row's layout id.
     */
    public abstract int getItemType(int position);

    public abstract void onBindData(BaseViewHolder holder, T data, int position, int itemType);
}
