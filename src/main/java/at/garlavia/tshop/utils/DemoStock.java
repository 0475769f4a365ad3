/*
 * Seeds the shop with one tax, one discount and a regional set of sample products, all written
 * through databases reached via the Model singleton. initDemoStock creates the tax and discount
 * first. It then matches the language and country of the given Locale and calls exactly one region
 * loader. Each loader fetches the product data source and makes one createProduct call per item.
 * Each call passes a string id, a name, a description, numeric values, a category path and an
 * image reference.
 */
package at.garlavia.tshop.utils;

import android.app.Activity;

import at.garlavia.tshop.R;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.persist.ProductDataSource;

import java.math.BigDecimal;
import java.util.Locale;

public class DemoStock {
    /**
     * loc must be non-null, since getLanguage and getCountry are called on it directly. Both parts
     * are matched case-insensitively and the checks run in order, so the first match wins. For
     * example, es_MX loads the Mexican set, en_KE the African set, and fr_FR or en_GB the western
     * set.
     */
    public static void initDemoStock(Activity context, Locale loc) {
        // The String constructor keeps the rate at exactly 0.1, whereas new BigDecimal(0.1) would
        // carry the binary error of the double. The tax and the discount are created on every
        // call, whatever the locale.
        Model.getInstance().getTaxDatabase().createTax(context, "VAT", new BigDecimal("0.1"));
        // The 0.2 discount rate is kept exact the same way. Both entries are written before any
        // product, so they already exist if a product loader throws partway through.
        Model.getInstance().getDiscountDatabase().createDiscount(context, "SpecialSale", new BigDecimal("0.2"));
        // Needs both parts, language "in" and country "ID". A locale with language "in" but an
        // empty country does not match and ends in the western set.
        if (loc.getLanguage().equalsIgnoreCase("in") && loc.getCountry().equalsIgnoreCase("ID")) {
            loadIndonesiaDemoStock(context);
        } else if (loc.getLanguage().equalsIgnoreCase("es") && (loc.getCountry().equalsIgnoreCase("MX") || loc.getCountry().equalsIgnoreCase("US") || loc.getCountry().equalsIgnoreCase("ES"))) {
            loadMexicanDemoStock(context);
        } else if ((loc.getLanguage().equalsIgnoreCase("ha") || loc.getLanguage().equalsIgnoreCase("yo") || loc.getLanguage().equalsIgnoreCase("ig") || loc.getLanguage().equalsIgnoreCase("en")) && loc.getCountry().equalsIgnoreCase("NG")) {
            loadAfricaDemoStock(context);
        } else {
            // Reached only after the three regional checks fail. English with any of these nine
            // countries also selects the African set, so en_ZA and en_GH get the same products as
            // en_NG. English with any other country, such as en_US, does not.
            if (loc.getLanguage().equalsIgnoreCase("en") && (loc.getCountry().equalsIgnoreCase("ZA") || loc.getCountry().equalsIgnoreCase("KE") || loc.getCountry().equalsIgnoreCase("NG") || loc.getCountry().equalsIgnoreCase("GH") || loc.getCountry().equalsIgnoreCase("UG") || loc.getCountry().equalsIgnoreCase("TZ") || loc.getCountry().equalsIgnoreCase("ZW") || loc.getCountry().equalsIgnoreCase("BW") || loc.getCountry().equalsIgnoreCase("NA"))) {
                loadAfricaDemoStock(context);
            } else {
                // The fallback for every locale not matched above, including locales whose country
                // is an empty string.
                loadWesternDemoStock(context);
            }
        }
    }

