/*
 * Caches downloaded app content in a local SQLite database and reads it back for the screens, all
 * through static methods that share one connection held in two static fields. Data comes in
 * through importAll, importShops and importTranslations. Each opens the connection, runs inside a
 * single transaction, empties the affected tables with the clear helpers and refills them from the
 * JSON with the insert helpers, which assume the connection is already open. Each public getter
 * calls openDatabase itself, queries one table, maps cursor columns by position into model objects
 * or Object arrays, and then closes the connection. Getters that call other getters, such as
 * getEvents or getShopArticle, have the shared connection replaced by each nested call.
 */
package com.ixtadex.aicn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixtadex.aicn.Classes.Destination;
import com.ixtadex.aicn.Classes.Event;
import com.ixtadex.aicn.Classes.IdLabelItem;
import com.ixtadex.aicn.Classes.MediaItem;
import com.ixtadex.aicn.Classes.RecordData;
import com.ixtadex.aicn.Classes.ReportItem;
import com.ixtadex.aicn.Classes.StringPair;
import com.ixtadex.aicn.settings.Section;
import com.ixtadex.aicn.ordering.Article;
import com.ixtadex.aicn.ordering.ArticleAttachment;
import com.ixtadex.aicn.ordering.ArticleOption;
import com.ixtadex.aicn.ordering.PortionType;
import com.ixtadex.aicn.ordering.Shop;
import com.ixtadex.aicn.ordering.ShopPccEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so every caller shares the single connection held in dbHelper and
 * database, and only one connection is live at a time.
 */
public class ShopDatabase {

    /**
     * Helper that opens the connection; openDatabase replaces it and closeDatabase closes it, but
     * neither one sets it back to null.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Connection that every query, insert and delete in this class uses. Private helpers use
     * whatever connection is current, so they only work between openDatabase and closeDatabase.
     */
    private static SQLiteDatabase database;

    /**
     * Replaces the whole shop catalog with the contents of shopData. It runs only from
     * importShops, which has already opened the connection and started the transaction. The
     * categories, options and articles arrays must all be present, because their lengths are read
     * without a null check. The shops table is not emptied here; only the sync flags of the given
     * shop are updated.
     */
    private static void importShopData(Context context, JSONObject shopData) {

        // The catalog tables are emptied before any row is inserted, so after a successful import
        // they hold only this payload. Because this runs inside the caller's transaction, a
        // rollback brings back the previous catalog as well.
        clearShopCategories();
        clearShopOptions();
        clearShopArticles();
        clearShopArticleCategories();
        clearShopArticleOptions();
        clearShopArticleImages();
        clearShopArticleIcons();

        // Order lines are also removed on every shop import, so an order in progress does not
        // survive a catalog refresh.
        clearOrderLines();

        JSONArray categories = shopData.optJSONArray("categories");
        JSONArray articles = shopData.optJSONArray("articles");
        JSONArray options = shopData.optJSONArray("options");

        // optInt defaults to 0 when "shopid" is missing, and then no shops row is updated. Note
        // that the JSON key "possynconline" feeds the column "ispossynconline".
        int shopId = shopData.optInt("shopid", 0);
        if (shopId > 0) {
            ContentValues record = new ContentValues();
            record.put("ispossynced", shopData.optBoolean("ispossynced", false));
            record.put("ispossynconline", shopData.optBoolean("possynconline", false));
            // The id is an int concatenated into the clause, so only digits and a possible minus
            // sign reach the SQL.
            String whereClause = "id = " + shopId;
            database.update("shops", record, whereClause, null);
        }

        // Every category row keeps the shopid from its own JSON object. The local shopId only
        // takes the first category's shop id when the payload had no positive "shopid".
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);

            insertShopCategory(category.optInt("id"), category.optInt("shopid"), category.optString("name"));

