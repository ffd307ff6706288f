/*
 * Helpers that combine Product and Business lists with the app's JSON files and the platform.
 * Recipe strings made of "barcode:qty" entries drive the stock and cost calculations, which look
 * up each barcode by a linear search of the stock list. The merge methods read a saved JSON list
 * into a list the caller passes, then change and return that same list; for a matching barcode or
 * code, the newer lastUpdated wins. The remaining methods wrap platform calls: the files
 * directory, share and view intents, notifications with their channel, and QR bitmaps.
 */
package za.co.tornerix.juicer;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static helpers that need an Android Context: stock files, outlets, orders, sharing and notifications.
 */
public class StaticAndroidMethods {

    /**
     * Width and height, in pixels, requested from the QR writer.
     */
    private static final int QR_SIZE = 512;

    /**
     * Units of {@code product} that the consumables in {@code stock} can make, by its recipe
     * "barcode:qty;...". -1 when a consumable is missing from the stock.
     */
    static double computeStockFromCons(Product product, List<Product> stock) {
        // -1 also means that nothing has limited the count yet. The first usable entry replaces
        // it, and later entries can only lower it. Example: "A:2;B:0.5" with 7 of A and 3 of B
        // gives floor(3.5) = 3 and floor(6) = 6, so the result is 3. A recipe with no usable
        // entries also returns -1.
        double units = -1;
        for (String entry : product.getConsumables().split(";")) {
            String[] sub = entry.split(":");
            // This skips entries without a quantity and barcodes shorter than two characters, such
            // as an empty entry between two ';'.
            if (sub.length < 2 || sub[0].trim().length() < 2) {
                continue;
            }
            // A quantity that is not a number throws NumberFormatException to the caller. The
            // parse happens before the lookup, so it throws even when the consumable is missing.
            double quantity = Double.parseDouble(sub[1]);
            Product consumable = findProduct(sub[0].trim(), stock);
            // One missing consumable makes the result -1, even if earlier entries already set a
            // count.
            if (consumable == null) {
                return -1;
            }
            // A zero or negative quantity sets no limit, because dividing by it would give
            // infinity or a negative count.
            if (quantity <= 0) {
                continue;
            }
            double canMake = Math.floor(consumable.getStock() / quantity);
            units = units < 0 ? canMake : Math.min(units, canMake);
        }
        return units;
    }

    /**
     * Unit cost of {@code product} from its recipe: the sum of qty x the consumable's cost.
     */
    static double computeCostFromCons(Product product, List<Product> stock) {
        double cost = 0;
        for (String entry : product.getConsumables().split(";")) {
            String[] sub = entry.split(":");
            // Unlike the stock count, this keeps short barcodes, and a consumable that is not
            // found adds nothing. Example: "A:2;B:0.5" with A costing 1.50 and B costing 4.00
            // gives 2×1.50 + 0.5×4.00 = 5.00.
            if (sub.length < 2) {
                continue;
            }
            Product consumable = findProduct(sub[0].trim(), stock);
            if (consumable != null) {
                cost += Double.parseDouble(sub[1]) * consumable.getCost();
            }
        }
        return cost;
    }

    /**
     * Returns the first product whose barcode matches the text exactly, or null. Any later product
     * with the same barcode is never reached.
     */
    private static Product findProduct(String barcode, List<Product> stock) {
        for (Product product : stock) {
            if (product.getBarcode().contentEquals(barcode)) {
                return product;
            }
        }
        return null;
    }

    /**
     * The products to reorder: those whose stock will not cover the ideal stock plus the sales
     * expected over the lead time (at last month's rate). Each carries the quantity to order as
     * its stock.
     */
    static List<Product> generateOrders(List<Product> inventory) {
        List<Product> orders = new ArrayList<>();
        long monthAgo = new Date().getTime() - StaticMethods.MONTH;
        for (Product product : inventory) {
            // The count of sales in the past StaticMethods.MONTH is spread over 30 days to give a
            // daily rate.
            double dailySales = product.countSalesSince(monthAgo) / 30.0;
            double needed = product.getIdealStock() + dailySales * product.getLeadTime();
            // Example: ideal stock 10, 45 sales in the month (1.5 a day), lead time 4 days and
            // stock 12 give needed = 10 + 6 = 16 and an order of ceil(4) = 4. A stock of 16 or
            // more orders nothing.
            double quantity = Math.ceil(needed - product.getStock());
            if (quantity > 0) {
                Product order = product.clone(true);
                // The order quantity is set only on the clone's stock; the product in inventory is
                // left unchanged.
                order.setStock(quantity);
                orders.add(order);
            }
        }
        return orders;
    }