    /**
     * Loads four products whose names and descriptions come from string resources through
     * context.getString, so their text follows the app's resource localisation. The region sets
     * hard-code their texts instead. Images here are bare file names, not http addresses.
     */
    private static void loadDefaultDemoStock(Activity context) {
        ProductDataSource ds = Model.getInstance().getProductDatabase();
        // Every row here and in the region sets passes 1, 0, 100.0 and 0 in the same positions.
        // Rows differ only in id, texts, the two decimals after the description, the category and
        // the image.
        ds.createProduct(context, "1", context.getString(R.string.example_product_cake), context.getString(R.string.example_product_cake_descr), 2.99, 1.0, 1, 0, 100.0, "/Sweets", 0, "cake.png");
        ds.createProduct(context, "2", context.getString(R.string.example_product_cookie), context.getString(R.string.example_product_cookie_descr), 1.99, 1.0, 1, 0, 100.0, "/Sweets", 0, "cookie.png");
        // Burger and coke pass an empty category string instead of a slash-prefixed path such as
        // "/Sweets".
        ds.createProduct(context, "3", context.getString(R.string.example_product_burger), context.getString(R.string.example_product_burger_descr), 3.99, 1.5, 1, 0, 100.0, "", 0, "burger.png");
        ds.createProduct(context, "4", context.getString(R.string.example_product_coke), context.getString(R.string.example_product_coke_descr), 1.75, 1.0, 1, 0, 100.0, "", 0, "coke.png");
    }

