/*
 * Keeps one device's list of product sales, tagged with a device id, a device name, a status
 * string and an update time in milliseconds, and derives figures from that list. The totals and
 * the cash and card splits each sum the matching per-product value over the list, while bestSeller
 * and bestProfit scan it for a maximum. Status starts as "new" and becomes "open" on add; only
 * setStatus changes it otherwise.
 */
package za.co.tornerix.juicer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class responsible for holding a List of ProductSale objects with some
 * calculated attributes and methods for easy access and retrieval.
 *
 */
public class SalesList implements Serializable{
    /**
     * Kept by reference from the constructor or setter, not copied, so changes made through either
     * side show in both.
     */
    List<ProductSale> productSaleList;
    private String deviceID;
    private String deviceName;
    private long lastUpdated;
    private String status;

    public SalesList(){
        // Creation time in milliseconds since the epoch; only setLastUpdated changes it later, and
        // adding sales does not.
        this.lastUpdated = new Date().getTime();
        this.status = "new";
        productSaleList = new ArrayList<>();
        this.deviceID = "";
        this.deviceName = "Name";
    }

    /**
     * Uses the given list itself as the backing list, so a null list makes every total, scan and
     * add throw NullPointerException.
     */
    public SalesList(String deviceID,List<ProductSale> productSaleList){
        this.productSaleList = productSaleList;
        this.deviceID = deviceID;
        this.lastUpdated = new Date().getTime();
        this.status = "new";
        this.deviceName = "Name";
    }


    public String getDeviceName(){
        return this.deviceName;
    }

    public String getDeviceID(){
        return this.deviceID;
    }

    public String getStatus(){
        return this.status;
    }

    public long getLastUpdated(){
        return this.lastUpdated;
    }

    public List<ProductSale> getProductSaleList(){
        return productSaleList;
    }

    public void setDeviceName(String deviceName){
        this.deviceName = deviceName;
    }

    public void setDeviceID(String deviceID){
        this.deviceID = deviceID;
    }

    public void setLastUpdated(long lastUpdated){
        this.lastUpdated = lastUpdated;
    }

    public void setStatus(String status){
        this.status = status;
    }

    public void setProductSaleList(List<ProductSale> sales){
        this.productSaleList = sales;
    }

    /**
     * Sums each product's total sales, so an empty list gives 0.0; getTotalSalesCost works the
     * same way on costs.
     */
    public double getTotalSales() {
        double sales = 0.0;
        for (ProductSale productSale: productSaleList){
          sales += productSale.getTotalSales();
        }
        return sales;
    }

    public double getTotalSalesCost() {
        double cost = 0.0;
        for (ProductSale productSale: productSaleList){
            cost += productSale.getTotalCost();
        }

        return cost;
    }

    /**
     * Ranks products by cash plus card quantity, e.g. 3 cash and 2 card count as 5. The strict
     * comparison keeps the earliest of equal maxima, and when the list is empty or no product has
     * a quantity above zero, a new empty ProductSale is returned rather than null.
     */
    public ProductSale bestSeller(){
        ProductSale maxProduct = new ProductSale();
        double maxQty = 0.0;
        for (ProductSale productSale: productSaleList ){
            double qty = productSale.getQuantity() + productSale.getQuantityCard();
            if (qty > maxQty){
                maxQty = qty;
                maxProduct = productSale;
            }
        }
        return maxProduct;
    }

    /**
     * Same scan as bestSeller, but on sales minus cost; only a profit above zero can win, so if
     * every product breaks even or loses, the result is a new empty ProductSale.
     */
    public ProductSale bestProfit(){
        ProductSale maxProfitProduct = new ProductSale();
        double maxProfit = 0.0;
        for (ProductSale productSale: productSaleList ){
            double profit = productSale.getTotalSales() - productSale.getTotalCost();
            if (profit > maxProfit){
                maxProfit = profit;
                maxProfitProduct = productSale;
            }
        }
        return  maxProfitProduct;
    }


    /**
     * The four fetch methods split the totals by payment type, each summing the matching
     * per-product figure; an empty list gives 0.
     */
    public double fetchTotalCashSales() {
        double sales = 0;
        for (ProductSale productSale : productSaleList) {
            sales += productSale.fetchTotalCashSales();
        }
        return sales;
    }

    public double fetchTotalCashCost() {
        double cost = 0;
        for (ProductSale productSale : productSaleList) {
            cost += productSale.fetchTotalCashCost();
        }
        return cost;
    }

    public double fetchTotalCardSales() {
        double sales = 0;
        for (ProductSale productSale : productSaleList) {
            sales += productSale.fetchTotalCardSales();
        }
        return sales;
    }

    public double fetchTotalCardCost() {
        double cost = 0;
        for (ProductSale productSale : productSaleList) {
            cost += productSale.fetchTotalCardCost();
        }
        return cost;
    }

    /**
     * Adding any sale marks the list "open"; set and clear below leave the status unchanged.
     */
    public void add(ProductSale productSale){
        this.productSaleList.add(productSale);
        this.status = "open";
    }

    public void set(int position, ProductSale productSale){
        // Replaces in place; position must lie from 0 to size minus 1, or the list throws
        // IndexOutOfBoundsException.
        this.productSaleList.set(position,productSale);
    }

    public ProductSale get(int position){
        return productSaleList.get(position);
    }

    public void clear(){
        this.productSaleList.clear();
    }

    @Override
    public String toString(){
        // Colon-separated summary that ends in the item count, e.g. a fresh default list prints
        // Name, an empty id, new and its creation time, then total(0).
        return deviceName +":"+deviceID+":"+status+":"+lastUpdated+":total("+productSaleList.size()+")";
    }

    /**
     * Shows the name, status and id, then, after a tab, the total sales formatted through
     * StaticMethods.formatRand.
     */
    public String toListString(){
        return deviceName+": "+status+": "+deviceID
                +":\t"+ StaticMethods.formatRand.format(this.getTotalSales());
    }
}
