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

/**
 * Grid or list adapter that shows each product category as a cell with its image and name, reading
 * the list exactly as it was passed to the constructor. Each cell is tagged with its position and
 * uses the adapter as its click listener, and a click hands the cell view to the Callback, which
 * can read the tag to find the category.
 */
public class ProductCategoriesAdapter extends BaseAdapter implements View.OnClickListener {

    private final Context mContext;
    private ProductCategoriesAdapter.Callback callback;
    private final String TAG = "ProductCategoriesAdapter";
    List<ProductHome.ProductCategoriesBean> productCategoriesBeanList;
    private LayoutInflater mInflater;
    private int colWid;
    private int colHei;

    private LinearLayout layout_item;
    private ImageView ivIcon;
    private TextView tvTitle;

    /**
     * The list and the callback must be non-null, because getCount and onClick use them without
     * checks.
     */
    public ProductCategoriesAdapter(Context context, List<ProductHome.ProductCategoriesBean> productCategoriesBeanList, ProductCategoriesAdapter.Callback callback) {
        mContext = context;
        this.callback = callback;
        this.productCategoriesBeanList = productCategoriesBeanList;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return productCategoriesBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return productCategoriesBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ProductHome.ProductCategoriesBean product = productCategoriesBeanList.get(position);
        // Cells are inflated without a parent, so layout attributes on the item layout's root are
        // not applied; recycled cells are reused as they are.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_product_categories, null);
        }
        // The fields are looked up in the cell being bound, new or recycled.
        ivIcon = view.findViewById(R.id.ivIcon);
        tvTitle = view.findViewById(R.id.tvTitle);

        // Glide binds the load to the ImageView, so on a recycled cell this request replaces any
        // earlier one.
        Glide.with(mContext).load(product.getImage()).into(ivIcon);
        tvTitle.setText(product.getName());
        view.setOnClickListener(this);
        // The tag is an Integer position; for example, the first cell carries 0, which getItem(0)
        // maps back to its category.
        view.setTag(position);
        return view;
    }

    @Override
    public void onClick(View view) {
        callback.clickProductCategories(view);
    }

    public interface Callback{
        void clickProductCategories(View view);
    }
}
