/*
 * Product details used for a share card: a reply code, the product itself and a recommending
 * customer id. The three values of the product (image, name and price) are all kept as strings, so
 * the price is shown exactly as the server formatted it.
 */
package com.midelio.xifei.entity;

/**
 * 商品详情（分享卡片）
 */
public class ProductDetails {

    private int code;
    private ProductBean product;
    /**
     * Plain int, so it reads 0 when the value was never set.
     */
    private int recommend_customer_id;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ProductBean getProduct() {
        return product;
    }

    public void setProduct(ProductBean product) {
        this.product = product;
    }

    public int getRecommend_customer_id() {
        return recommend_customer_id;
    }

    public void setRecommend_customer_id(int recommend_customer_id) {
        this.recommend_customer_id = recommend_customer_id;
    }

    /**
     * Image, name and price of the shared product; each may be null if it was never set.
     */
    public static class ProductBean {
        private String image;
        private String name;
        private String price;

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
    }
}
