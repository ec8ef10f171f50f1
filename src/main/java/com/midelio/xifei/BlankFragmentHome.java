/*
 * Shows the shop's home screen and fills it from one JSON request made on every resume. init
 * starts a background request whose OkHttp callback parses the body into the shared productHome
 * field and posts message 0 to the main-thread handler. The handler then builds the logo, banner
 * carousel, category grid, second banner, latest-products grid and popular-products list from
 * productHome. Clicks on these items go to helpers that index into the same productHome lists and
 * open DetailsActivity with a "link" string. The host can register an OnButtonClick to hear taps
 * on the search icon.
 */
package com.midelio.xifei;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.midelio.xifei.adapter.LatesProductsListAdapter;
import com.midelio.xifei.adapter.ProductCategoriesAdapter;
import com.midelio.xifei.entity.ProductHome;
import com.midelio.xifei.recyclerbanner.BannerLayout;
import com.midelio.xifei.recyclerbanner.adapter.WebBannerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The two adapter callbacks report clicks with the clicked view, whose tag must hold an Integer
 * position into the matching productHome list.
 */
public class BlankFragmentHome extends Fragment implements ProductCategoriesAdapter.Callback,LatesProductsListAdapter.Callback{
    /**
     * Written on the OkHttp callback thread and read on the main thread by every init and details
     * method. It stays null until the first successful response.
     */
    ProductHome productHome;
    private Button btn;
    private FragmentActivity mActivity;
    private JSONObject jsonData;
    private OnButtonClick onButtonClick;
    /**
     * The handler is bound to the looper of the thread that builds the fragment. Its handleMessage
     * therefore runs on that thread even though the message is sent from a worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                //页面已离开时不再更新
                if(msg.obj != null && isAdded()) {
                    // Each init call reads productHome on its own and skips its section when its
                    // view or data is missing, so their order only decides which section is drawn
                    // first.
                    initLogoView();
                    initBanner();
                    initProductCategories();
                    initBanners2();
                    initLatestProducts();
                    initPopularProducts();

                }
            }
        }
    };
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public BlankFragmentHome() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs before onResume, so init can rely on mActivity being set.
        mActivity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume, including coming back from DetailsActivity, starts a new fetch and sets a
        // new listener on the search icon.
        init();
    }

    @Override
    public void onHiddenChanged (boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    private void init(){
        initData();

        // The lookup goes through the activity's whole view hierarchy, so the icon can live in the
        // host layout or in this fragment's view.
        ImageView imageView = mActivity.findViewById(R.id.search_iv);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a registered listener a tap does nothing.
                if(onButtonClick != null){
                    onButtonClick.onClick(btn);
                }
            }
        });
    }

    public OnButtonClick getOnButtonClick() {
        return onButtonClick;
    }

    public void setOnButtonClick(OnButtonClick onButtonClick) {
        this.onButtonClick = onButtonClick;
    }

    /**
     * 加载产品数据
     */
    private void initData(){
        // The thread only builds and enqueues the call. enqueue returns at once, and OkHttp
        // delivers the result on its own dispatcher thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url("https://www.shop.example/?route=api/v1/product/home")
                            .build();

                    okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if(response.isSuccessful()){
                                // string() reads the body once and closes it, so the success path
                                // needs no explicit close.
                                jsonData = JSONObject.parseObject(response.body().string());
                                productHome = jsonData.toJavaObject(ProductHome.class);
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // obj carries productHome, so the handler's null check
                                        // only lets a parsed result through to the UI.
                                        handler.sendMessage(handler.obtainMessage(0, productHome));
                                    }
                                };
                                new Thread(runnable).start();
                            }else{
                                // Closing the unread response releases its connection.
                                response.close();
                            }
                        }
                    });

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initLogoView(){
        final ImageView imageView = mActivity.findViewById(R.id.logo_iv);
        LinearLayout logo_ll = mActivity.findViewById(R.id.logo_ll);
        if(productHome != null && productHome.getLogo()!=null && imageView != null){
            // Glide.with(mActivity) ties the image load to the activity's lifecycle.
            Glide.with(mActivity).load(productHome.getLogo()).into(imageView);
            logo_ll.setBackground(imageView.getBackground());
        }
    }

    private void initBanner() {
        BannerLayout bannerLayout = getActivity().findViewById(R.id.recycler);
        if(bannerLayout != null){
            // URLs are added in list order, so carousel position i is banners.get(i), which
            // bannerDetails relies on.
            List<String> urls = new ArrayList<>();

            if(productHome != null && productHome.getBanners() != null){
                for (ProductHome.BannersBean data:productHome.getBanners()){
                    urls.add(data.getImage());
                }
            }
            WebBannerAdapter adapter = new WebBannerAdapter(getActivity(), urls);
            adapter.setOnBannerItemClickListener(new BannerLayout.OnBannerItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    bannerDetails(position);
                }
            });
            bannerLayout.setAdapter(adapter);
        }
    }

    private void bannerDetails(int position){
        // position comes from the carousel and indexes the same banners list that built the URL
        // list.
        ProductHome.BannersBean link = productHome.getBanners().get(position);
        // An empty link means the banner is not clickable.
        if(link.getLink().length()>0){
            Intent intent = new Intent(mActivity, DetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("link", link.getLink());
            // DetailsActivity receives the link nested in a Bundle under the "bundle" extra. Every
            // details helper in this file uses this same shape.
            intent.putExtra("bundle",bundle);
            startActivity(intent);
        }
    }

    private void initProductCategories(){
        GridView gv_product_categories = mActivity.findViewById(R.id.product_categories_gv);
        if(gv_product_categories == null ){
            return;
        }
        // The copy keeps server order, so grid positions match getProduct_categories() indices for
        // productCategoriesDetails.
        List<ProductHome.ProductCategoriesBean> items = new ArrayList<>();
        if(productHome != null && productHome.getProduct_categories() != null){
            for(ProductHome.ProductCategoriesBean product_categories: productHome.getProduct_categories()){
                items.add(product_categories);
            }
        }
        // Passing this lets the adapter call clickProductCategories.
        gv_product_categories.setAdapter(new ProductCategoriesAdapter(mActivity,items,this));
    }

    private void productCategoriesDetails(int position){
        ProductHome.ProductCategoriesBean product_categories = productHome.getProduct_categories().get(position);
        if(product_categories.getHref().length()>0){
            Intent intent = new Intent(mActivity, DetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("link", product_categories.getHref());
            intent.putExtra("bundle",bundle);
            startActivity(intent);
        }
    }

    /**
     * All banners2 entries share one ImageView. Each pass overwrites the image and the listener,
     * so only the last entry's image and link remain.
     */
    private void initBanners2() {
        ImageView im_member_benefits = mActivity.findViewById(R.id.member_benefits_iv);
        if(im_member_benefits == null ||
                productHome == null || productHome.getBanners2() == null){
            return;
        }
        for (final ProductHome.Banners2Bean banners2Bean : productHome.getBanners2()) {
            Glide.with(mActivity).load(banners2Bean.getImage()).into(im_member_benefits);

            im_member_benefits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, DetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("link", banners2Bean.getLink());
                    intent.putExtra("bundle",bundle);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The rows are inflated by hand into a LinearLayout rather than through an adapter.
     */
    private void initPopularProducts() {
        LinearLayout rootView = mActivity.findViewById(R.id.popular_products);
        if(rootView == null){
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        int position =0;
        if(productHome!=null && productHome.getPopular_products()!=null) {
            // Old rows are removed only when new data exists. This stops repeated resumes from
            // stacking duplicates, and keeps the previous rows when the list is null.
            rootView.removeAllViews();
            for (ProductHome.PopularProductsBean popular_products : productHome.getPopular_products()) {
                View popular_products_view = inflater.inflate(R.layout.item_popular_products, rootView, false);

                ImageView im = popular_products_view.findViewById(R.id.image);
                Glide.with(mActivity).load(popular_products.getImage()).into(im);

                TextView number = popular_products_view.findViewById(R.id.number);
                // The label is 1-based, so the third product shows "NO.3".
                number.setText(String.format("NO." + (position + 1)));

                TextView text = popular_products_view.findViewById(R.id.text);
                text.setText(popular_products.getName());

                // The tag is the 0-based index, boxed as Integer, and is read back by the click
                // listener below.
                popular_products_view.setTag(position++);

                rootView.addView(popular_products_view);


                popular_products_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("initPopularProducts",view.getTag().toString());
                        popularProductsDetails((int)view.getTag());
                    }
                });
            }
        }
    }

    private void popularProductsDetails(int position) {
        // The position maps directly to getPopular_products() because the rows were tagged in list
        // order.
        ProductHome.PopularProductsBean popular_products = productHome.getPopular_products().get(position);
        if(popular_products.getHref().length()>0){
            Intent intent = new Intent(mActivity, DetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("link", popular_products.getHref());
            intent.putExtra("bundle",bundle);
            startActivity(intent);
        }
    }

    private void initLatestProducts() {
        GridView gv_latest_products = mActivity.findViewById(R.id.latest_products_gv);
        if(gv_latest_products == null ){
            return;
        }
        List<ProductHome.LatestProductsBean> items = new ArrayList<>();
        if(productHome != null && productHome.getLatest_products()!=null){
            for(ProductHome.LatestProductsBean latestProduct: productHome.getLatest_products()){
                items.add(latestProduct);
            }
        }
        // Passing this lets the adapter call clickLastProduct.
        gv_latest_products.setAdapter(new LatesProductsListAdapter(mActivity,items,this));
    }



    private void latestProductsDetails(int position){
        ProductHome.LatestProductsBean last_products = productHome.getLatest_products().get(position);
        // The method returns without navigating on a null entry or an empty href.
        if(last_products == null || last_products.getHref().length() < 1){
            return;
        }
        Intent intent = new Intent(mActivity, DetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("link", last_products.getHref());
        intent.putExtra("bundle",bundle);
        startActivity(intent);
    }

    @Override
    public void clickProductCategories(View v) {
        // The cast unboxes the tag, so a non-Integer tag throws ClassCastException.
        productCategoriesDetails((int)v.getTag());
    }

    @Override
    public void clickLastProduct(View v) {
        latestProductsDetails((int)v.getTag());
    }


    /**
     * Implemented by the host to react to the search icon; it receives the btn field.
     */
    public interface OnButtonClick {
        void onClick(View view);
    }
}
