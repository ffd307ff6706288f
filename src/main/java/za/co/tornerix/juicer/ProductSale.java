/*
 * Accumulates one product's sales as a cash quantity and a card quantity, with sales and cost
 * totals covering both, and formats them for display, CSV and fixed-width slips. The isCredit flag
 * sends a quantity to the card count, otherwise to the cash count. addSale and removeSale
 * recompute the totals from the combined count each time. The cash and card shares of the money
 * are derived in proportion to the counts when asked for. The currency feeds decimalFormat, which
 * setCurrency and the Product constructor rebuild.
 */
package za.co.tornerix.juicer;

import java.io.Serializable;
import java.text.DecimalFormat;

public class ProductSale implements Serializable
{
    /**
     * Column order matches toCSV, which writes brand and description together under Product, and
     * totalSales minus totalCost under Profit.
     */
    public static String csvHeaders = "Product,Size,Unit Price,Cash Quantity,Card Quantity,Total Sales,Profit";
    private String brand, description, barcode, size;
    private double quantity, totalSales, totalCost, quantityCard;
    /**
     * The pattern is a quoted currency prefix followed by at least one integer digit and exactly
     * two decimals, so 5.5 formats as "R 5.50". It is set at declaration and agrees with the "R"
     * the no-argument constructor assigns.
     */
    DecimalFormat decimalFormat = new DecimalFormat("'R '#0.00");
    private String currency, status;
    public ProductSale()
    {
        barcode = "";
        brand = "";
        description = "";
        size = "";
        quantity = 0;
        quantityCard = 0;
        totalSales = 0;
        totalCost = 0;
        currency = "R";
        status = "open";
    }

    /**
     * The product's stock is taken as the quantity sold and placed wholly in the cash or the card
     * count. Totals are the price and the cost times that quantity.
     */
    public ProductSale(Product product, boolean isCredit)
    {
        this.barcode = product.getBarcode();
        this.brand = product.getBrand();
        this.description = product.getDescription();
        this.size = product.getSize();
        if(!isCredit)
        {
            this.quantity = product.getStock();
            this.quantityCard = 0;
            this.totalSales = product.getPrice() * quantity;
            this.totalCost = product.getCost() * quantity;
        }else
        {
            this.quantity = 0;
            this.quantityCard = product.getStock();
            this.totalSales = product.getPrice() * quantityCard;
            this.totalCost = product.getCost() * quantityCard;
        }
        this.currency = product.getCurrency();
        decimalFormat = new DecimalFormat("'"+currency+" '#0.00");
        status = "open";
    }

    public String getBarcode()
    {
        return barcode;
    }