            if (shopId == 0)
                shopId = category.optInt("shopid");
        }

        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);

            insertShopOption(option.optInt("id"), option.optDouble("price"), option.optString("name"));
        }

        // Each top-level article is stored with the booleans turned into 1 or 0 and
        // parentshopitemid defaulting to 0. getShopArticles relies on that 0 to tell top-level
        // articles from portions.
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.optJSONObject(i);
            boolean saleActive = article.optBoolean("saleactive");
            int articleId = article.optInt("id");
            // The unittype, pricel, pricem and prices JSON values feed the portionType, large,
            // medium and small price arguments of insertShopArticle.
            insertShopArticle(articleId, article.optInt("shopid"), article.optString("name"), article.optString("description"), article.optString("icon"), article.optString("image"), article.optDouble("price"), article.optString("unit"), article.optInt("unittype"), article.optDouble("pricel"), article.optDouble("pricem"), article.optDouble("prices"), saleActive ? 1 : 0, article.optBoolean("selectportion", false) ? 1 : 0, article.optBoolean("portionarticle", false) ? 1 : 0, article.optInt("parentshopitemid", 0));

            JSONArray portions = article.optJSONArray("portions");
            // A missing or empty "portions" array skips this block, so the article has no child
            // rows.
            if (portions != null && portions.length() > 0) {
                for (int j = 0; j < portions.length(); j++) {
                    JSONObject portion = portions.optJSONObject(j);
                    // Null entries in the portions array are skipped, so they do not end the loop.
                    if (portion == null)
                        continue;
                    // A portion is stored as its own shoparticles row, with zero for the three
                    // size prices and for selectportion and portionarticle. Its parentshopitemid
                    // defaults to the enclosing article's id. For example, article 12 with a
                    // portion 40 that has no parentshopitemid gives a row with id 40 and
                    // parentshopitemid 12, which is the row getShopArticles loads as a portion of
                    // 12.
                    insertShopArticle(portion.optInt("id"), portion.optInt("shopid"), portion.optString("name"), portion.optString("description"), portion.optString("icon"), portion.optString("image"), portion.optDouble("price"), portion.optString("unit"), portion.optInt("unittype"), 0, 0, 0, portion.optBoolean("saleactive", false) ? 1 : 0, 0, 0, portion.optInt("parentshopitemid", articleId));
                    // Unlike the article-level options, a portion's options, images and icons
                    // arrays are not null-checked, so every portion object must carry all three.
                    JSONArray options2 = portion.optJSONArray("options");
                    for (int k = 0; k < options2.length(); k++) {
                        int shopoptionid = options2.optInt(k);
                        insertShopArticleOption(portion.optInt("id"), shopoptionid);
                    }

                    JSONArray images = portion.optJSONArray("images");
                    for (int k = 0; k < images.length(); k++) {
                        JSONObject image = images.optJSONObject(k);
                        // The loop index is stored as the image id, so image ids count 0, 1, 2
                        // within each article rather than coming from the server.
                        insertShopArticleImage(portion.optInt("id"), k, image.optString("url"));
                    }

                    JSONArray icons = portion.optJSONArray("icons");
                    for (int k = 0; k < icons.length(); k++) {
                        JSONObject icon = icons.optJSONObject(k);
                        insertShopArticleIcon(portion.optInt("id"), k, icon.optString("url"));
                    }
                }
            }

            // Only the parent article gets category links. Portions are reached through
            // parentshopitemid, never through shoparticlecategories. The "categories" array is
            // required on every article.
            JSONArray categoryIds = article.optJSONArray("categories");

            for (int j = 0; j < categoryIds.length(); j++) {
                insertShopArticleCategory(articleId, categoryIds.optInt(j));
            }

            // The options array is the only per-article list that may be absent. Images and icons
            // below are read without a null check.
            JSONArray options2 = article.optJSONArray("options");
            if (options2 != null && options2.length() > 0) {
                for (int j = 0; j < options2.length(); j++) {
                    int shopoptionid = options2.optInt(j);
                    insertShopArticleOption(article.optInt("id"), shopoptionid);
                }
            }

            // Image and icon positions start at 0 for every article, the same numbering used for
            // portions.
            JSONArray images = article.optJSONArray("images");
            for (int j = 0; j < images.length(); j++) {
                JSONObject image = images.optJSONObject(j);
                insertShopArticleImage(article.optInt("id"), j, image.optString("url"));
            }

            JSONArray icons = article.optJSONArray("icons");
            for (int j = 0; j < icons.length(); j++) {
                JSONObject icon = icons.optJSONObject(j);
                insertShopArticleIcon(article.optInt("id"), j, icon.optString("url"));
            }
        }

    }

    /**
     * Deletes every row. The caller must already hold an open connection.
     */
    private static void clearOrderLines() {
        database.delete("orderlines", null, null);
    }

    /**
     * Uses its own connection and closes it afterwards, so it must not be called while another
     * method of this class is iterating a cursor.
     */
    public static void deleteOrderLine(Context context, int orderLineId) {
        openDatabase(context);

        database.delete("orderlines", "id = " + orderLineId, null);

        closeDatabase();
    }

    /**
     * Removes the order line stored with id -1, the id used for the default line.
     */
    public static void deleteDefaultOrderLine(Context context) {
        deleteOrderLine(context, -1);
    }

    /**
     * Public wrapper that opens a connection around the private clearOrderLines.
     */
    public static void deleteOrderLines(Context context) {
        openDatabase(context);
        clearOrderLines();
        closeDatabase();
    }

    /**
     * The clear helpers below each empty a full table without a where clause and expect the
     * connection to be open already.
     */
    private static void clearShopArticleOptions() {
        database.delete("shoparticleoptions", null, null);
    }

    private static void clearShopArticleCategories() {
        database.delete("shoparticlecategories", null, null);
    }

    private static void clearShopArticleImages() {
        database.delete("shoparticleimages", null, null);
    }

    private static void clearShopArticleIcons() {
        database.delete("shoparticleicons", null, null);
    }

    private static void clearShopOptions() {
        database.delete("shopoptions", null, null);
    }

    /**
     * Writes one article-to-category link. A repeated category id in the JSON gives a repeated
     * call for that pair.
     */
    private static void insertShopArticleCategory(int articleId, int articleCategoryId) {
        ContentValues values = new ContentValues();

        values.put("articleid", articleId);
        values.put("categoryid", articleCategoryId);

        database.insert("shoparticlecategories", null, values);
    }

    /**
     * The article id goes into the column shopitemid. getShopArticleOptions later filters on that
     * same column.
     */
    private static void insertShopArticleOption(int articleId, int articleOptionId) {
        ContentValues values = new ContentValues();

        values.put("shopitemid", articleId);
        values.put("shopoptionid", articleOptionId);

        database.insert("shoparticleoptions", null, values);
    }

    /**
     * articleImageId is the position in the JSON images array, not a server id.
     */
    private static void insertShopArticleImage(int articleId, int articleImageId, String articleImageUrl) {
        ContentValues values = new ContentValues();

        values.put("shopitemid", articleId);
        values.put("shopimageid", articleImageId);
        values.put("url", articleImageUrl);

        database.insert("shoparticleimages", null, values);
    }

    private static void insertShopArticleIcon(int articleId, int articleIconId, String articleIconUrl) {
        ContentValues values = new ContentValues();

        values.put("shopitemid", articleId);
        values.put("shopiconid", articleIconId);
        values.put("url", articleIconUrl);

        database.insert("shoparticleicons", null, values);
    }

    /**
     * The portionType argument is written to the unittype column, and the three size prices go to
     * priceL, priceM and priceS. SQLiteDatabase.insert returns -1 instead of throwing when a row
     * cannot be written, so a duplicate id does not stop the import.
     */
    private static void insertShopArticle(int articleId, int shopId, String articleName, String articleDescription, String articleIcon, String articleImage, double price, String unit, int portionType, double portionPriceLarge, double portionPriceMedium, double portionPriceSmall, int saleActive, int selectPortion, int portionArticle, int parentShopItemId) {
        ContentValues values = new ContentValues();

        values.put("id", articleId);
        values.put("shopid", shopId);
        values.put("name", articleName);
        values.put("description", articleDescription);
        values.put("icon", articleIcon);
        values.put("image", articleImage);
        values.put("price", price);
        values.put("unit", unit);
        values.put("unittype", portionType);
        values.put("priceL", portionPriceLarge);
        values.put("priceM", portionPriceMedium);
        values.put("priceS", portionPriceSmall);
        values.put("saleactive", saleActive);
        values.put("selectportion", selectPortion);
        values.put("portionarticle", portionArticle);
        values.put("parentshopitemid", parentShopItemId);

        database.insert("shoparticles", null, values);
    }

    private static void clearShopArticles() {
        database.delete("shoparticles", null, null);
    }

    /**
     * Stores one option row that getShopOption later turns into an ArticleOption.
     */
    private static void insertShopOption(int optionId, double optionPrice, String optionText) {
        ContentValues values = new ContentValues();

        values.put("id", optionId);
        values.put("price", optionPrice);
        values.put("name", optionText);

        database.insert("shopoptions", null, values);
    }

    /**
     * Stores a category row with its shop id, which getShopCategories filters on.
     */
    private static void insertShopCategory(int categoryId, int shopId, String categoryText) {
        ContentValues values = new ContentValues();

        values.put("id", categoryId);
        values.put("shopid", shopId);
        values.put("name", categoryText);

        database.insert("shopcategories", null, values);
    }

    /**
     * Opens and closes its own connection. Each row becomes a MediaItem built from columns 1, 2
     * and 3, and an event with no images gives an empty list rather than null.
     */
    private static ArrayList<MediaItem> getEventImages(Context context, int eventId) {
        openDatabase(context);

        ArrayList<MediaItem> urls = new ArrayList<>();
        // String.format receives an already concatenated string with no format arguments, so the
        // event id ends up quoted inside the clause.
        Cursor cursor = database.query("eventimages", DatabaseHelper.eventImagesColumns, String.format("eventid = '" + String.valueOf(eventId) + "'"), null, null, null, null);
        cursor.moveToFirst();
        int seq = 0;
        while (!cursor.isAfterLast()) {
            urls.add(new MediaItem(cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return urls;
    }

    /**
     * Turns the event's images into a URL array. It returns null rather than an empty array when
     * there are no images. A null or empty URL becomes "", so the array length always equals the
     * number of image rows; images "a" and null give {"a", ""}.
     */
    public static String[] getEventImageUrls(Context context, int eventId) {
        ArrayList<MediaItem> images = getEventImages(context, eventId);
        String[] urls;
        if (images != null && !images.isEmpty() && images.size() > 0) {
            urls = new String[images.size()];
            for (int i = 0; i < images.size(); i++) {
                MediaItem image = images.get(i);
                urls[i] = image.url != null && !image.url.isEmpty() ? image.url : "";
            }
        } else {
            urls = null;
        }
        return urls;
    }

    /**
     * Empties eventvideos; clearEvents does not touch this table, so importContent calls it
     * separately.
     */
    private static void clearEventVideos() {
        database.delete("eventvideos", null, null);
    }

    /**
     * Opens its own connection. Each row becomes an IdLabelItem built from column 0 and columns 2
     * and 3, and an empty list comes back when the event has none.
     */
    private static ArrayList<IdLabelItem> getEventVideos(Context context, int eventId) {
        openDatabase(context);

        ArrayList<IdLabelItem> videos = new ArrayList<>();
        Cursor cursor = database.query("eventvideos", DatabaseHelper.eventVideosColumns, String.format("eventid = '" + String.valueOf(eventId) + "'"), null, null, null, null);
        cursor.moveToFirst();
        int seq = 0;
        while (!cursor.isAfterLast()) {
            videos.add(new IdLabelItem(cursor.getInt(0), cursor.getString(2), cursor.getString(3)));
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return videos;
    }

    /**
     * Builds one Event per events row, with the array sized from the cursor count. Columns 3, 4,
     * 2, 1 and 0 fill id, title, content, background image and background color. The images and
     * links are then loaded by event id through two nested getters, each of which reopens and
     * closes the shared connection.
     */
    public static Event[] getEvents(Context context) {
        openDatabase(context);

        Event[] events;
        Cursor cursor = database.query("events", DatabaseHelper.eventsColumns, null, null, null, null, null);
        cursor.moveToFirst();
        events = new Event[cursor.getCount()];

        int seq = 0;
        while (!cursor.isAfterLast()) {
            Event event = new Event();
            int eventId = cursor.getInt(3);
            event.id = eventId;
            event.title = cursor.getString(4);
            event.content = cursor.getString(2);
            event.backgroundImage = cursor.getString(1);
            event.backgroundColor = cursor.getString(0);
            event.images = getEventImages(context, eventId);
            event.links = getEventVideos(context, eventId);
            events[seq] = event;
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return events;
    }

    /**
     * Reads column 0 of the first eventbanner row. It expects such a row to exist; importContent
     * writes one whenever the payload has an events object.
     */
    public static String getEventBanner(Context context) {
        openDatabase(context);

        Cursor cursor = database.query("eventbanner", DatabaseHelper.eventBannerColumns, null, null, null, null, null);
        cursor.moveToFirst();
        String banner = cursor.getString(0);
        cursor.close();

        closeDatabase();

        return banner;
    }

    private static void insertEventVideo(int eventId, int videoId, String videoLink, String videoTitle) {
        ContentValues values = new ContentValues();

        values.put("id", videoId);
        values.put("eventid", eventId);
        values.put("link", videoLink);
        values.put("title", videoTitle);

        database.insert("eventvideos", null, values);
    }

    private static void clearEventImages() {
        database.delete("eventimages", null, null);
    }

    /**
     * Returns the seven order-day flags starting with Sunday at index 0, the same day order
     * insertShop uses for dayOfWeek 0 to 6. It returns null when the shop does not exist.
     */
    public static boolean[] getShopFlags(Context context, int shopId) {
        Shop shop = getShop(context, shopId);
        if (shop == null)
            return null;
        return new boolean[]{shop.canOrderSunday, shop.canOrderMonday, shop.canOrderTuesday, shop.canOrderWednesday, shop.canOrderThursday, shop.canOrderFriday, shop.canOrderSaturday};
    }

    /**
     * Returns 14 values: the seven "from" times Sunday to Saturday, then the seven "to" times in
     * the same order. The same day is at i and i + 7, so Monday is at index 1 for from and index 8
     * for to. It returns null for an unknown shop.
     */
    public static int[] getShopSettings(Context context, int shopId) {
        Shop shop = getShop(context, shopId);
        if (shop == null)
            return null;
        return new int[]{shop.sundayFrom, shop.mondayFrom, shop.tuesdayFrom, shop.wednesdayFrom, shop.thursdayFrom, shop.fridayFrom, shop.saturdayFrom, shop.sundayTo, shop.mondayTo, shop.tuesdayTo, shop.wednesdayTo, shop.thursdayTo, shop.fridayTo, shop.saturdayTo};
    }

    /**
     * Looks up one shop by id and maps columns 1 to 40 onto the Shop fields. shopId comes from the
     * argument, not from column 0. A column counts as a true flag only when it holds exactly 1. It
     * returns null when no row matches.
     */
    public static Shop getShop(Context context, int shopId) {
        Shop shop = null;

        openDatabase(context);

        Cursor cursor = database.query("shops", DatabaseHelper.shopColumns, "id = " + shopId, null, null, null, null);

        // An empty cursor means the id is not in the shops table, and shop stays null.
        if (cursor.getCount() <= 0) {
            cursor.close();
            // shop not found
        } else {
            cursor.moveToFirst();
            shop = new Shop();
            shop.shopId = shopId;

            shop.shopName = cursor.getString(1);

            shop.minimalMinutesBefore = cursor.getInt(2);

            shop.canOrderSunday = cursor.getInt(3) == 1;
            shop.sundayFrom = cursor.getInt(4);
            shop.sundayTo = cursor.getInt(5);

            shop.canOrderMonday = cursor.getInt(6) == 1;
            shop.mondayFrom = cursor.getInt(7);
            shop.mondayTo = cursor.getInt(8);

            shop.canOrderTuesday = cursor.getInt(9) == 1;
            shop.tuesdayFrom = cursor.getInt(10);
            shop.tuesdayTo = cursor.getInt(11);

            shop.canOrderWednesday = cursor.getInt(12) == 1;
            shop.wednesdayFrom = cursor.getInt(13);
            shop.wednesdayTo = cursor.getInt(14);

            shop.canOrderThursday = cursor.getInt(15) == 1;
            shop.thursdayFrom = cursor.getInt(16);
            shop.thursdayTo = cursor.getInt(17);

            shop.canOrderFriday = cursor.getInt(18) == 1;
            shop.fridayFrom = cursor.getInt(19);
            shop.fridayTo = cursor.getInt(20);

            shop.canOrderSaturday = cursor.getInt(21) == 1;
            shop.saturdayFrom = cursor.getInt(22);
            shop.saturdayTo = cursor.getInt(23);

            shop.canDeliver = cursor.getInt(24) == 1;
            shop.canPickup = cursor.getInt(25) == 1;

            shop.enableCash = cursor.getInt(26) == 1;
            shop.enableIdeal = cursor.getInt(27) == 1;

            // The delivery cost is read as a float even though insertShop stores it with
            // optDouble.
            shop.deliveryCosts = cursor.getFloat(28);

            shop.startText = cursor.getString(29);

            shop.banner = cursor.getString(30);

            shop.isCafetaria = cursor.getInt(31) == 1;

            shop.isExtendedShop = cursor.getInt(32) == 1;

            shop.isPosSynced = cursor.getInt(33) == 1;
            shop.isPosSyncOnline = cursor.getInt(34) == 1;

            shop.startImage = cursor.getString(35);

            shop.cartColor = cursor.getInt(36);

            shop.discountEnabled = cursor.getInt(37) == 1;
            shop.discountAmount = cursor.getInt(38);

            shop.postcodeCheck = cursor.getInt(39) == 1;
            shop.allPostcodes = cursor.getInt(40) == 1;
            // Shops with stored order times offer those slots instead of free time entry.
            shop.usesOrderTimes = DatabaseUtils.queryNumEntries(database, "shopordertimes", "shopid = ?", new String[]{String.valueOf(shopId)}) > 0;

            // The cursor is closed after the order-times count above, which runs on the same open
            // connection.
            cursor.close();

            closeDatabase();
        }

        return shop;
    }

    /**
     * Lists all shops. Each element is an Object[] holding an Integer id from column 0 and a
     * String name from column 1, in table order.
     */
    public static Object[] getShops(Context context) {
        openDatabase(context);

        Object shops[];
        Cursor cursor = database.query("shops", DatabaseHelper.shopColumns, null, null, null, null, null);
        cursor.moveToFirst();
        shops = new Object[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            shops[seq] = new Object[]{cursor.getInt(0), cursor.getString(1)};
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return shops;
    }

    /**
     * The shops' postcode ranges are emptied with them, since insertShop writes them anew.
     */
    private static void clearShops() {
        database.delete("shops", null, null);
        database.delete("shoppcclist", null, null);
    }

    /**
     * Returns the postcode ranges of one shop, reading columns 1 to 4 into postcodeFrom,
     * postcodeTo, discountValue and discountThreshold. A shop without ranges gives an empty list.
     */
    public static ArrayList<ShopPccEntry> getShopPccList(Context context, int shopId) {
        openDatabase(context);

        Cursor cursor = database.query("shoppcclist", DatabaseHelper.shopPostcodeColumns, "shopid = " + shopId, null, null, null, null);

        cursor.moveToFirst();

        ArrayList<ShopPccEntry> entries = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            ShopPccEntry entry = new ShopPccEntry();
            entry.postcodeFrom = cursor.getInt(1);
            entry.postcodeTo = cursor.getInt(2);
            entry.discountValue = cursor.getFloat(3);
            entry.discountThreshold = cursor.getFloat(4);
            entries.add(entry);

            cursor.moveToNext();
        }

        cursor.close();

        closeDatabase();

        return entries;
    }

    /**
     * The section is matched through its numeric code, and column 5 must hold 1 for the section to
     * be shown. An unknown section gives false.
     */
    public static boolean isShowInMainMenu(Context context, Section category) {
        boolean showInMainMenu = false;

        openDatabase(context);

        Cursor cursor = database.query("showcategories", DatabaseHelper.showCategoriesColumns, "category = " + category.getCode(), null, null, null, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();
            showInMainMenu = cursor.getInt(5) == 1;
            cursor.close();

            closeDatabase();
        }

        return showInMainMenu;
    }

    private static void clearWelcomeImages() {
        database.delete("welcomeimages", null, null);
    }

    /**
     * Returns column 0 of each welcomeimages row, which is the slideshow URL written by
     * insertWelcomeImage. The result is an empty array when there are none.
     */
    public static String[] getWelcomeImages(Context context) {
        openDatabase(context);

        String[] urls;
        Cursor cursor = database.query("welcomeimages", DatabaseHelper.welcomeImagesColumns, null, null, null, null, null);
        cursor.moveToFirst();
        urls = new String[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            urls[seq] = cursor.getString(0);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return urls;
    }

    /**
     * One row per URL, written by insertWelcome from the welcomeimages JSON array.
     */
    private static void insertWelcomeImage(String url) {
        ContentValues values = new ContentValues();

        values.put("slideshowimage", url);

        database.insert("welcomeimages", null, values);
    }

    /**
     * Returns the section codes sorted by catorder ascending. These are the column 0 values that
     * getShowCategoryByTitle passes to Section.fromCode. Rows (code 3, order 2) and (code 1, order
     * 1) give {1, 3}.
     */
    public static int[] getShowCategoryOrder(Context context) {
        openDatabase(context);

        int[] categories;
        Cursor cursor = database.query("showcategories", DatabaseHelper.showCategoriesColumns, null, null, null, null, "catorder");
        cursor.moveToFirst();

        categories = new int[cursor.getCount()];

        int seq = 0;
        while (!cursor.isAfterLast()) {
            categories[seq] = cursor.getInt(0);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return categories;
    }

    /**
     * Returns a two-element array built from columns 1 and 2 of the matching section row, or null
     * when the section has no row.
     */
    public static Object[] getShowCategoryStyle(Context context, Section category) {
        Object data[] = null;

        openDatabase(context);

        Cursor cursor = database.query("showcategories", DatabaseHelper.showCategoriesColumns, "category = " + category.getCode(), null, null, null, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            // category not found
        } else {
            cursor.moveToFirst();
            data = new Object[]{cursor.getString(1), cursor.getString(2)};
            cursor.close();

            closeDatabase();
        }

        return data;
    }

    /**
     * Returns column 3 of the section's row, or null when the section has no row.
     */
    public static String getShowCategoryTitle(Context context, Section category) {
        String title = null;

        openDatabase(context);

        Cursor cursor = database.query("showcategories", DatabaseHelper.showCategoriesColumns, "category = " + category.getCode(), null, null, null, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            // category not found
        } else {
            cursor.moveToFirst();
            title = cursor.getString(3);
            cursor.close();

            closeDatabase();
        }

        return title;
    }

    /**
     * Finds a section by its stored title, falling back to Section.Start when nothing matches. The
     * title is bound as an argument, and with several matches the first row wins.
     */
    public static Section getShowCategoryByTitle(Context context, String title) {
        Section category = Section.Start;

        openDatabase(context);

        Cursor cursor = database.query("showcategories", DatabaseHelper.showCategoriesColumns, "title = ?", new String[]{String.valueOf(title)}, null, null, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            // category not found
        } else {
            cursor.moveToFirst();
            category = Section.fromCode(cursor.getInt(0));
            cursor.close();

            closeDatabase();
        }

        return category;
    }

    /**
     * The boolean showInMainMenu goes into ContentValues as a Boolean, which SQLite stores as 1 or
     * 0; isShowInMainMenu compares it with 1.
     */
    private static void insertShowCategory(int category, String backgroundImage, String backgroundColor, String title, int catOrder, boolean showInMainMenu) {
        ContentValues values = new ContentValues();

        values.put("category", category);
        values.put("backgroundimage", backgroundImage);
        values.put("backgroundcolor", backgroundColor);
        values.put("title", title);
        values.put("catorder", catOrder);
        values.put("showinmainmenu", showInMainMenu);

        database.insert("showcategories", null, values);
    }

    private static void clearShowCategories() {
        database.delete("showcategories", null, null);
    }

    /**
     * Inserts a language row. getLanguageIds returns its id from column 0.
     */
    private static void insertLanguage(int id, String name) {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("name", name);

        database.insert("languages", null, values);
    }

    private static void clearLanguages() {
        database.delete("languages", null, null);
    }

    /**
     * Returns column 0 of every languages row in table order, or an empty array.
     */
    public static int[] getLanguageIds(Context context) {
        openDatabase(context);

        int[] ids;
        Cursor cursor = database.query("languages", DatabaseHelper.languagesColumns, null, null, null, null, null);
        cursor.moveToFirst();
        ids = new int[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            ids[seq] = cursor.getInt(0);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return ids;
    }

    /**
     * Returns seven values from one facility row: strings from columns 1, 2, 3 and 5, an int from
     * column 6, and strings from columns 7 and 9. Column 6 is the value getFacilities tests to
     * skip sub facilities. It returns null for an unknown id.
     */
    public static Object[] getFacility(Context context, int id) {
        Object data[] = null;

        openDatabase(context);

        Cursor cursor = database.query("facilities", DatabaseHelper.facilitiesColumns, "id = " + id, null, null, null, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            // facility not found
        } else {
            cursor.moveToFirst();
            data = new Object[]{cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(5), cursor.getInt(6), cursor.getString(7), cursor.getString(9)};
            cursor.close();

            closeDatabase();
        }

        return data;
    }

    /**
     * Maps all eight destination columns onto a Destination, or returns null when the id is
     * unknown.
     */
    public static Destination getDestination(Context context, int id) {
        Destination data = null;

        openDatabase(context);

        Cursor cursor = database.query("destinations", DatabaseHelper.destinationsColumns, "id = " + id, null, null, null, null);

        if (cursor.getCount() <= 0) {
            cursor.close();
            // destination not found
        } else {
            cursor.moveToFirst();
            data = new Destination();
            data.id = cursor.getInt(0);
            data.title = cursor.getString(1);
            data.subtitle = cursor.getString(2);
            data.introText = cursor.getString(3);
            data.listImage = cursor.getString(4);
            data.backgroundImage = cursor.getString(5);
            data.backgroundColor = cursor.getString(6);
            data.numberOfPersons = cursor.getInt(7);
            cursor.close();

            closeDatabase();
        }

        return data;
    }

    /**
     * Fills only id, title, listImage and numberOfPersons for the list. The other Destination
     * fields keep their defaults, so detail screens use getDestination.
     */
    public static Destination[] getDestinations(Context context) {
        openDatabase(context);

        Destination[] destinations;
        Cursor cursor = database.query("destinations", DatabaseHelper.destinationsColumns, null, null, null, null, null);
        cursor.moveToFirst();
        destinations = new Destination[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            Destination destination = new Destination();
            destination.id = cursor.getInt(0);
            destination.title = cursor.getString(1);
            destination.listImage = cursor.getString(4);
            destination.numberOfPersons = cursor.getInt(7);
            destinations[seq] = destination;
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return destinations;
    }

    /**
     * Stores one slideshow URL for a destination. getDestinationImages returns it from column 1.
     */
    private static void insertDestinationImage(int destinationId, String url) {
        ContentValues values = new ContentValues();

        values.put("destinationid", destinationId);
        values.put("slideshowimage", url);

        database.insert("destinationimages", null, values);
    }

    /**
     * Removes destinations together with their blocks and images, so no block or image is left
     * pointing at a removed destination.
     */
    private static void clearDestinations() {
        database.delete("destinations", null, null);
        database.delete("destinationblocks", null, null);
        database.delete("destinationimages", null, null);
    }

    /**
     * Returns column 1 of each image row for the destination, or an empty array.
     */
    public static String[] getDestinationImages(Context context, int destinationId) {
        openDatabase(context);

        String[] urls;
        Cursor cursor = database.query("destinationimages", DatabaseHelper.destinationImagesColumns, "destinationid = " + destinationId, null, null, null, null);
        cursor.moveToFirst();
        urls = new String[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            urls[seq] = cursor.getString(1);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return urls;
    }

    /**
     * Each block comes back as an Object[] of the four strings in columns 1 to 4. A destination
     * without blocks gives an empty array.
     */
    public static Object[] getDestinationBlocks(Context context, int destinationId) {
        openDatabase(context);

        Object blocks[];
        Cursor cursor = database.query("destinationblocks", DatabaseHelper.destinationBlocksColumns, "destinationid = " + destinationId, null, null, null, null);
        cursor.moveToFirst();
        blocks = new Object[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            blocks[seq] = new Object[]{cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)};
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return blocks;
    }

    /**
     * Blocks carry no id of their own; they are tied to a destination only through destinationid.
     */
    private static void insertDestinationBlock(int destinationId, String title, String body, String linkTitle, String link) {
        ContentValues values = new ContentValues();

        values.put("destinationid", destinationId);
        values.put("title", title);
        values.put("body", body);
        values.put("linktitle", linkTitle);
        values.put("link", link);

        database.insert("destinationblocks", null, values);
    }

    /**
     * parentactivityid < 0 matches both top-level markers from importContent: -1 for an activity
     * with sub-activities and -2 for one without. Each element holds the int id from column 0,
     * strings from columns 1, 3, 6 and 10, and an int from column 9.
     */
    public static Object[] getTopLevelActivities(Context context) {
        openDatabase(context);

        Object activities[];
        Cursor cursor = database.query("activities", DatabaseHelper.activitiesColumns, "parentactivityid < 0", null, null, null, null);
        cursor.moveToFirst();
        activities = new Object[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            activities[seq] = new Object[]{cursor.getInt(0), cursor.getString(1), cursor.getString(3), cursor.getString(6), cursor.getString(10), cursor.getInt(9)};
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return activities;
    }

    /**
     * Returns seven strings from columns 1, 2, 4, 5, 7, 8 and 11 of the activity, or null when the
     * id is unknown.
     */
    public static Object[] getActivity(Context context, int id) {
        Object data[] = null;

        openDatabase(context);

        Cursor cursor = database.query("activities", DatabaseHelper.activitiesColumns, "id = " + id, null, null, null, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            // activity not found
        } else {
            cursor.moveToFirst();
            data = new Object[]{cursor.getString(1), cursor.getString(2), cursor.getString(4), cursor.getString(5), cursor.getString(7), cursor.getString(8), cursor.getString(11)};
            cursor.close();

            closeDatabase();
        }

        return data;
    }

    /**
     * Children are the rows whose parentactivityid equals the given id. Each element matches the
     * top-level layout but without the trailing int from column 9.
     */
    public static Object[] getSubActivities(Context context, int id) {
        openDatabase(context);

        Object activities[];
        Cursor cursor = database.query("activities", DatabaseHelper.activitiesColumns, "parentactivityid = " + id, null, null, null, null);
        cursor.moveToFirst();
        activities = new Object[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            activities[seq] = new Object[]{cursor.getInt(0), cursor.getString(1), cursor.getString(3), cursor.getString(6), cursor.getString(10)};
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return activities;
    }

    /**
     * Images of both activities and sub-activities share this table and are told apart only by
     * activityid.
     */
    private static void insertActivityImage(int activityId, String url) {
        ContentValues values = new ContentValues();

        values.put("activityid", activityId);
        values.put("slideshowimage", url);

        database.insert("activityimages", null, values);
    }

    /**
     * Returns column 1 of each image row for the activity, or an empty array.
     */
    public static String[] getActivityImages(Context context, int activityId) {
        openDatabase(context);

        String[] urls;
        Cursor cursor = database.query("activityimages", DatabaseHelper.activityImagesColumns, "activityid = " + activityId, null, null, null, null);
        cursor.moveToFirst();
        urls = new String[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            urls[seq] = cursor.getString(1);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return urls;
    }

    /**
     * Inserts a video row; getVideos and getVideo read it back by column position.
     */
    private static void insertVideo(int id, String title, String link) {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("title", title);
        values.put("link", link);

        database.insert("videos", null, values);
    }

    private static void clearVideos() {
        database.delete("videos", null, null);
    }

    /**
     * Each element is an Object[] holding the Integer id from column 0 and the title from column
     * 1.
     */
    public static Object[] getVideos(Context context) {
        openDatabase(context);

        Object videos[];
        Cursor cursor = database.query("videos", DatabaseHelper.videosColumns, null, null, null, null, null);
        cursor.moveToFirst();
        videos = new Object[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            videos[seq] = new Object[]{cursor.getInt(0), cursor.getString(1)};
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return videos;
    }

    /**
     * Returns a one-element array holding column 2 of the video row, or null when the id is
     * unknown.
     */
    public static Object[] getVideo(Context context, int id) {
        Object data[] = null;

        openDatabase(context);

        Cursor cursor = database.query("videos", DatabaseHelper.videosColumns, "id = " + id, null, null, null, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            // video not found
        } else {
            cursor.moveToFirst();
            data = new Object[]{cursor.getString(2)};
            cursor.close();

            closeDatabase();
        }

        return data;
    }

    /**
     * insertSettings writes one row with id 1, so the table holds at most that single entry per
     * import.
     */
    private static void insertTranslationUpdate(int id, int lastUpdate) {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("lastupdate", lastUpdate);

        database.insert("translationupdate", null, values);
    }

    private static void clearTranslationUpdate() {
        database.delete("translationupdate", null, null);
    }

    /**
     * Returns column 1 of the first translationupdate row, or 0 when the table is empty. An empty
     * table therefore reads the same as a last update of 0.
     */
    public static int getLastTranslationUpdate(Context context) {
        openDatabase(context);

        Cursor cursor = database.query("translationupdate", DatabaseHelper.translationUpdateColumns, null, null, null, null, null);
        cursor.moveToFirst();
        int lastUpdate = 0;
        if (cursor.getCount() <= 0) {
            cursor.close();
            closeDatabase();
        } else {
            int id = cursor.getInt(0);
            lastUpdate = cursor.getInt(1);
            cursor.close();

            closeDatabase();
        }

        return lastUpdate;
    }

    /**
     * Reads column 15 of the first settings row. A settings row must exist, which importContent
     * writes only when the payload has a settings object.
     */
    public static String getSettingsText(Context context) {
        openDatabase(context);

        Cursor cursor = database.query("settings", DatabaseHelper.settingsColumns, null, null, null, null, null);
        cursor.moveToFirst();
        String text = cursor.getString(15);
        cursor.close();

        closeDatabase();

        return text;
    }

    private static void clearTranslations() {
        database.delete("translations", null, null);
    }

    /**
     * Inserts one key/value pair; importTranslationMap calls it once per key of the "d" object.
     */
    private static void insertTranslation(String key, String value) {
        ContentValues values = new ContentValues();

        values.put("key", key);
        values.put("value", value);

        database.insert("translations", null, values);
    }

    /**
     * Looks up a translation by key, with the key bound as an argument. A missing key returns the
     * key wrapped in braces, so "title" gives "{title}" and the gap shows on screen. With several
     * matches, column 1 of the first row is used.
     */
    public static String getTranslation(Context context, String key) {
        openDatabase(context);

        String whereClause = "key = ?";
        Cursor cursor = database.query("translations", DatabaseHelper.translationsColumns, whereClause, new String[]{String.valueOf(key)}, null, null, null);

        String text;

        if (cursor.getCount() == 0) {
            text = "{" + key + "}";
            cursor.close();
            closeDatabase();
        } else{
            cursor.moveToFirst();
            String id = cursor.getString(0);
            String value = cursor.getString(1);
        StringPair stringPair = new StringPair(id, value);
        cursor.close();

        closeDatabase();

        text = stringPair.second;}

        return text;
    }

    /**
     * Returns the icons of one report category sorted by label. Each icon is a ReportItem built
     * from columns 0 to 3 in order.
     */
    public static ReportItem[] getReportIcons(Context context, int categoryId) {
        openDatabase(context);

        ReportItem[] icons;
        Cursor cursor = database.query("reporticons", DatabaseHelper.reportIconColumns, "catid = " + categoryId, null, null, null, "label");
        cursor.moveToFirst();
        icons = new ReportItem[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            icons[seq] = new ReportItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return icons;
    }

    /**
     * Returns all report categories sorted by id. Categories have no icon id, so 0 is passed for
     * it.
     */
    public static ReportItem[] getReportCategories(Context context) {
        openDatabase(context);

        ReportItem[] categories;
        Cursor cursor = database.query("reporticoncategories", DatabaseHelper.reportIconCategoryColumns, null, null, null, null, "id");
        cursor.moveToFirst();
        categories = new ReportItem[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            categories[seq] = new ReportItem(0, cursor.getInt(0), cursor.getString(1), cursor.getString(2));
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return categories;
    }

    /**
     * Copies the ReportItem fields into their own columns. The JSON parsing happens in the
     * ReportItem constructor.
     */
    private static void insertReportIcon(ReportItem icon) {
        ContentValues values = new ContentValues();

        values.put("iconid", icon.iconId);
        values.put("catid", icon.categoryId);
        values.put("type", icon.type);
        values.put("label", icon.label);

        database.insert("reporticons", null, values);
    }

    private static void clearReportIcons() {
        database.delete("reporticons", null, null);
    }

    private static void clearReportIconCategories() {
        database.delete("reporticoncategories", null, null);
    }

    /**
     * A category's categoryId is stored as the row id, and getReportCategories reads it back from
     * column 0.
     */
    private static void insertReportCategory(ReportItem category) {
        ContentValues values = new ContentValues();

        values.put("id", category.categoryId);
        values.put("type", category.type);
        values.put("label", category.label);

        database.insert("reporticoncategories", null, values);
    }

    /**
     * Loads one article by id from columns 0 to 14, then fetches its images, icons and options by
     * article id. Each of those nested getters reopens and closes the shared connection, which is
     * why every column is read from this cursor before they are called. Portions and
     * portionsEnabled are not loaded here. It returns null for an unknown id.
     */
    public static Article getShopArticle(Context context, int itemId) {
        openDatabase(context);

        Cursor cursor = database.query("shoparticles", DatabaseHelper.shopArticlesColumns, "id = " + itemId, null, null, null, null);

        if (cursor.getCount() <= 0) {
            // article not found
            cursor.close();
        } else {
            cursor.moveToFirst();
            Article item = new Article();
            item.articleId = cursor.getInt(0);
            item.shopId = cursor.getInt(1);
            item.name = cursor.getString(2);
            item.description = cursor.getString(3);
            item.icon = cursor.getString(4);
            item.image = cursor.getString(5);
            item.price = cursor.getFloat(6);
            item.priceLarge = cursor.getFloat(7);
            item.priceMedium = cursor.getFloat(8);
            item.priceSmall = cursor.getFloat(9);
            item.onSale = cursor.getInt(10) == 1;
            item.selectPortion = cursor.getInt(11) == 1;
            item.portionSize = cursor.getInt(12);
            item.type = PortionType.fromCode(cursor.getInt(13));
            item.unit = cursor.getString(14);
            item.images = getShopArticleImages(context, item.articleId);
            item.icons = getShopArticleIcons(context, item.articleId);
            item.options = getShopArticleOptions(context, item.articleId);
            cursor.close();

            closeDatabase();

            return item;
        }

        return null;
    }

    /**
     * Works in two phases. First it collects the article ids linked to the category and closes
     * that query. Then it looks up each id on a fresh connection. The result has one slot per
     * link, and a slot stays null when its id is not a top-level article. For example, links 5 and
     * 7 where article 7 is gone give {article 5, null}, so callers must skip nulls.
     */
    public static Article[] getShopArticles(Context context, int shopCategoryId) {
        int item_ids[];

        openDatabase(context);

        Cursor cursor = database.query("shoparticlecategories", DatabaseHelper.shopArticleCategoriesColumns, "categoryid = " + shopCategoryId, null, null, null, null);
        cursor.moveToFirst();
        item_ids = new int[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            // Column 0 of shopArticleCategoriesColumns is taken as the article id.
            item_ids[seq] = cursor.getInt(0);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        Article[] items = new Article[item_ids.length];
        for (int i = 0; i < item_ids.length; i++) {
            // The connection is reopened every iteration, because the previous iteration ended
            // with closeDatabase.
            openDatabase(context);

            // parentshopitemid = 0 keeps portion rows out even if one were linked to the category.
            Cursor cursor2 = database.query("shoparticles", DatabaseHelper.shopArticlesColumns, "id = " + item_ids[i] + " and parentshopitemid= 0", null, null, null, null);
            if (cursor2.getCount() > 0) {
                cursor2.moveToFirst();
                Article article = new Article();
                article.articleId = cursor2.getInt(0);
                article.shopId = cursor2.getInt(1);
                article.name = cursor2.getString(2);
                article.description = cursor2.getString(3);
                article.icon = cursor2.getString(4);
                article.image = cursor2.getString(5);
                article.price = cursor2.getFloat(6);
                article.priceLarge = cursor2.getFloat(7);
                article.priceMedium = cursor2.getFloat(8);
                article.priceSmall = cursor2.getFloat(9);
                article.onSale = cursor2.getInt(10) == 1;
                article.selectPortion = cursor2.getInt(11) == 1;
                // portionsEnabled comes from column 15 of shopArticlesColumns. Only such articles get
                // their portions loaded below.
                article.portionsEnabled = cursor2.getInt(15) == 1;
                article.type = PortionType.fromCode(cursor2.getInt(13));
                article.unit = cursor2.getString(14);
                article.images = getShopArticleImages(context, article.articleId);
                article.icons = getShopArticleIcons(context, article.articleId);
                article.options = getShopArticleOptions(context, article.articleId);
                items[i] = article;

                // The portions are the rows whose parentshopitemid equals this article's id, as
                // importShopData stores them.
                if (article.portionsEnabled) {
                    // The nested image, icon and option getters just closed the shared connection,
                    // so a new one is opened before querying the portions.
                    openDatabase(context);

                    // Load the portion articles that belong to this article
                    Cursor cursor3 = database.query("shoparticles", DatabaseHelper.shopArticlesColumns, "parentshopitemid = " + article.articleId, null, null, null, null);
                    if (cursor3.getCount() > 0) {
                        cursor3.moveToFirst();
                        while (cursor3.isAfterLast() == false) {
                            Article item = new Article();
                            item.articleId = cursor3.getInt(0);
                            item.shopId = cursor3.getInt(1);
                            item.name = cursor3.getString(2);
                            item.description = cursor3.getString(3);
                            item.icon = cursor3.getString(4);
                            item.image = cursor3.getString(5);
                            item.price = cursor3.getFloat(6);
                            // Child rows fill fewer fields than their parent. The large, medium and
                            // small prices, selectPortion, portionSize and portionsEnabled are not read
                            // here.
                            item.onSale = cursor3.getInt(10) == 1;
                            item.type = PortionType.fromCode(cursor3.getInt(13));
                            item.unit = cursor3.getString(14);
                            item.images = getShopArticleImages(context, item.articleId);
                            item.icons = getShopArticleIcons(context, item.articleId);
                            item.options = getShopArticleOptions(context, item.articleId);
                            // Portions are appended in the order SQLite returns them, since the
                            // query has no ORDER BY.
                            article.portions.add(item);
                            cursor3.moveToNext();
                        }
                    }
                    cursor3.close();

                    closeDatabase();
                }
            }
            cursor2.close();

            closeDatabase();
        }

        return items;
    }

    /**
     * Reads one category row into an ArticleAttachment using columns 0, 1 and 2. It expects the id
     * to exist, because the first row is read without a count check.
     */
    public static ArticleAttachment getShopCategory(Context context, int categoryId) {
        openDatabase(context);

        Cursor cursor = database.query("shopcategories", DatabaseHelper.shopCategoriesColumns, "id = " + categoryId, null, null, null, null);
        cursor.moveToFirst();
        ArticleAttachment category = new ArticleAttachment();
        category.attachmentId = cursor.getInt(0);
        category.attachmentCount = cursor.getInt(1);
        category.attachmentName = cursor.getString(2);
        cursor.close();

        closeDatabase();

        return category;
    }

    /**
     * Each element is an Object[] holding the Integer category id from column 0 and the name from
     * column 2. A shop without categories gives an empty array.
     */
    public static Object[] getShopCategories(Context context, int shopId) {
        Object[] data;

        openDatabase(context);

        Cursor cursor = database.query("shopcategories", DatabaseHelper.shopCategoriesColumns, "shopid = " + shopId, null, null, null, null);
        cursor.moveToFirst();
        data = new Object[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            data[seq] = new Object[]{cursor.getInt(0), cursor.getString(2)};
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return data;
    }

    /**
     * Finds the option ids linked to an article and resolves each one through getShopOption. That
     * means one extra query, and one reopened connection, per option, and the result has one entry
     * per link row.
     */
    public static ArticleOption[] getShopArticleOptions(Context context, int shopItemId) {
        openDatabase(context);
        Cursor cursor = database.query("shoparticleoptions", DatabaseHelper.shopArticleOptionsColumns, String.format("shopitemid = '" + String.valueOf(shopItemId) + "'"), null, null, null, null);
        cursor.moveToFirst();

        ArticleOption[] options = new ArticleOption[cursor.getCount()];

        int seq = 0;
        while (!cursor.isAfterLast()) {
            options[seq] = getShopOption(context, cursor.getInt(1));
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();
        return options;
    }

    /**
     * Returns null for a missing image object. Otherwise optString gives "" when the object has no
     * "url" key.
     */
    private static String getUrl(JSONObject image) {
        return (image == null) ? null : image.optString("url");
    }

    /**
     * Returns column 2 of each image row for the article. With no ORDER BY, the order is whatever
     * SQLite returns.
     */
    public static String[] getShopArticleImages(Context context, int shopItemId) {
        openDatabase(context);

        Cursor cursor = database.query("shoparticleimages", DatabaseHelper.shopArticleImagesColumns, String.format("shopitemid = '" + String.valueOf(shopItemId) + "'"), null, null, null, null);
        cursor.moveToFirst();

        String[] images = new String[cursor.getCount()];

        int seq = 0;
        while (!cursor.isAfterLast()) {
            images[seq] = cursor.getString(2);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();
        return images;
    }

    /**
     * Works the same way as getShopArticleImages, but reads shoparticleicons.
     */
    public static String[] getShopArticleIcons(Context context, int shopItemId) {
        openDatabase(context);

        Cursor cursor = database.query("shoparticleicons", DatabaseHelper.shopArticleIconsColumns, String.format("shopitemid = '" + String.valueOf(shopItemId) + "'"), null, null, null, null);
        cursor.moveToFirst();

        String[] images = new String[cursor.getCount()];

        int seq = 0;
        while (!cursor.isAfterLast()) {
            images[seq] = cursor.getString(2);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();
        return images;
    }

    /**
     * Builds an ArticleOption from columns 0, 1 and 2 of the option row. The id must exist in
     * shopoptions, because the first row is read without a count check.
     */
    public static ArticleOption getShopOption(Context context, int articleOptionId) {
        openDatabase(context);
        Cursor cursor = database.query("shopoptions", DatabaseHelper.shopOptionsColumns, String.format("%s = '%s'", "id", String.valueOf(articleOptionId)), null, null, null, null);
        cursor.moveToFirst();
        ArticleOption option = new ArticleOption(cursor.getInt(0), cursor.getFloat(1), cursor.getString(2));
        cursor.close();
        closeDatabase();
        return option;
    }

    /**
     * Each entry is one postcode range of a shop with its costs and threshold. clearShops empties
     * the whole table before insertShop writes the ranges again.
     */
    private static void insertShopPccEntry(int shopId, int start, int end, double costs, double threshold) {
        ContentValues values = new ContentValues();

        values.put("shopid", shopId);
        values.put("start", start);
        values.put("end", end);
        values.put("costs", costs);
        values.put("threshold", threshold);

        database.insert("shoppcclist", null, values);
    }

    /**
     * Writes the single settings row with defaults for missing keys, then the translation-update
     * marker, the modules row and the shown-field lists. Note that the JSON key
     * "destinationsearchlist" feeds the column "destinationssearchlist". Every social URL becomes
     * "" when the social object is absent.
     */
    private static void insertSettings(JSONObject data) {
        JSONObject modules = data.optJSONObject("modules");
        JSONObject social = data.optJSONObject("social");
        JSONObject shownFields = data.optJSONObject("shownfields");

        ContentValues values = new ContentValues();

        values.put("activitieslisttype", data.optInt("activitieslisttype", 0));
        values.put("backgroundcolor", data.optString("backgroundcolor", ""));
        values.put("bannerspeed", data.optInt("bannerspeed", 0));
        values.put("buttonbackgroundcolor", data.optString("buttonbackgroundcolor", ""));
        values.put("buttontextcolor", data.optString("buttontextcolor", ""));
        values.put("destinationssearchlist", data.optInt("destinationsearchlist", 0));
        values.put("enablebanners", data.optBoolean("enablebanners", false));
        values.put("facilitieslisttype", data.optInt("facilitieslisttype", 0));
        values.put("lastlanguageupdate", data.optInt("lastlanguageupdate", 0));
        values.put("numberofplans", data.optInt("numberofplans", 42));
        values.put("textcolor", data.optString("textcolor", ""));

        values.put("facebookimageurl", social != null ? social.optString("facebookimageurl", "") : "");

        values.put("facebookurl", social != null ? social.optString("facebookurl", "") : "");

        values.put("socialfacebookurl", social != null ? social.optString("socialfacebookurl", "") : "");
        values.put("socialtwitterurl", social != null ? social.optString("socialtwitterurl", "") : "");
        values.put("socialinstagramurl", social != null ? social.optString("socialinstagramurl", "") : "");

        values.put("reportstarttext", data.optString("reportstarttext", ""));

        database.insert("settings", null, values);

        // The same lastlanguageupdate value goes both into settings and into the id 1 row that
        // getLastTranslationUpdate reads.
        insertTranslationUpdate(1, data.optInt("lastlanguageupdate", 0));

        if (modules != null) {
            insertModules(modules);
        }

        // Groups are numbered 1 for complaint fields, 2 for event fields and 3 for order fields.
        // An entry that is not an integer is stored as -1.
        if (shownFields != null) {
            JSONArray complaintfields = shownFields.optJSONArray("complaintfields");
            if (complaintfields != null) {
                for (int i = 0; i < complaintfields.length(); i++) {
                    insertShownField(1, complaintfields.optInt(i, -1));
                }
            }
            JSONArray eventfields = shownFields.optJSONArray("eventfields");
            if (eventfields != null) {
                for (int i = 0; i < eventfields.length(); i++) {
                    insertShownField(2, eventfields.optInt(i, -1));
                }
            }
            JSONArray orderfields = shownFields.optJSONArray("orderfields");
            if (orderfields != null) {
                for (int i = 0; i < orderfields.length(); i++) {
                    insertShownField(3, orderfields.optInt(i, -1));
                }
            }
        }
    }

    /**
     * A fieldGroup other than 1, 2 or 3 matches no case and inserts nothing.
     */
    private static void insertShownField(int fieldGroup, int fieldId) {
        ContentValues values = new ContentValues();
        switch (fieldGroup) {
            case (1):
                values.put("fieldid", fieldId);
                database.insert("showncomplaintfields", null, values);
                break;
            case (2):
                values.put("fieldid", fieldId);
                database.insert("showneventfields", null, values);
                break;
            case (3):
                values.put("fieldid", fieldId);
                database.insert("shownorderfields", null, values);
                break;
        }
    }

    private static void clearComplaintFields() {
        database.delete("showncomplaintfields", null, null);
    }

    private static void clearOrderFields() {
        database.delete("shownorderfields", null, null);
    }

    /**
     * Returns column 0 of each row in the chosen group. Groups 1 and 2 pick complaint and event
     * fields, and any other value reads the order fields, so 0 or 4 behave like 3.
     */
    public static int[] getShownFields(Context context, int fieldGroup) {
        openDatabase(context);

        Cursor cursor;
        if (fieldGroup == 1) {
            cursor = database.query("showncomplaintfields", DatabaseHelper.showComplaintFieldsColumns, null, null, null, null, null);
        } else if (fieldGroup == 2) {
            cursor = database.query("showneventfields", DatabaseHelper.shownEventFieldsColumns, null, null, null, null, null);
        } else {
            cursor = database.query("shownorderfields", DatabaseHelper.shownOrderFieldsColumns, null, null, null, null, null);
        }

        cursor.moveToFirst();
        int[] fields = new int[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            fields[seq] = cursor.getInt(0);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return fields;
    }

    private static void clearEventFields() {
        database.delete("showneventfields", null, null);
    }

    private static void clearSettings() {
        database.delete("settings", null, null);
    }

    /**
     * Writes one row of module flags, each defaulting to false when its key is missing.
     */
    private static void insertModules(JSONObject modules) {
        ContentValues values = new ContentValues();

        values.put("bulletinboardmodule", modules.optBoolean("bulletinboardmodule", false));
        values.put("cafetariamodule", modules.optBoolean("cafetariamodule", false));
        values.put("complaintsmodule", modules.optBoolean("complaintsmodule", false));
        values.put("extendedshopmodule", modules.optBoolean("extendedshopmodule", false));
        values.put("idealmodule", modules.optBoolean("idealmodule", false));
        values.put("ordermodule", modules.optBoolean("ordermodule", false));
        values.put("randomizemodule", modules.optBoolean("randomizemodule", false));
        values.put("selectionmodule", modules.optBoolean("selectionmodule", false));
        values.put("postcodecheckmodule", modules.optBoolean("postcodecheckmodule", false));

        database.insert("modules", null, values);
    }

    private static void clearModules() {
        database.delete("modules", null, null);
    }

    /**
     * Facility images are keyed only by facilityid; clearFacilities removes them together with the
     * facilities.
     */
    private static void insertFacilityImage(int facilityId, String url) {
        ContentValues values = new ContentValues();

        values.put("facilityid", facilityId);
        values.put("slideshowimage", url);

        database.insert("facilityimages", null, values);
    }

    /**
     * Removes facilities, their blocks and their images in one step.
     */
    private static void clearFacilities() {
        database.delete("facilities", null, null);
        database.delete("facilityblocks", null, null);
        database.delete("facilityimages", null, null);
    }

    /**
     * Skips sub facilities by testing column 6 > 0. importContent stores -1 for a group and 0 for
     * a standalone facility, so only children with a positive parent id are dropped. A list is
     * used because the number of kept rows is not known in advance. Each element holds the id from
     * column 0 and the strings in columns 1 and 8.
     */
    public static Object[] getFacilities(Context context) {
        openDatabase(context);

        Object facilities[];
        Cursor cursor = database.query("facilities", DatabaseHelper.facilitiesColumns, null, null, null, null, null);
        cursor.moveToFirst();
        List<Object[]> facilitiesArrayList = new ArrayList<Object[]>();

        while (cursor.isAfterLast() == false) {
            // Skip sub facilities
            if (cursor.getInt(6) > 0) {
                cursor.moveToNext();
                continue;
            }
            facilitiesArrayList.add(new Object[]{cursor.getInt(0), cursor.getString(1), cursor.getString(8)});
            cursor.moveToNext();
        }
        cursor.close();

        closeDatabase();

        facilities = facilitiesArrayList.toArray(new Object[facilitiesArrayList.size()]);
        return facilities;
    }

    /**
     * Children are the rows whose parentfacilityid equals id. Each element holds the id and the
     * strings in columns 1, 4 and 8.
     */
    public static Object[] getSubFacilities(Context context, int id) {
        openDatabase(context);

        Object facilities[];
        Cursor cursor = database.query("facilities", DatabaseHelper.facilitiesColumns, "parentfacilityid = " + id, null, null, null, null);
        cursor.moveToFirst();
        facilities = new Object[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            facilities[seq] = new Object[]{cursor.getInt(0), cursor.getString(1), cursor.getString(4), cursor.getString(8)};
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return facilities;
    }

    private static void clearStartPage() {
        database.delete("startpage", null, null);
    }

    /**
     * Returns column 1 of each image row for the facility, or an empty array.
     */
    public static String[] getFacilityImages(Context context, int facilityId) {
        openDatabase(context);

        String[] urls;
        Cursor cursor = database.query("facilityimages", DatabaseHelper.facilityImagesColumns, "facilityid = " + facilityId, null, null, null, null);
        cursor.moveToFirst();
        urls = new String[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            urls[seq] = cursor.getString(1);
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return urls;
    }

    /**
     * Each block comes back as the four strings in columns 1 to 4. A facility without blocks gives
     * an empty array.
     */
    public static Object[] getFacilityBlocks(Context context, int facilityId) {
        openDatabase(context);

        Object blocks[];
        Cursor cursor = database.query("facilityblocks", DatabaseHelper.facilityBlocksColumns, "facilityid = " + facilityId, null, null, null, null);
        cursor.moveToFirst();
        blocks = new Object[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            blocks[seq] = new Object[]{cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)};
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return blocks;
    }

    private static void insertFacilityBlock(int facilityId, String title, String body, String linkTitle, String link) {
        ContentValues values = new ContentValues();

        values.put("facilityid", facilityId);
        values.put("title", title);
        values.put("body", body);
        values.put("linktitle", linkTitle);
        values.put("link", link);

        database.insert("facilityblocks", null, values);
    }

    private static void clearBulletinBoard() {
        database.delete("bulletinboard", null, null);
    }

    /**
     * Maps each bulletinboard row's columns 0 to 3 onto id, title, message and image of a
     * RecordData.
     */
    public static RecordData[] getBulletinPosts(Context context) {
        openDatabase(context);

        RecordData[] data;
        Cursor cursor = database.query("bulletinboard", DatabaseHelper.bulletinBoardColumns, null, null, null, null, null);
        cursor.moveToFirst();
        data = new RecordData[cursor.getCount()];

        int seq = 0;
        while (cursor.isAfterLast() == false) {
            RecordData newsPost = new RecordData();
            newsPost.id = cursor.getInt(0);
            newsPost.title = cursor.getString(1);
            newsPost.message = cursor.getString(2);
            newsPost.image = cursor.getString(3);
            data[seq] = newsPost;
            cursor.moveToNext();
            seq++;
        }
        cursor.close();

        closeDatabase();

        return data;
    }

    /**
     * imageUrl is "" when the news item had no image object, because importContent passes "" in
     * that case.
     */
    private static void insertBulletinPost(int id, String title, String message, String imageUrl) {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("title", title);
        values.put("message", message);
        values.put("image", imageUrl);

        database.insert("bulletinboard", null, values);
    }

    /**
     * Writes one welcome row and one image row per entry. The "welcomeimages" array must be
     * present and each entry must be an object, since neither is null-checked.
     */
    private static void insertWelcome(JSONObject welcome) {
        ContentValues values = new ContentValues();

        values.put("banner", welcome.optString("welcomebanner", ""));
        values.put("text", welcome.optString("welcometext", ""));

        database.insert("welcome", null, values);

        JSONArray images = welcome.optJSONArray("welcomeimages");
        for (int i = 0; i < images.length(); i++) {
            insertWelcomeImage(images.optJSONObject(i).optString("url"));
        }
    }

    private static void clearWelcome() {
        database.delete("welcome", null, null);
    }

    /**
     * Writes one shop row from the shop object. The "settings" object and all seven day objects
     * must be present. The shop's order times are deleted first and then rewritten day by day,
     * using dayOfWeek 0 for Sunday up to 6 for Saturday. The shops row itself is inserted last,
     * after the order times and postcode ranges.
     */
    private static void insertShop(JSONObject shop) {
        JSONObject sunday = shop.optJSONObject("sunday");
        JSONObject monday = shop.optJSONObject("monday");
        JSONObject tuesday = shop.optJSONObject("tuesday");
        JSONObject wednesday = shop.optJSONObject("wednesday");
        JSONObject thursday = shop.optJSONObject("thursday");
        JSONObject friday = shop.optJSONObject("friday");
        JSONObject saturday = shop.optJSONObject("saturday");

        JSONObject settings = shop.optJSONObject("settings");

        int shopId = shop.optInt("id");
        // Deleting by shop id lets a re-imported shop replace its times without touching other
        // shops' times.
        deleteShopOrderTimes(shopId);

        ContentValues values = new ContentValues();

        values.put("id", shopId);
        values.put("name", shop.optString("name"));

        values.put("minimalminutesbefore", settings.optInt("minimalminutesbefore"));

        values.put("canordersunday", sunday.optBoolean("canorder"));
        values.put("sundayfrom", sunday.optInt("orderfrom"));
        values.put("sundayto", sunday.optInt("orderto"));
        insertShopOrderTimes(sunday.optJSONArray("ordertimes"), shopId, 0);
        values.put("canordermonday", monday.optBoolean("canorder"));
        values.put("mondayfrom", monday.optInt("orderfrom"));
        values.put("mondayto", monday.optInt("orderto"));
        insertShopOrderTimes(monday.optJSONArray("ordertimes"), shopId, 1);
        values.put("canordertuesday", tuesday.optBoolean("canorder"));
        values.put("tuesdayfrom", tuesday.optInt("orderfrom"));
        values.put("tuesdayto", tuesday.optInt("orderto"));
        insertShopOrderTimes(tuesday.optJSONArray("ordertimes"), shopId, 2);
        values.put("canorderwednesday", wednesday.optBoolean("canorder"));
        values.put("wednesdayfrom", wednesday.optInt("orderfrom"));
        values.put("wednesdayto", wednesday.optInt("orderto"));
        insertShopOrderTimes(wednesday.optJSONArray("ordertimes"), shopId, 3);
        values.put("canorderthursday", thursday.optBoolean("canorder"));
        values.put("thursdayfrom", thursday.optInt("orderfrom"));
        values.put("thursdayto", thursday.optInt("orderto"));
        insertShopOrderTimes(thursday.optJSONArray("ordertimes"), shopId, 4);
        values.put("canorderfriday", friday.optBoolean("canorder"));
        values.put("fridayfrom", friday.optInt("orderfrom"));
        values.put("fridayto", friday.optInt("orderto"));
        insertShopOrderTimes(friday.optJSONArray("ordertimes"), shopId, 5);
        values.put("canordersaturday", saturday.optBoolean("canorder"));
        values.put("saturdayfrom", saturday.optInt("orderfrom"));
        values.put("saturdayto", saturday.optInt("orderto"));
        insertShopOrderTimes(saturday.optJSONArray("ordertimes"), shopId, 6);

        values.put("candeliver", settings.optBoolean("candeliver"));
        values.put("canpickup", settings.optBoolean("canpickup"));

        values.put("enablecash", settings.optBoolean("enablecash"));
        values.put("enableideal", settings.optBoolean("enableideal"));

        values.put("deliverycosts", settings.optDouble("deliverycosts"));

        values.put("starttext", settings.optString("starttext"));

        values.put("banner", settings.optString("banner"));

        values.put("iscafetaria", settings.optBoolean("iscafetaria"));

        values.put("isextendedshop", settings.optBoolean("isextendedshop"));

        values.put("startimage", settings.optString("startimage"));

        values.put("cartcolor", settings.optInt("cartcolor"));

        values.put("allpostcodes", settings.optBoolean("allpostcodes"));

        values.put("discountenabled", settings.optBoolean("discountenabled"));
        values.put("discountamount", settings.optInt("discountamount"));

        values.put("postcodecheck", settings.optBoolean("postcodecheck"));

        // Null or empty range objects are skipped, and missing start, end, costs or threshold
        // values default to 0.
        JSONArray postcodeList = settings.optJSONArray("postcodelist");
        if (postcodeList != null && postcodeList.length() > 0) {
            for (int i = 0; i < postcodeList.length(); i++) {
                JSONObject pccEntry = postcodeList.optJSONObject(i);
                if (pccEntry != null && pccEntry.length() > 0) {
                    insertShopPccEntry(shopId, pccEntry.optInt("start", 0), pccEntry.optInt("end", 0), pccEntry.optDouble("costs", 0), pccEntry.optDouble("threshold", 0));
                }
            }
        }

        database.insert("shops", null, values);
    }

    /**
     * Stores the time strings of one weekday for a shop. A null or empty array stores nothing.
     */
    private static void insertShopOrderTimes(JSONArray deliveryTimes, int shopId, int dayOfWeek) {
        if (deliveryTimes == null || deliveryTimes.length() <= 0)
            return;

        for (int i = 0; i < deliveryTimes.length(); i++) {
            ContentValues values = new ContentValues();
            String timeItem = deliveryTimes.optString(i);
            if (timeItem == null || timeItem.length() < 0)
                continue;
            // Row id is derived from the shop id and the position in the list
            values.put("id", (shopId * 1000) + i);
            values.put("shopid", shopId);
            values.put("day", dayOfWeek);
            values.put("time", timeItem);

            database.insert("shopordertimes", null, values);
        }
    }

    /**
     * Removes only the given shop's rows, so the other shops keep their times.
     */
    private static void deleteShopOrderTimes(int shopId) {
        String table = "shopordertimes";
        String whereClause = "shopid = " + shopId;

        database.delete(table, whereClause, null);
    }

    /**
     * Writes the banner text of the events section. clearEvents removes it again on the next
     * import.
     */
    private static void insertEventBanner(String bannerText) {
        ContentValues values = new ContentValues();
        values.put("banner", bannerText);

        database.insert("eventbanner", null, values);
    }

    private static void clearEventBanner() {
        database.delete("eventbanner", null, null);
    }

    // Every access closes the previous connection and opens a fresh one
    private static void openDatabase(Context context) {
        // Closing first means the static fields never hold two live connections at once.
        closeDatabase();
        dbHelper = new DatabaseHelper(context);
        // A writable connection is used for reads as well as for the imports.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Can be called several times in a row, because the isOpen check skips a database that is
     * already closed.
     */
    private static void closeDatabase() {
        if (dbHelper != null)
            dbHelper.close();
        if (database != null && database.isOpen())
            database.close();
    }

    /**
     * Replaces all translations inside one transaction. A SQLException is printed and the
     * transaction is rolled back, because setTransactionSuccessful is skipped. Any other exception
     * also rolls back in the finally block and then propagates to the caller.
     */
    public static void importTranslations(Context context, JSONObject languageTranslations) {
        openDatabase(context);

        try {
            database.beginTransaction();

            importTranslationMap(context, languageTranslations);

            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();

        } finally {
            database.endTransaction();
        }

        closeDatabase();
    }

    /**
     * Deletes every translation and inserts one row per key of the "d" object, which must be
     * present. optString turns non-string values into their text form. Keys are inserted in the
     * iterator's order.
     */
    private static void importTranslationMap(Context context, JSONObject languageTranslations) {
        clearTranslations();

        JSONObject data = languageTranslations.optJSONObject("d");
        Iterator iter = data.keys();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            insertTranslation(key, data.optString(key));
        }
    }

    /**
     * Runs importContent in one transaction, so a SQLException during the import leaves every
     * content table as it was. Other exceptions also roll back and then reach the caller.
     */
    public static void importAll(Context context, JSONObject content) {
        openDatabase(context);

        try {
            database.beginTransaction();

            importContent(context, content);

            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();

        } finally {
            database.endTransaction();
        }

        closeDatabase();
    }

    /**
     * Runs importShopData in one transaction with the same rollback behavior as importAll.
     */
    public static void importShops(Context context, JSONObject content) {
        openDatabase(context);

        try {
            database.beginTransaction();

            importShopData(context, content);

            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();

        } finally {
            database.endTransaction();
        }

        closeDatabase();
    }

    /**
     * Writes one start page row, storing "" for any image object that is missing.
     */
    private static void insertStartPage(JSONObject startPage) {
        JSONObject headerImage = startPage.optJSONObject("headerimage");
        JSONObject backgroundImage = startPage.optJSONObject("backgroundimage");
        JSONObject image = startPage.optJSONObject("image");

        ContentValues values = new ContentValues();

        values.put("headerimage", headerImage != null ? headerImage.optString("url", "") : "");

        values.put("backgroundcolor", startPage.optString("backgroundcolor", ""));

        values.put("backgroundimage", backgroundImage != null ? backgroundImage.optString("url", "") : "");

        values.put("image", image != null ? image.optString("url", "") : "");

        database.insert("startpage", null, values);
    }

    /**
     * The image argument is stored in the listimage column. parentActivityId is -1 or -2 for
     * top-level activities and the parent's id for sub-activities.
     */
    private static void insertActivity(int id, String title, String subTitle, String listText, String introText, String body, String image, String backgroundImage, String backgroundColor, int parentActivityId, String icon, String banner) {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("title", title);
        values.put("subtitle", subTitle);
        values.put("listtext", listText);
        values.put("introtext", introText);
        values.put("body", body);
        values.put("listimage", image);
        values.put("backgroundimage", backgroundImage);
        values.put("backgroundcolor", backgroundColor);
        values.put("parentactivityid", parentActivityId);
        values.put("icon", icon);
        values.put("banner", banner);

        database.insert("activities", null, values);
    }

    private static void clearActivities() {
        database.delete("activities", null, null);
        database.delete("activityimages", null, null);
    }

    /**
     * parentFacilityId is -1 for a facility with a subfacilities array, 0 for a standalone
     * facility, and the parent's id for a sub facility. getFacilities and getSubFacilities depend
     * on these values.
     */
    private static void insertFacility(int id, String title, String subTitle, String introText, String image, String backgroundImage, int parentFacilityId, String backgroundColor, String icon, String banner) {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("title", title);
        values.put("subtitle", subTitle);
        values.put("introtext", introText);
        values.put("listimage", image);
        values.put("backgroundimage", backgroundImage);
        values.put("parentfacilityid", parentFacilityId);
        values.put("backgroundcolor", backgroundColor);
        values.put("icon", icon);
        values.put("banner", banner);

        database.insert("facilities", null, values);
    }

    /**
     * Stores the full destination row; getDestination reads all eight columns back.
     */
    private static void insertDestination(int id, String title, String subTitle, String introText, String image, String backgroundImage, String backgroundColor, int numberOfPersons) {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("title", title);
        values.put("subtitle", subTitle);
        values.put("introtext", introText);
        values.put("listimage", image);
        values.put("backgroundimage", backgroundImage);
        values.put("backgroundcolor", backgroundColor);
        values.put("numberofpersons", numberOfPersons);

        database.insert("destinations", null, values);
    }

    private static void clearShopCategories() {
        database.delete("shopcategories", null, null);
    }

    /**
     * Rebuilds every content section in a fixed order, clearing each section's tables right before
     * filling them. Sections given as arrays (languages, categories, destinations, newsitems,
     * facilities, activities, videos and shops) must be present, together with the nested arrays
     * they read. Object sections (welcome, settings, events, startpage and reports) are optional.
     * A missing optional section leaves its tables empty after the clear.
     */
    private static void importContent(Context context, JSONObject content) {
        clearLanguages();
        JSONArray languages = content.optJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) {
            JSONObject language = languages.optJSONObject(i);
            insertLanguage(language.optInt("id"), language.optString("name"));
        }

        clearShowCategories();
        JSONArray showCategories = content.optJSONArray("categories");
        for (int i = 0; i < showCategories.length(); i++) {
            JSONObject showCategory = showCategories.optJSONObject(i);
            JSONObject backgroundImage = showCategory.optJSONObject("backgroundimage");
            // getUrl returns null when the category has no background image object.
            insertShowCategory(showCategory.optInt("category"), getUrl(backgroundImage), showCategory.optString("backgroundcolor"), showCategory.optString("title"), showCategory.optInt("order"), showCategory.optBoolean("showinmainmenu"));
        }

        clearDestinations();
        JSONArray destinations = content.optJSONArray("destinations");
        for (int i = 0; i < destinations.length(); i++) {
            JSONObject destination = destinations.optJSONObject(i);
            JSONObject backgroundImage = destination.optJSONObject("backgroundimage");
            JSONObject listImage = destination.optJSONObject("listimage");
            insertDestination(destination.optInt("id"), destination.optString("title"), destination.optString("subtitle"), destination.optString("introtext"), getUrl(listImage), getUrl(backgroundImage), destination.optString("backgroundcolor"), destination.optInt("numberofpersons"));
            // Each destination must carry both "blocks" and "images" arrays.
            JSONArray blocks = destination.optJSONArray("blocks");
            for (int j = 0; j < blocks.length(); j++) {
                JSONObject block = blocks.optJSONObject(j);
                insertDestinationBlock(destination.optInt("id"), block.optString("title"), block.optString("body"), block.optString("linktitle"), block.optString("link"));
            }
            JSONArray images = destination.optJSONArray("images");
            for (int j = 0; j < images.length(); j++) {
                JSONObject image = images.optJSONObject(j);
                insertDestinationImage(destination.optInt("id"), getUrl(image));
            }
        }

        clearBulletinBoard();
        JSONArray newsItems = content.optJSONArray("newsitems");
        for (int i = 0; i < newsItems.length(); i++) {
            JSONObject newsItem = newsItems.optJSONObject(i);
            JSONObject image = newsItem.optJSONObject("image");
            // News items store "" for a missing image, while other sections store the null that
            // getUrl returns.
            insertBulletinPost(newsItem.optInt("id"), newsItem.optString("title"), newsItem.optString("message"), image != null ? image.optString("url") : "");
        }

        clearFacilities();
        JSONArray facilities = content.optJSONArray("facilities");
        for (int i = 0; i < facilities.length(); i++) {
            JSONObject facility = facilities.optJSONObject(i);
            JSONObject backgroundImage = facility.optJSONObject("backgroundimage");
            JSONArray subFacilities = facility.optJSONArray("subfacilities");
            // A facility with a subfacilities array, even an empty one, becomes a group. It gets
            // parent -1, empty subtitle, intro text and list image, and its own blocks and images
            // are not read. For example, group 3 with child 8 gives row 3 with parent -1 and row 8
            // with parent 3, and its blocks and images go to the child.
            if (subFacilities != null) {
                insertFacility(facility.optInt("id"), facility.optString("title"), "", "", "", getUrl(backgroundImage), -1, facility.optString("backgroundcolor"), facility.optString("icon"), facility.optString("banner"));
                for (int j = 0; j < subFacilities.length(); j++) {
                    JSONObject subFacility = subFacilities.optJSONObject(j);
                    JSONObject listImage = subFacility.optJSONObject("listimage");
                    JSONObject subBackgroundImage = subFacility.optJSONObject("backgroundimage");
                    insertFacility(subFacility.optInt("id"), subFacility.optString("title"), subFacility.optString("subtitle"), subFacility.optString("introtext"), getUrl(listImage), getUrl(subBackgroundImage), facility.optInt("id"), subFacility.optString("backgroundcolor"), subFacility.optString("icon"), subFacility.optString("banner"));
                    JSONArray blocks = subFacility.optJSONArray("blocks");
                    for (int k = 0; k < blocks.length(); k++) {
                        JSONObject block = blocks.optJSONObject(k);
                        insertFacilityBlock(subFacility.optInt("id"), block.optString("title"), block.optString("body"), block.optString("linktitle"), block.optString("link"));
                    }
                    JSONArray images = subFacility.optJSONArray("images");
                    for (int k = 0; k < images.length(); k++) {
                        JSONObject image = images.optJSONObject(k);
                        insertFacilityImage(subFacility.optInt("id"), getUrl(image));
                    }
                }
            } else {
                // A standalone facility gets parent 0 and an empty list image, and it stores its
                // own blocks and images.
                insertFacility(facility.optInt("id"), facility.optString("title"), facility.optString("subtitle"), facility.optString("introtext"), "", getUrl(backgroundImage), 0, facility.optString("backgroundcolor"), facility.optString("icon"), facility.optString("banner"));
                JSONArray blocks = facility.optJSONArray("blocks");
                for (int j = 0; j < blocks.length(); j++) {
                    JSONObject block = blocks.optJSONObject(j);
                    insertFacilityBlock(facility.optInt("id"), block.optString("title"), block.optString("body"), block.optString("linktitle"), block.optString("link"));
                }
                JSONArray images = facility.optJSONArray("images");
                for (int j = 0; j < images.length(); j++) {
                    JSONObject image = images.optJSONObject(j);
                    insertFacilityImage(facility.optInt("id"), getUrl(image));
                }
            }
        }

        clearActivities();
        JSONArray activities = content.optJSONArray("activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject activity = activities.optJSONObject(i);
            JSONObject backgroundImage = activity.optJSONObject("backgroundimage");
            JSONObject listImage = activity.optJSONObject("listimage");
            JSONArray subActivities = activity.optJSONArray("subactivities");

            // An activity with at least one sub-activity gets -1, and one with a missing or empty
            // list gets -2. For example, activity 5 with two sub-activities is stored with -1 and
            // its children with 5. Both negative markers match the top-level query.
            int parentActivityId = subActivities != null && subActivities.length() > 0 ? -1 : -2;
            insertActivity(activity.optInt("id"), activity.optString("title"), activity.optString("subtitle"), activity.optString("listtext"), activity.optString("introtext"), activity.optString("body"), getUrl(listImage), getUrl(backgroundImage), activity.optString("backgroundcolor"), parentActivityId, activity.optString("icon"), activity.optString("banner"));
            JSONArray images = activity.optJSONArray("images");
            for (int j = 0; j < images.length(); j++) {
                JSONObject image = images.optJSONObject(j);
                insertActivityImage(activity.optInt("id"), getUrl(image));
            }
            // A missing list ends this activity here, after its own images are stored. An empty
            // list just runs the loop zero times.
            if (subActivities == null) {
                continue;
            }
            for (int j = 0; j < subActivities.length(); j++) {
                JSONObject subActivity = subActivities.optJSONObject(j);
                JSONObject subBackgroundImage = subActivity.optJSONObject("backgroundimage");
                JSONObject subListImage = subActivity.optJSONObject("listimage");
                insertActivity(subActivity.optInt("id"), subActivity.optString("title"), subActivity.optString("subtitle"), subActivity.optString("listtext"), subActivity.optString("introtext"), subActivity.optString("body"), getUrl(subListImage), getUrl(subBackgroundImage), subActivity.optString("backgroundcolor"), activity.optInt("id"), subActivity.optString("icon"), subActivity.optString("banner"));
                JSONArray subImages = subActivity.optJSONArray("images");
                for (int k = 0; k < subImages.length(); k++) {
                    JSONObject subImage = subImages.optJSONObject(k);
                    insertActivityImage(subActivity.optInt("id"), getUrl(subImage));
                }
            }
        }

        clearVideos();
        JSONArray videos = content.optJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject videoItem = videos.optJSONObject(i);
            insertVideo(videoItem.optInt("id"), videoItem.optString("title"), videoItem.optString("link"));
        }

        // shopordertimes is not cleared here, because insertShop deletes each shop's times itself.
        // clearShops also empties shoppcclist.
        clearShops();
        JSONArray shops = content.optJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject shop = shops.optJSONObject(i);
            insertShop(shop);
        }

        // The welcome images are cleared separately from the welcome row, because insertWelcome
        // writes to both tables.
        clearWelcomeImages();
        clearWelcome();
        JSONObject welcome = content.optJSONObject("welcome");
        if (welcome != null) {
            insertWelcome(welcome);
        }

        // All settings-related tables are emptied even when the payload has no settings object.
        clearSettings();
        clearTranslationUpdate();
        clearModules();
        clearComplaintFields();
        clearOrderFields();
        clearEventFields();
        JSONObject settings = content.optJSONObject("settings");
        if (settings != null) {
            insertSettings(settings);
        }

        // clearEvents also removes the banner, so the banner exists only when this payload has an
        // events object.
        clearEvents();
        clearEventImages();
        clearEventVideos();
        JSONObject events = content.optJSONObject("events");
        if (events != null) {
            JSONArray eventItems = events.optJSONArray("events");
            // The banner is written even when the events array is missing, defaulting to "".
            insertEventBanner(events.optString("bannertext", ""));
            if (eventItems != null) {
                for (int i = 0; i < eventItems.length(); i++) {
                    insertEvent(eventItems.optJSONObject(i));
                }
            }
        }

        clearStartPage();
        JSONObject startPage = content.optJSONObject("startpage");
        if (startPage != null) {
            insertStartPage(startPage);
        }

        clearReportIcons();
        clearReportIconCategories();
        JSONObject reports = content.optJSONObject("reports");
        // Report categories and icons are inserted only from non-empty arrays, and the tables are
        // left empty otherwise.
        if (reports != null && reports.length() > 0) {
            JSONArray reportCategories = reports.optJSONArray("categories");
            if (reportCategories != null && reportCategories.length() > 0) {
                insertReportCategories(reportCategories);
            }
            JSONArray reportIcons = reports.optJSONArray("icons");
            if (reportIcons != null && reportIcons.length() > 0) {
                insertReportIcons(reportIcons);
            }
        }
    }

    /**
     * Null entries are skipped. Categories are stored with icon id 0 and their id taken from the
     * JSON "id".
     */
    private static void insertReportCategories(JSONArray categories) {
        if (categories != null && categories.length() > 0) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null) {
                    insertReportCategory(new ReportItem(0, category.optInt("id"), category.optString("type"), category.optString("label")));
                }
            }
        }
    }

    /**
     * Each non-null entry becomes a ReportItem through its JSON constructor before being stored.
     */
    private static void insertReportIcons(JSONArray icons) {
        if (icons != null && icons.length() > 0) {
            for (int i = 0; i < icons.length(); i++) {
                JSONObject icon = icons.optJSONObject(i);
                if (icon != null) {
                    insertReportIcon(new ReportItem(icon));
                }
            }
        }
    }

    /**
     * Stores the event row and then its images and videos, all keyed by the event's "id", which
     * defaults to -1. Events without ids therefore share -1, and their images and videos are mixed
     * together. Null entries in either list are skipped, and a missing width or "heigth" value
     * falls back to 42.
     */
    private static void insertEvent(JSONObject event) {
        JSONObject backgroundImage = event.optJSONObject("backgroundimage");
        JSONArray images = event.optJSONArray("images");
        JSONArray videos = event.optJSONArray("videos");

        ContentValues values = new ContentValues();

        values.put("backgroundcolor", event.optString("backgroundcolor", "FFFFFF"));
        values.put("backgroundimage", backgroundImage != null ? backgroundImage.optString("url", "") : "");
        values.put("bodytext", event.optString("bodytext", ""));
        values.put("id", event.optInt("id", -1));
        values.put("title", event.optString("title", ""));

        database.insert("events", null, values);

        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject eventImage = images.optJSONObject(i);
                if (eventImage == null) {
                    continue;
                }
                insertEventImage(event.optInt("id", -1), eventImage.optString("url", ""), eventImage.optInt("width", 42), eventImage.optInt("heigth", 42));
            }
        }

        if (videos != null) {
            for (int i = 0; i < videos.length(); i++) {
                JSONObject videoItem = videos.optJSONObject(i);
                if (videoItem == null) {
                    continue;
                }
                insertEventVideo(event.optInt("id", -1), videoItem.optInt("id", -1), videoItem.optString("link", ""), videoItem.optString("title", ""));
            }
        }
    }

    /**
     * The URL is stored in slideshowimage, and width and height are stored next to it.
     * getEventImages reads columns 1 to 3 into a MediaItem.
     */
    private static void insertEventImage(int eventId, String imageUrL, int imageWidth, int imageHeight) {
        ContentValues values = new ContentValues();

        values.put("eventid", eventId);
        values.put("slideshowimage", imageUrL);
        values.put("width", imageWidth);
        values.put("heigth", imageHeight);

        database.insert("eventimages", null, values);
    }

    /**
     * Removes the events together with the banner. Event images and videos are cleared by their
     * own helpers.
     */
    private static void clearEvents() {
        database.delete("events", null, null);
        database.delete("eventbanner", null, null);
    }

}
