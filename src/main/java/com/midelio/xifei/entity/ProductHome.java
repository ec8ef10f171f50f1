/*
 * Holds the data for the home page: a logo plus five lists, for two banner rows, product
 * categories, latest products and popular products. Each list has its own nested bean type, even
 * where two types share the same fields. Every list stays null until its setter is called, so
 * callers should check for null before iterating. The field and getter names keep their snake_case
 * spelling.
 */
package com.midelio.xifei.entity;

import java.util.List;

/**
 * 首页数据
 */
public class ProductHome {

    private String logo;
    /**
     * First banner row; each entry pairs an image with the link to open.
     */
    private List<BannersBean> banners;
    /**
     * Category tiles, each with an image, a display name and a target href.
     */
    private List<ProductCategoriesBean> product_categories;
    /**
     * Second banner row, with the same image-and-link shape as the first but its own type.
     */
    private List<Banners2Bean> banners2;
    /**
     * Newest products; the only list whose entries include a price.
     */
    private List<LatestProductsBean> latest_products;
    /**
     * Popular products: image, name and href, with no price field.
     */
    private List<PopularProductsBean> popular_products;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public List<BannersBean> getBanners() {
        return banners;
    }

    public void setBanners(List<BannersBean> banners) {
        this.banners = banners;
    }

    public List<ProductCategoriesBean> getProduct_categories() {
        return product_categories;
    }

    public void setProduct_categories(List<ProductCategoriesBean> product_categories) {
        this.product_categories = product_categories;
    }

    public List<Banners2Bean> getBanners2() {
        return banners2;
    }

    public void setBanners2(List<Banners2Bean> banners2) {
        this.banners2 = banners2;
    }

    public List<LatestProductsBean> getLatest_products() {
        return latest_products;
    }

    public void setLatest_products(List<LatestProductsBean> latest_products) {
        this.latest_products = latest_products;
    }

    public List<PopularProductsBean> getPopular_products() {
        return popular_products;
    }

    public void setPopular_products(List<PopularProductsBean> popular_products) {
        this.popular_products = popular_products;
    }

    /**
     * A banner entry: image address and link. Both strings may be null.
     */
    public static class BannersBean {
        private String image;
        private String link;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }

    /**
     * A category entry. Here the link field is named href, where the banner types call it link.
     */
    public static class ProductCategoriesBean {
        private String image;
        private String name;
        private String href;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }

    /**
     * Kept separate from BannersBean, so the two rows can change shape independently without
     * affecting each other.
     */
    public static class Banners2Bean {
        private String image;
        private String link;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }

    /**
     * Price is held as a string, so it is displayed exactly as the server sent it and never parsed
     * into a number here.
     */
    public static class LatestProductsBean {
        private String image;
        private String name;
        private String price;
        private String href;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }

    /**
     * Same fields as a category entry, but a separate type for the popular-products list.
     */
    public static class PopularProductsBean {
        private String image;
        private String name;
        private String href;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }
}