    static File getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage is unavailable, so callers get a
        // directory either way.
        return dir != null ? dir : context.getFilesDir();
    }

    static void sendFile(Context context, File file, String subject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(Intent.createChooser(sendIntent, "Export Using.."));
    }

    static List<Product> retrieveInventory(Context context, List<Product> inventory) {
        return retrieveInventory(context, inventory, "");
    }

    public static List<Product> retrieveInventory(Context context, List<Product> inventory, String prefix) {
        // Reads prefix + "stock.json" from internal files. An empty prefix reads the plain
        // stock.json, and a Business prefix (its code plus "_") reads that outlet's file.
        return mergeProducts(inventory, new File(context.getFilesDir(), prefix + "stock.json"), false);
    }

    static List<Product> refreshDataBase(Context context, List<Product> database) {
        return mergeProducts(database, new File(context.getFilesDir(), "inventory_db.json"), true);
    }

    /**
     * Merges the products saved in {@code file} into {@code products}: the newer lastUpdated
     * wins, and new valid products are added (database entries without their logs, stock with
     * the logs its count comes from).
     */
    private static List<Product> mergeProducts(List<Product> products, File file, boolean clearLogs) {
        for (Object object : StaticMethods.readJsonList(file, Product.class)) {
            Product pro = (Product) object;
            int i = 0;
            boolean found = false;
            for (Product checkPro : products) {
                // A saved product that is older than, or as old as, the matching list entry leaves
                // that entry in place.
                if (pro.getBarcode().contentEquals(checkPro.getBarcode())) {
                    found = true;
                    if (pro.getLastUpdated().compareTo(checkPro.getLastUpdated()) > 0) {
                        products.set(i, pro);
                    }
                    break;
                }
                i++;
            }
            // An unmatched product is added only if productIsValid, while a newer match replaces
            // its entry without that check. Logs are cleared only for inventory_db.json.
            if (!found && pro.productIsValid()) {
                if (clearLogs) {
                    pro.clearLogs();
                }
                products.add(pro);
            }
        }
        return products;
    }

    static List<Object> refreshInventoryObjs(Context context, List<Object> objects, String prefix) {
        // The passed list is not used; the result is a fresh list of what the file holds.
        List<Object> read = StaticMethods.readJsonList(new File(context.getFilesDir(), prefix + "stock.json"), Product.class);
        return new ArrayList<>(read);
    }

    /**
     * The outlets saved on the device, from the POS (outlets.json) and the Outlets tab
     * (rep_outlets.json); the newer of two with the same code wins.
     */
    static List<Business> refreshOutlets(Context context, List<Business> outlets) {
        // A null list is replaced, so callers always get a list back.
        if (outlets == null) {
            outlets = new ArrayList<>();
        }
        // Files are merged in this order, so a rep_outlets.json outlet displaces an outlets.json
        // one only when it is strictly newer.
        for (String fileName : new String[]{"outlets.json", "rep_outlets.json"}) {
            for (Object object : StaticMethods.readJsonList(new File(context.getFilesDir(), fileName), Business.class)) {
                Business business = (Business) object;
                int i = 0;
                boolean found = false;
                for (Business checkBusiness : outlets) {
                    if (String.valueOf(checkBusiness.getCode()).contentEquals(String.valueOf(business.getCode()))) {
                        found = true;
                        if (business.getLastUpdated().compareTo(checkBusiness.getLastUpdated()) > 0) {
                            outlets.set(i, business);
                        }
                        break;
                    }
                    i++;
                }
                // Unlike products, new outlets join without a validity check.
                if (!found) {
                    outlets.add(business);
                }
            }
        }
        return outlets;
    }

    static boolean isAppInstalled(String packageName, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives the false result.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static List<String> toBarcodeList(List<Product> products) {
        List<String> barcodes = new ArrayList<>();
        for (Product product : products) {
            barcodes.add(product.getBarcode());
        }
        return barcodes;
    }

    static void showNotification(Context context, String title, String text, int id, NotificationManager notificationManager, String channel) {
        showNotification(context, title, text, id, R.drawable.app_icon, notificationManager, channel);
    }

    static void showNotification(Context context, String title, String text, int id, int icon, NotificationManager notificationManager, String channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a channel before notify. It is created on every call, and
            // the channel id is also its visible name.
            notificationManager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // Notifying with an id that is already shown replaces that notification.
        notificationManager.notify(id, builder.build());
    }

    /**
     * A QR code of {@code contents}, or null when it cannot be encoded.
     */
    public static Bitmap encodeAsBitmap(Context context, String contents) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            // The writer can return a matrix larger than QR_SIZE for dense contents, so the bitmap
            // is sized from the matrix.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Rows come first: pixel (x, y) sits at y × width + x, which matches setPixels
                    // with a stride of width.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            Log.e("myLogsJuicer", "StaticAndroidMethods:encodeAsBitmap: " + e);
            return null;
        }
    }

    public static void sendWhatsApp(Activity activity, String number, String message) {
        // Plus signs and spaces are stripped, so "082 123 4567" becomes "0821234567" and then
        // "27821234567" below; other characters such as dashes are kept.
        number = number.replace("+", "").replace(" ", "");

        // Local numbers get the country code
        if (number.indexOf("0") == 0) { number = "27" + number.substring(1); }

        String message1 = message + "\n\nSent via eTill";

        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // Uri.encode escapes the message, newlines included, for the text query value; the
            // number is inserted as it is.
            sendIntent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + number + "&text=" + Uri.encode(message1)));
            activity.startActivity(sendIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