    public String getBrand()
    {
        return brand;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSize()
    {
        return size;
    }

    public double getQuantity()
    {
        return quantity;
    }

    public double getQuantityCard()
    {
        return this.quantityCard;
    }

    public double getTotalSales()
    {
        return totalSales;
    }

    public double getTotalCost()
    {
        return totalCost;
    }

    public String getCurrency()
    {
        return currency;
    }

    public void setBarcode(String barcode)
    {
        this.barcode = barcode;
    }

    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setSize(String size)
    {
        this.size = size;
    }

    public void setQuantity(double quantity)
    {
        this.quantity = quantity;
    }

    public void setQuantityCard(double quantityCard)
    {
        this.quantityCard = quantityCard;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
        decimalFormat = new DecimalFormat("'"+this.currency+" '#0.00");
    }

    public void setTotalSales(double totalSales)
    {
        this.totalSales = totalSales;
    }

    public void setTotalCost(double totalCost)
    {
        this.totalCost = totalCost;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * Subtracts the card share of totalSales in proportion to units. totalSales 30 with 2 cash and
     * 1 card gives 30 - 30*1/3 = 20. With no units at all the division is 0/0 and the result is
     * NaN. The other three fetch methods split the same way.
     */
    public double fetchTotalCashSales()
    {
        return (totalSales - ((totalSales*quantityCard)/(quantity+quantityCard)));
    }

    public double fetchTotalCashCost()
    {
        return (totalCost - ((totalCost*quantityCard)/(quantity+quantityCard)));
    }

    double fetchTotalCardSales()
    {
        return (totalSales - ((totalSales*quantity)/(quantity+quantityCard)));
    }

    public double fetchTotalCardCost()
    {
        return (totalCost - ((totalCost*quantity)/(quantity+quantityCard)));
    }


    /**
     * Totals are recomputed from the combined count at this call's price rather than added to. 2
     * cash units and then 1 card unit at price 10 gives 3*10 = 30, and a new price is applied to
     * all earlier units too.
     */
    public void addSale(double quantity, double price, double cost, boolean isCredit)
    {
        if(!isCredit)
        {
            this.quantity+=quantity;
        }else
        {
            quantityCard += quantity;
        }
        totalSales = StaticMethods.round((this.quantity+quantityCard)*price, 2);
        totalCost = StaticMethods.round((this.quantity+quantityCard)*cost, 2);
    }

    public void addSale(Product product, boolean isCredit)
    {
        double quantity = product.getStock();
        double price = product.getPrice();
        double cost = product.getCost();
        addSale(quantity, price, cost, isCredit);
    }

    /**
     * Mirrors addSale: it subtracts from one count and recomputes both totals from the combined
     * count that remains.
     */
    public void removeSale(double quantity, double price, double cost, boolean isCredit)
    {
        if(!isCredit)
        {
            this.quantity-=quantity;
        }else
        {
            quantityCard -= quantity;
        }
        totalSales = StaticMethods.round((this.quantity+quantityCard)*price, 2);
        totalCost = StaticMethods.round((this.quantity+quantityCard)*cost, 2);
    }

    @Override
    public String toString()
    {
        // The unit price is totalSales divided by all units, and the unit count is cast to int, so
        // 2.5 units shows as 2.
        return brand + " " + description + " "+size+"\n"+(int)(quantity+quantityCard)+" x " + decimalFormat.format(totalSales/(quantity+quantityCard))+": "+decimalFormat.format(totalSales);
    }

    public String toCSV()
    {
        return brand + " " + description +","+size+","+ decimalFormat.format(totalSales/(quantity+quantityCard))+","+
                (int)(quantity)+","+(int)(quantityCard)+","+decimalFormat.format(totalSales)+","+ decimalFormat.format(totalSales - totalCost);
    }

    /**
     * The description ends with a dot. The formatted total, the width and "." go to
     * StaticMethods.truncateString along with it.
     */
    public String toSlipString(int lineChars)
    {
        String desc = brand + " " + description + " " + size + ".";
        String num = decimalFormat.format(totalSales);
        return StaticMethods.truncateString(desc, num, lineChars, ".");
    }

    /**
     * The first line holds brand and description with an empty amount; the second holds count and
     * size with the total, prefixed by a dot.
     */
    public String toSlipStringQty2Lines(int lineChars)
    {
        String desc1 = brand + " " + description;
        String desc2 = ""+(int)(quantity+quantityCard)+" x " + size;
        String num = "."+decimalFormat.format(totalSales);
        return StaticMethods.truncateString(desc1, "", lineChars, " ") +"\n"+ StaticMethods.truncateString(desc2, num, lineChars, ".");
    }

    /**
     * Uses the same two-line layout as toSlipStringQty2Lines, but the amount is the profit,
     * totalSales minus totalCost.
     */
    public String toSlipStringQty2LinesProfit(int lineChars)
    {
        String desc1 = brand + " " + description;
        String num = "."+decimalFormat.format(totalSales - totalCost);
        String desc2 = ""+(int)(quantity+quantityCard)+" x " + size;
        return StaticMethods.truncateString(desc1, "", lineChars, " ") +"\n"+ StaticMethods.truncateString(desc2, num, lineChars, ".");
    }

    public boolean productIsValid()
    {
        return  (barcode.length()>3) && (brand.length()>3) &&
                (description.length()>3) && (size.length()>2) ;
    }

    /**
     * Same hash as ProductLog.intHash, so a sale and a product log with equal brand, description
     * and size get the same value.
     */
    public int intHash()
    {
        int code =0;
        code = Math.abs((brand + description + size).hashCode());
        return code;
    }

    public String stringHash()
    {
        String code = "90";
        code += intHash();

        return code;
    }
}
