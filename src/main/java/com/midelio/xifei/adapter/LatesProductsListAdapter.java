/*
 * List adapter that shows each latest-product entry as a row with its image, name and price,
 * reading the list exactly as it was passed to the constructor. Each row is tagged with its
 * position and uses the adapter as its click listener, and a click hands the row view to the
 * Callback, which can read the tag to find the product.
 */
package com.midelio.xifei.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.midelio.xifei.R;
import com.midelio.xifei.entity.ProductHome;

import java.util.List;

public class LatesProductsListAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context mContext;
    private Callback callback;
    private final String TAG = "LatesProductsListAdapter";
    List<ProductHome.LatestProductsBean> latestProductsBeanList;
    private LayoutInflater mInflater;
    private int colWid;
    private int colHei;

    private LinearLayout layout_item;
    private ImageView ivIcon;
    private TextView tvTitle;
    private TextView tvprice;

    /**
     * The list and the callback must be non-null, because getCount and onClick use them without
     * checks.
     */
    public LatesProductsListAdapter(Context context, List<ProductHome.LatestProductsBean> latestProductsBeanList, Callback callback) {
        mContext = context;
        this.callback = callback;
        this.latestProductsBeanList = latestProductsBeanList;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return latestProductsBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return latestProductsBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ProductHome.LatestProductsBean product = latestProductsBeanList.get(position);
        // Rows are inflated without a parent, so layout attributes on the item layout's root are
        // not applied; recycled rows are reused as they are.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_latest_products, null);
        }
        // The fields are looked up in the row being bound, new or recycled.
        ivIcon = view.findViewById(R.id.ivIcon);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvprice = view.findViewById(R.id.tvprice);

        // Glide binds the load to the ImageView, so on a recycled row this request replaces any
        // earlier one.
        Glide.with(mContext).load(product.getImage()).into(ivIcon);
        tvTitle.setText(product.getName());
        tvprice.setText(product.getPrice());
        view.setOnClickListener(this);
        // The tag is an Integer position; for example, the third row carries 2, which getItem(2)
        // maps back to its product.
        view.setTag(position);
        return view;
    }

    @Override
    public void onClick(View view) {
        callback.clickLastProduct(view);
    }

    public interface Callback{
        void clickLastProduct(View view);
    }
}