    /**
     * Fifteen products with ids "1" to "15" and hard-coded English texts. This is the set for
     * every locale that initDemoStock does not place in another region.
     */
    private static void loadWesternDemoStock(Activity context) {
        ProductDataSource ds = Model.getInstance().getProductDatabase();
        // Image addresses follow one pattern: a region folder, then the product id, then "_s.png",
        // so product 2 points to .../western/2_s.png. Strings starting with "http" are the ones
        // CachedBitmapLoader.loadBitmap downloads instead of reading from the app's files
        // directory.
        ds.createProduct(context, "1", "Cheeseburger", "Classic beef patty with cheese, lettuce, and tomato", 9.99, 1.0, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/western/1_s.png");
        ds.createProduct(context, "2", "Margherita Pizza", "Traditional pizza with tomato, mozzarella, and basil", 12.99, 1.2, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/western/2_s.png");
        ds.createProduct(context, "3", "Spaghetti Bolognese", "Pasta with a rich meat sauce", 11.99, 1.1, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/western/3_s.png");
        ds.createProduct(context, "4", "Fish and Chips", "Crispy battered fish with thick-cut fries", 13.99, 1.3, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/western/4_s.png");
        ds.createProduct(context, "5", "Caesar Salad", "Romaine lettuce with parmesan, croutons, and Caesar dressing", 8.99, 0.8, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/western/5_s.png");
        // Ids 6 to 8 form the "/Desserts" category, after five "/Main Dishes" rows.
        ds.createProduct(context, "6", "Chocolate Brownie", "Fudgy chocolate brownie with walnuts", 5.99, 0.5, 1, 0, 100.0, "/Desserts", 0, "http://demo-shop.example/examples/western/6_s.png");
        ds.createProduct(context, "7", "Apple Pie", "Classic apple pie with a flaky crust", 6.99, 0.6, 1, 0, 100.0, "/Desserts", 0, "http://demo-shop.example/examples/western/7_s.png");
        ds.createProduct(context, "8", "Vanilla Ice Cream", "Creamy vanilla ice cream", 4.99, 0.4, 1, 0, 100.0, "/Desserts", 0, "http://demo-shop.example/examples/western/8_s.png");
        // Ids 9 to 15, seven rows, all go to "/Drinks".
        ds.createProduct(context, "9", "Coca-Cola", "Classic carbonated soft drink", 2.99, 0.3, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/western/9_s.png");
        ds.createProduct(context, "10", "Orange Juice", "Freshly squeezed orange juice", 3.99, 0.4, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/western/10_s.png");
        ds.createProduct(context, "11", "Cappuccino", "Espresso-based coffee with steamed milk foam", 4.49, 0.4, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/western/11_s.png");
        ds.createProduct(context, "12", "Iced Tea", "Refreshing iced tea", 3.49, 0.3, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/western/12_s.png");
        ds.createProduct(context, "13", "Beer", "Cold bottle of Beer", 5.99, 0.5, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/western/13_s.png");
        ds.createProduct(context, "14", "Lemonade", "Classic Lemonade drink", 3.49, 0.3, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/western/14_s.png");
        ds.createProduct(context, "15", "Milkshake", "Creamy milkshake", 4.99, 0.5, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/western/15_s.png");
    }

    /**
     * Set for es_MX, es_US and es_ES: fifteen rows whose texts and categories are hard-coded in
     * Spanish, including accented characters such as "piña".
     */
    private static void loadMexicanDemoStock(Activity context) {
        ProductDataSource ds = Model.getInstance().getProductDatabase();
        // Both decimals are whole amounts here, 35.00 and 20.00 for id 1, and the second is below
        // the first in every row. Images sit in the mexico folder with the same id-based names.
        ds.createProduct(context, "1", "Tacos al Pastor", "Tacos de cerdo adobado con piña", 35.00, 20.00, 1, 0, 100.0, "/Platos Principales", 0, "http://demo-shop.example/examples/mexico/1_s.png");
        ds.createProduct(context, "2", "Enchiladas Verdes", "Tortillas rellenas de pollo en salsa verde", 40.00, 25.00, 1, 0, 100.0, "/Platos Principales", 0, "http://demo-shop.example/examples/mexico/2_s.png");
        // Categories are not contiguous by id here: "/Sopas y Caldos" holds ids 3 and 10,
        // "/Bebidas" holds ids 4, 11 and 15, and "/Antojitos" holds ids 6, 7, 9 and 13.
        ds.createProduct(context, "3", "Pozole Rojo", "Caldo de cerdo con maíz cacahuazintle y chiles", 50.00, 30.00, 1, 0, 100.0, "/Sopas y Caldos", 0, "http://demo-shop.example/examples/mexico/3_s.png");
        ds.createProduct(context, "4", "Agua de Horchata", "Bebida de arroz, canela y vainilla", 20.00, 10.00, 1, 0, 100.0, "/Bebidas", 0, "http://demo-shop.example/examples/mexico/4_s.png");
        // "/Desayunos" has only this row, id 5.
        ds.createProduct(context, "5", "Chilaquiles Rojos", "Totopos bañados en salsa roja con queso y crema", 30.00, 15.00, 1, 0, 100.0, "/Desayunos", 0, "http://demo-shop.example/examples/mexico/5_s.png");
        ds.createProduct(context, "6", "Tamales", "Masa de maíz rellena de carne, frijoles o rajas", 25.00, 12.00, 1, 0, 100.0, "/Antojitos", 0, "http://demo-shop.example/examples/mexico/6_s.png");
        ds.createProduct(context, "7", "Quesadillas", "Tortillas de maíz o harina rellenas de queso", 20.00, 10.00, 1, 0, 100.0, "/Antojitos", 0, "http://demo-shop.example/examples/mexico/7_s.png");
        ds.createProduct(context, "8", "Mole Poblano", "Pollo en salsa de mole con chiles y chocolate", 60.00, 40.00, 1, 0, 100.0, "/Platos Principales", 0, "http://demo-shop.example/examples/mexico/8_s.png");
        ds.createProduct(context, "9", "Elote", "Mazorca de maíz con mayonesa, queso y chile", 25.00, 12.00, 1, 0, 100.0, "/Antojitos", 0, "http://demo-shop.example/examples/mexico/9_s.png");
        ds.createProduct(context, "10", "Sopa de Tortilla", "Caldo de jitomate con tiras de tortilla y aguacate", 45.00, 28.00, 1, 0, 100.0, "/Sopas y Caldos", 0, "http://demo-shop.example/examples/mexico/10_s.png");
        ds.createProduct(context, "11", "Margarita", "Bebida con tequila, limón y sal", 60.00, 35.00, 1, 0, 100.0, "/Bebidas", 0, "http://demo-shop.example/examples/mexico/11_s.png");
        // "/Postres" holds ids 12 and 14, and "/Platos Principales" holds ids 1, 2 and 8.
        ds.createProduct(context, "12", "Flan", "Postre de huevo, leche y caramelo", 30.00, 15.00, 1, 0, 100.0, "/Postres", 0, "http://demo-shop.example/examples/mexico/12_s.png");
        ds.createProduct(context, "13", "Guacamole", "Aguacate machacado con tomate, cebolla y chile", 35.00, 18.00, 1, 0, 100.0, "/Antojitos", 0, "http://demo-shop.example/examples/mexico/13_s.png");
        ds.createProduct(context, "14", "Churros", "Masa frita espolvoreada con azúcar y canela", 20.00, 10.00, 1, 0, 100.0, "/Postres", 0, "http://demo-shop.example/examples/mexico/14_s.png");
        ds.createProduct(context, "15", "Café de Olla", "Café endulzado con piloncillo y canela", 25.00, 12.00, 1, 0, 100.0, "/Bebidas", 0, "http://demo-shop.example/examples/mexico/15_s.png");
    }

    /**
     * Set for in_ID, with decimals in the thousands and tens of thousands. They range from 8000.00
     * for id 4 up to 40000.00 for id 10, and the second is below the first in each row.
     */
    private static void loadIndonesiaDemoStock(Activity context) {
        ProductDataSource ds = Model.getInstance().getProductDatabase();
        // "/Makanan Utama" collects ids 1, 2, 3, 7, 8, 10 and 14, seven of the fifteen rows.
        ds.createProduct(context, "1", "Nasi Goreng Spesial", "Nasi goreng dengan ayam, udang, telur, dan sambal khas", 30000.00, 18000.00, 1, 0, 100.0, "/Makanan Utama", 0, "http://demo-shop.example/examples/indonesia/1_s.png");
        ds.createProduct(context, "2", "Sate Ayam", "Tusuk sate ayam dengan bumbu kacang dan lontong", 25000.00, 15000.00, 1, 0, 100.0, "/Makanan Utama", 0, "http://demo-shop.example/examples/indonesia/2_s.png");
        ds.createProduct(context, "3", "Bakso Kuah", "Bakso daging sapi dalam kuah kaldu gurih", 22000.00, 12000.00, 1, 0, 100.0, "/Makanan Utama", 0, "http://demo-shop.example/examples/indonesia/3_s.png");
        // "/Minuman" holds ids 4, 11 and 12. The remaining five rows, ids 5, 6, 9, 13 and 15, go
        // to "/Camilan".
        ds.createProduct(context, "4", "Es Teh Manis", "Minuman teh manis dingin yang menyegarkan", 8000.00, 3000.00, 1, 0, 100.0, "/Minuman", 0, "http://demo-shop.example/examples/indonesia/4_s.png");
        ds.createProduct(context, "5", "Tempe Mendoan", "Tempe goreng tipis berbalut tepung dengan sambal kecap", 12000.00, 6000.00, 1, 0, 100.0, "/Camilan", 0, "http://demo-shop.example/examples/indonesia/5_s.png");
        ds.createProduct(context, "6", "Pisang Goreng", "Pisang matang yang digoreng dengan tepung", 10000.00, 4000.00, 1, 0, 100.0, "/Camilan", 0, "http://demo-shop.example/examples/indonesia/6_s.png");
        ds.createProduct(context, "7", "Ayam Penyet", "Ayam goreng yang dipenyet dengan sambal dan lalapan", 35000.00, 20000.00, 1, 0, 100.0, "/Makanan Utama", 0, "http://demo-shop.example/examples/indonesia/7_s.png");
        ds.createProduct(context, "8", "Kwetiau Goreng", "Kwetiau goreng dengan sayuran dan daging pilihan", 28000.00, 16000.00, 1, 0, 100.0, "/Makanan Utama", 0, "http://demo-shop.example/examples/indonesia/8_s.png");
        ds.createProduct(context, "9", "Roti Bakar Cokelat", "Roti bakar dengan selai cokelat dan keju", 15000.00, 7000.00, 1, 0, 100.0, "/Camilan", 0, "http://demo-shop.example/examples/indonesia/9_s.png");
        ds.createProduct(context, "10", "Sop Buntut", "Sop buntut sapi dengan sayuran segar", 40000.00, 25000.00, 1, 0, 100.0, "/Makanan Utama", 0, "http://demo-shop.example/examples/indonesia/10_s.png");
        ds.createProduct(context, "11", "Kopi Hitam", "Kopi hitam pahit yang disajikan panas", 12000.00, 5000.00, 1, 0, 100.0, "/Minuman", 0, "http://demo-shop.example/examples/indonesia/11_s.png");
        ds.createProduct(context, "12", "Cendol", "Minuman manis dengan santan, gula merah, dan cendol", 10000.00, 4000.00, 1, 0, 100.0, "/Minuman", 0, "http://demo-shop.example/examples/indonesia/12_s.png");
        ds.createProduct(context, "13", "Tahu Tempe", "Tahu dan tempe goreng dengan sambal kecap", 15000.00, 8000.00, 1, 0, 100.0, "/Camilan", 0, "http://demo-shop.example/examples/indonesia/13_s.png");
        ds.createProduct(context, "14", "Mie Goreng", "Mie goreng dengan sayuran dan telur", 20000.00, 10000.00, 1, 0, 100.0, "/Makanan Utama", 0, "http://demo-shop.example/examples/indonesia/14_s.png");
        ds.createProduct(context, "15", "Kue Cubir", "Kue cubir dengan isian cokelat", 12000.00, 6000.00, 1, 0, 100.0, "/Camilan", 0, "http://demo-shop.example/examples/indonesia/15_s.png");
    }

    /**
     * African set with English texts. It is used both for ha, yo, ig or en with NG and for English
     * in the other eight listed countries.
     */
    private static void loadAfricaDemoStock(Activity context) {
        ProductDataSource ds = Model.getInstance().getProductDatabase();
        // Ids 1 to 8 are "/Main Dishes", 9 to 12 "/Snacks" and 13 to 15 "/Drinks", each a
        // contiguous id range as in the western set.
        ds.createProduct(context, "1", "Jollof Rice", "Spicy one-pot rice dish", 1500.00, 1000.00, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/africa/1_s.png");
        ds.createProduct(context, "2", "Egusi Soup", "Soup made with melon seeds and leafy vegetables", 1800.00, 1200.00, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/africa/2_s.png");
        ds.createProduct(context, "3", "Fufu and Okra Soup", "Starchy food with a savory soup", 1200.00, 800.00, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/africa/3_s.png");
        ds.createProduct(context, "4", "Pounded Yam and Efo Riro", "Pounded yam with vegetable soup", 2000.00, 1500.00, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/africa/4_s.png");
        ds.createProduct(context, "5", "Moi Moi", "Steamed bean pudding", 500.00, 300.00, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/africa/5_s.png");
        ds.createProduct(context, "6", "Fried Rice", "Stir-fried rice with mixed vegetables and meat", 1600.00, 1100.00, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/africa/6_s.png");
        ds.createProduct(context, "7", "Afang Soup", "Vegetable soup with seafood and assorted meat", 2200.00, 1700.00, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/africa/7_s.png");
        ds.createProduct(context, "8", "Pepper Soup", "Spicy soup with goat meat or fish", 1700.00, 1200.00, 1, 0, 100.0, "/Main Dishes", 0, "http://demo-shop.example/examples/africa/8_s.png");
        ds.createProduct(context, "9", "Chin Chin", "Small, crunchy fried dough", 400.00, 250.00, 1, 0, 100.0, "/Snacks", 0, "http://demo-shop.example/examples/africa/9_s.png");
        ds.createProduct(context, "10", "Puff Puff", "Sweet, deep-fried dough balls", 300.00, 200.00, 1, 0, 100.0, "/Snacks", 0, "http://demo-shop.example/examples/africa/10_s.png");
        ds.createProduct(context, "11", "Boli", "Roasted Plantain", 600.00, 400.00, 1, 0, 100.0, "/Snacks", 0, "http://demo-shop.example/examples/africa/11_s.png");
        ds.createProduct(context, "12", "Akara", "Fried bean cakes", 300.00, 200.00, 1, 0, 100.0, "/Snacks", 0, "http://demo-shop.example/examples/africa/12_s.png");
        ds.createProduct(context, "13", "Zobo Drink", "Hibiscus flower drink", 500.00, 300.00, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/africa/13_s.png");
        ds.createProduct(context, "14", "Palm Wine", "Traditional alcoholic beverage", 700.00, 500.00, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/africa/14_s.png");
        // Every row here points into the "africa" image folder, whichever of the listed countries
        // chose this set.
        ds.createProduct(context, "15", "Chapman", "Fruity non-alcoholic cocktail", 800.00, 600.00, 1, 0, 100.0, "/Drinks", 0, "http://demo-shop.example/examples/africa/15_s.png");
    }
}
