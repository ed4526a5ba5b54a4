/*
 * Defines and creates the app's local SQLite schema of flat cached content tables. Each table
 * comes as a public array of column names plus a private CREATE statement built with
 * String.format, where placeholder i after the table name takes element i of the array. onCreate
 * runs every statement on a fresh database; onUpgrade drops every table and calls onCreate again,
 * so any version change wipes all stored rows. No table declares a primary key, constraint or
 * index, so duplicate rows are accepted and removing stale rows is up to the code that writes
 * them.
 */
package com.ixtadex.aicn.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
	 * existing installs go through onUpgrade, which drops and recreates every table. Any change to
	 * a column list or create statement needs a bump here, or old installs keep their old schema.
	 */
	private static final int DATABASE_VERSION = 60;

	/**
	 * Changing the file name makes SQLiteOpenHelper open a new, empty file and run onCreate there;
	 * this class never deletes the file under the old name.
	 */
	private static final String DATABASE_NAME = "aicn_data_v31.db";
	
	
	
	/**
	 * Report Icons SQLITE table creation queries
	 * */
	
	public static final String[] reportIconColumns = new String[] { 
		"iconid", 
		"catid", 
		"type", 
		"label" 
	};
		
	/**
	 * With the four names this yields "create table reporticons (iconid integer, catid integer,
	 * type text, label text);".
	 */
	private static final String createReportIconsTable = String.format("create table %s (%s integer, %s integer, %s text, %s text);", 
			"reporticons", 
			reportIconColumns[0], 
			reportIconColumns[1], 
			reportIconColumns[2], 
			reportIconColumns[3]);
	
	public static final String[] reportIconCategoryColumns = new String[] {
		"id",
		"type",
		"label"
	};
	
	/**
	 * Column id is integer; type and label are text, in that order.
	 */
	private static final String createReportIconCategoriesTable = String.format("create table %s (%s integer, %s text, %s text);", 
			"reporticoncategories", 
			reportIconCategoryColumns[0], 
			reportIconCategoryColumns[1], 
			reportIconCategoryColumns[2]);
		
	public static final String[] moduleColumns = new String[] { 
		"bulletinboardmodule", 
		"cafetariamodule", 
		"extendedshopmodule", 
		"idealmodule", 
		"ordermodule", 
		"randomizemodule", 
		"selectionmodule", 
		"postcodecheckmodule" 
	};
		
	private static final String createModulesTable = String.format(
			"create table %s (%s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer);", 
			"modules", 
			"bulletinboardmodule", 
			"cafetariamodule", 
			"complaintsmodule", 
			moduleColumns[2], 
			moduleColumns[3], 
			moduleColumns[4], 
			moduleColumns[5], 
			moduleColumns[6], 
			moduleColumns[7]);
	
	public static final String[] showComplaintFieldsColumns = new String[] { 
		"fieldid"
	};
		
	/**
	 * One integer column; rows are plain id lists with nothing stopping the same fieldid from
	 * appearing twice.
	 */
	private static final String createShownComplaintFieldsTable = String.format(
			"create table %s (%s integer);", 
			"showncomplaintfields", 
			showComplaintFieldsColumns[0]);
	
	/**
	 * Same one-column fieldid layout as showncomplaintfields, in its own table.
	 */
	public static final String[] shownOrderFieldsColumns = new String[] { 
		"fieldid"
	};
		
	private static final String createShownOrderFieldsTable = String.format(
			"create table %s (%s integer);", 
			"shownorderfields", 
			shownOrderFieldsColumns[0]);
	
	/**
	 * Same one-column fieldid layout as the other shown-field tables.
	 */
	public static final String[] shownEventFieldsColumns = new String[] { 
		"fieldid"
	};
		
	private static final String createShownEventFieldsTable = String.format(
			"create table %s (%s integer);", 
			"showneventfields", 
			shownEventFieldsColumns[0]);
	
	/**
	 * Element order here must match the type order in createSettingsTable, since both are walked
	 * by index.
	 */
	public static final String[] settingsColumns = new String[] { 
		"enablebanners", 
		"activitieslisttype", 
		"backgroundcolor", 
		"buttonbackgroundcolor", 
		"buttontextcolor", 
		"bannerspeed", 
		"destinationssearchlist", 
		"facebookimageurl", 
		"facebookurl", 
		"facilitieslisttype", 
		"lastlanguageupdate", 
		"numberofplans",
		"socialfacebookurl",
		"socialtwitterurl",
		"socialinstagramurl",
		"reportstarttext",
		"textcolor"
	};
		
	/**
	 * Seventeen placeholders after the table name take elements 0 to 16; by position
	 * enablebanners, activitieslisttype and buttontextcolor are integer, backgroundcolor and
	 * buttonbackgroundcolor are text, and elements 12 to 16 are all text.
	 */
	private static final String createSettingsTable = String.format(
			"create table %s (%s integer, %s integer, %s text, %s text, %s integer, %s integer, %s integer, %s text, %s text, %s integer, %s integer, %s integer, %s text, %s text, %s text, %s text, %s text);", 
			"settings", 
			settingsColumns[0], 
			settingsColumns[1], 
			settingsColumns[2], 
			settingsColumns[3], 
			settingsColumns[4], 
			settingsColumns[5], 
			settingsColumns[6], 
			settingsColumns[7], 
			settingsColumns[8], 
			settingsColumns[9], 
			settingsColumns[10], 
			settingsColumns[11],
			settingsColumns[12],
			settingsColumns[13],
			settingsColumns[14],
			settingsColumns[15],
			settingsColumns[16]);
	
	public static final String[] languagesColumns = new String[] { 
		"id", 
		"name" 
	};
		
	/**
	 * Integer id followed by a text name.
	 */
	private static final String createLanguagesTable = String.format(
			"create table %s (%s integer, %s text);", 
			"languages", 
			languagesColumns[0], 
			languagesColumns[1]);

	public static final String[] translationsColumns = new String[] { 
		"key", 
		"value" 
	};
		
	/**
	 * Two text columns, so keys are not unique at the schema level; a second insert with the same
	 * key adds a second row.
	 */
	private static final String createTranslationsTable = String.format(
			"create table %s (%s text, %s text);", 
			"translations", 
			translationsColumns[0], 
			translationsColumns[1]);
	
	public static final String[] translationUpdateColumns = new String[] { 
		"id", 
		"lastupdate" 
	};
		
	/**
	 * Two integer columns: id and lastupdate.
	 */
	private static final String createTranslationUpdateTable = String.format("create table %s (%s integer, %s integer );", 
			"translationupdate", 
			translationUpdateColumns[0], 
			translationUpdateColumns[1]);
	
	/**
	 * Element 4 is catorder and element 5 showinmainmenu; both map to integer in the create
	 * statement.
	 */
	public static final String[] showCategoriesColumns = new String[] { 
		"category", 
		"backgroundimage",
		"backgroundcolor",
		"title", 
		"catorder", 
		"showinmainmenu" 
	};
		
	/**
	 * Six placeholders: category integer, three text columns, then catorder and showinmainmenu as
	 * integer.
	 */
	private static final String createShowCategoriesTable = String.format(
			"create table %s (%s integer, %s text, %s text, %s text, %s integer, %s integer);", 
			"showcategories", 
			showCategoriesColumns[0], 
			showCategoriesColumns[1], 
			showCategoriesColumns[2], 
			showCategoriesColumns[3], 
			showCategoriesColumns[4], 
			showCategoriesColumns[5]);
	
	public static final String[] eventBannerColumns = new String[] { 
		"banner"
	};
		
	/**
	 * A single text column, banner.
	 */
	private static final String createEventBannerTable = String.format(
			"create table %s (%s text);", 
			"eventbanner", 
			eventBannerColumns[0]);
	
	/**
	 * Here id is the fourth name, not the first, so code reading by index finds it at element 3.
	 */
	public static final String[] eventsColumns = new String[] { 
		"backgroundcolor",
		"backgroundimage",
		"bodytext", 
		"id",  
		"title" 
	};
		
	/**
	 * Types follow the array order: text, text, text, integer for id at element 3, then text for
	 * title.
	 */
	private static final String createEventsTable = String.format(
			"create table %s (%s text, %s text, %s text, %s integer, %s text);", 
			"events", 
			eventsColumns[0], 
			eventsColumns[1], 
			eventsColumns[2], 
			eventsColumns[3],  
			eventsColumns[4]);
	
	/**
	 * The column names are used exactly as spelled here, including heigth.
	 */
	public static final String[] eventImagesColumns = new String[] { 
		"eventid", 
		"slideshowimage",
		"width",
		"heigth" 
	};
		
	/**
	 * eventid, width and heigth are integer; slideshowimage is text.
	 */
	private static final String createEventImagesTable = String.format(
			"create table %s (%s integer, %s text, %s integer, %s integer);", 
			"eventimages", 
			eventImagesColumns[0], 
			eventImagesColumns[1], 
			eventImagesColumns[2], 
			eventImagesColumns[3]);
	
	public static final String[] eventVideosColumns = new String[] { 
		"id",
		"eventid",
		"link",
		"title"
	};
		
	/**
	 * id and eventid are integer; link and title are text.
	 */
	private static final String createEventVideosTable = String.format(
			"create table %s (%s integer, %s integer, %s text, %s text);", 
			"eventvideos", 
			eventVideosColumns[0], 
			eventVideosColumns[1], 
			eventVideosColumns[2], 
			eventVideosColumns[3]);
	
	/**
	 * Only id at element 0 and numberofpersons at element 7 are integer; the six columns between
	 * are text.
	 */
	public static final String[] destinationsColumns = new String[] { 
		"id",
		"title", 
		"subtitle", 
		"introtext", 
		"listimage", 
		"backgroundimage", 
		"backgroundcolor", 
		"numberofpersons" 
	};
		
	/**
	 * Eight placeholders after the table name, matching the eight names in order.
	 */
	private static final String createDestinationsTable = String.format(
			"create table %s (%s integer, %s text, %s text, %s text, %s text, %s text, %s text, %s integer);",	 
			"destinations", 
			destinationsColumns[0], 
			destinationsColumns[1], 
			destinationsColumns[2], 
			destinationsColumns[3], 
			destinationsColumns[4], 
			destinationsColumns[5], 
			destinationsColumns[6], 
			destinationsColumns[7]);
	
	public static final String[] destinationBlocksColumns = new String[] { 
		"destinationid",
		"title", 
		"body", 
		"linktitle", 
		"link" 
	};
		
	/**
	 * destinationid is integer and the four remaining columns are text.
	 */
	private static final String createDestinationBlocksTable = String.format(
			"create table %s (%s integer, %s text, %s text, %s text, %s text);",	 
			"destinationblocks", 
			destinationBlocksColumns[0], 
			destinationBlocksColumns[1], 
			destinationBlocksColumns[2], 
			destinationBlocksColumns[3], 
			destinationBlocksColumns[4]);

	public static final String[] destinationImagesColumns = new String[] { 
		"destinationid", 
		"slideshowimage" 
	};
		
	/**
	 * Pairs an integer destinationid with one text slideshowimage; several rows per destination
	 * fit this layout.
	 */
	private static final String createDestinationImagesTable = String.format(
			"create table %s (%s integer, %s text);", 
			"destinationimages", 
			destinationImagesColumns[0], 
			destinationImagesColumns[1]);
	
	/**
	 * parentfacilityid sits at element 6 between text columns, which the create statement mirrors.
	 */
	public static final String[] facilitiesColumns = new String[] { 
		"id",
		"title", 
		"subtitle", 
		"introtext", 
		"listimage", 
		"backgroundimage", 
		"parentfacilityid", 
		"backgroundcolor", 
		"icon",
		"banner" 
	};
		
	/**
	 * Ten columns; by position only id at element 0 and parentfacilityid at element 6 are integer,
	 * the other eight text.
	 */
	private static final String createFacilitiesTable = String.format(
			"create table %s (%s integer, %s text, %s text, %s text, %s text, %s text, %s integer, %s text, %s text, %s text);",	 
			"facilities", 
			facilitiesColumns[0], 
			facilitiesColumns[1], 
			facilitiesColumns[2], 
			facilitiesColumns[3], 
			facilitiesColumns[4], 
			facilitiesColumns[5], 
			facilitiesColumns[6], 
			facilitiesColumns[7], 
			facilitiesColumns[8], 
			facilitiesColumns[9]);
	
	public static final String[] facilityBlocksColumns = new String[] { 
		"facilityid",
		"title", 
		"body", 
		"linktitle", 
		"link" 
	};
		
	/**
	 * Same layout as destinationblocks, keyed by an integer facilityid.
	 */
	private static final String createFacilityBlocksTable = String.format(
			"create table %s (%s integer, %s text, %s text, %s text, %s text);",	 
			"facilityblocks", 
			facilityBlocksColumns[0], 
			facilityBlocksColumns[1], 
			facilityBlocksColumns[2], 
			facilityBlocksColumns[3], 
			facilityBlocksColumns[4]);

	public static final String[] facilityImagesColumns = new String[] { 
		"facilityid", 
		"slideshowimage" 
	};
		
	/**
	 * Same two-column layout as destinationimages, keyed by facilityid.
	 */
	private static final String createFacilityImagesTable = String.format(
			"create table %s (%s integer, %s text);", 
			"facilityimages", 
			facilityImagesColumns[0], 
			facilityImagesColumns[1]);
	
	/**
	 * Twelve names; parentactivityid at element 9 is the only integer besides id.
	 */
	public static final String[] activitiesColumns = new String[] { 
		"id",
		"title", 
		"subtitle", 
		"listtext", 
		"introtext", 
		"body", 
		"listimage", 
		"backgroundimage", 
		"backgroundcolor", 
		"parentactivityid", 
		"icon", 
		"banner" 
	};
		
	/**
	 * Twelve placeholders: id integer, elements 1 to 8 text, element 9 integer, elements 10 and 11
	 * text.
	 */
	private static final String createActivitiesTable = String.format(
			"create table %s (%s integer, %s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text, %s integer, %s text, %s text);",	 
			"activities", 
			activitiesColumns[0], 
			activitiesColumns[1], 
			activitiesColumns[2], 
			activitiesColumns[3], 
			activitiesColumns[4], 
			activitiesColumns[5], 
			activitiesColumns[6], 
			activitiesColumns[7], 
			activitiesColumns[8], 
			activitiesColumns[9],
			activitiesColumns[10],
			activitiesColumns[11]);
	

	public static final String[] activityImagesColumns = new String[] { 
		"activityid", 
		"slideshowimage" 
	};
		
	/**
	 * Integer activityid plus one text slideshowimage.
	 */
	private static final String createActivityImagesTable = String.format(
			"create table %s (%s integer, %s text);", 
			"activityimages", 
			activityImagesColumns[0], 
			activityImagesColumns[1]);
	
	/**
	 * The trailing comma after "link" is legal Java; the array still has three elements.
	 */
	public static final String[] videosColumns = new String[] { 
		"id",
		"title",
		"link",
	};
		
	/**
	 * id integer, then title and link as text.
	 */
	private static final String createVideosTable = String.format(
			"create table %s (%s integer, %s text, %s text);", 
			"videos", 
			videosColumns[0], 
			videosColumns[1], 
			videosColumns[2]);
	
	public static final String[] bulletinBoardColumns = new String[] { 
		"id",
		"title", 
		"message",
		"image" 
	};
		
	/**
	 * id integer, then title, message and image as text.
	 */
	private static final String createBulletinBoardTable = String.format(
			"create table %s (%s integer, %s text, %s text, %s text);", 
			"bulletinboard", 
			bulletinBoardColumns[0], 
			bulletinBoardColumns[1], 
			bulletinBoardColumns[2], 
			bulletinBoardColumns[3]);
	
	/**
	 * Forty-one names, indices 0 to 40; any insertion shifts every later index and so the type
	 * each one gets in createShopsTable.
	 */
	public static final String[] shopColumns = new String[] { 
			"id", 
			"name", 
			"minimalminutesbefore", 
			"canordersunday", 
			"sundayfrom", 
			"sundayto", 
			"canordermonday", 
			"mondayfrom", 
			"mondayto", 
			"canordertuesday", 
			"tuesdayfrom", 
			"tuesdayto", 
			"canorderwednesday", 
			"wednesdayfrom", 
			"wednesdayto", 
			"canorderthursday", 
			"thursdayfrom", 
			"thursdayto", 
			"canorderfriday", 
			"fridayfrom", 
			"fridayto", 
			"canordersaturday", 
			"saturdayfrom", 
			"saturdayto", 
			"candeliver", 
			"canpickup", 
			"enablecash", 
			"enableideal", 
			"deliverycosts", 
			"starttext", 
			"banner", 
			"iscafetaria", 
			"isextendedshop", 
			"ispossynced", 
			"ispossynconline", 
			"startimage", 
			"cartcolor", 
			"discountenabled",
			"discountamount",
			"postcodecheck",
			"allpostcodes"};
		
		/**
		 * Types by index: 0 integer, 1 text, 2 to 27 integer (the day flags and from/to values
		 * included), 28 deliverycosts float, 29 and 30 text, 31 to 34 integer, 35 startimage text,
		 * 36 to 40 integer.
		 */
		private static final String createShopsTable = String.format(
				"create table %s (%s integer, %s text, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s integer, %s float, %s text, %s text, %s integer, %s integer, %s integer, %s integer, %s text, %s integer, %s integer, %s integer, %s integer, %s integer );", 
				"shops", 
				shopColumns[0], 
				shopColumns[1], 
				shopColumns[2], 
				shopColumns[3], 
				shopColumns[4], 
				shopColumns[5], 
				shopColumns[6], 
				shopColumns[7], 
				shopColumns[8], 
				shopColumns[9], 
				shopColumns[10], 
				shopColumns[11], 
				shopColumns[12], 
				shopColumns[13], 
				shopColumns[14], 
				shopColumns[15], 
				shopColumns[16], 
				shopColumns[17], 
				shopColumns[18], 
				shopColumns[19], 
				shopColumns[20], 
				shopColumns[21], 
				shopColumns[22], 
				shopColumns[23], 
				shopColumns[24], 
				shopColumns[25], 
				shopColumns[26], 
				shopColumns[27], 
				shopColumns[28], 
				shopColumns[29], 
				shopColumns[30], 
				shopColumns[31], 
				shopColumns[32], 
				shopColumns[33], 
				shopColumns[34], 
				shopColumns[35], 
				shopColumns[36],
				shopColumns[37],
				shopColumns[38],
				shopColumns[39],
				shopColumns[40]);
	
	public static final String[] shopOrderTimesColumns = new String[] { 
		"id", 
		"shopid", 
		"day", 
		"time" 
	};
		
	/**
	 * id, shopid and day are integer; time is text.
	 */
	private static final String createShopOrderTimesTable = String.format(
			"create table %s (%s integer, %s integer, %s integer, %s text);", 
			"shopordertimes", 
			shopOrderTimesColumns[0], 
			shopOrderTimesColumns[1], 
			shopOrderTimesColumns[2], 
			shopOrderTimesColumns[3]);
	
	public static final String[] shopCategoriesColumns = new String[] { 
		"id", 
		"shopid", 
		"name"
	};
		
	/**
	 * id and shopid are integer; name is text.
	 */
	private static final String createShopCategoriesTable = String.format(
			"create table %s (%s integer, %s integer, %s text);", 
			"shopcategories", 
			shopCategoriesColumns[0], 
			shopCategoriesColumns[1], 
			shopCategoriesColumns[2]);
	
	public static final String[] shopArticleImagesColumns = new String[] { 
		"shopitemid", 
		"shopimageid", 
		"url" 
	};
		
	/**
	 * shopitemid and shopimageid are integer; url is text.
	 */
	private static final String createShopArticleImagesTable = String.format(
			"create table %s (%s integer, %s integer, %s text);", 
			"shoparticleimages", 
			shopArticleImagesColumns[0], 
			shopArticleImagesColumns[1], 
			shopArticleImagesColumns[2]);
	
	public static final String[] shopArticleIconsColumns = new String[] { 
		"shopitemid", 
		"shopiconid", 
		"url" 
	};
		
	/**
	 * Same layout as shoparticleimages with shopiconid as the second column.
	 */
	private static final String createShopArticleIconsTable = String.format(
			"create table %s (%s integer, %s integer, %s text);", 
			"shoparticleicons", 
			shopArticleIconsColumns[0], 
			shopArticleIconsColumns[1], 
			shopArticleIconsColumns[2]);
	
	public static final String[] shopOptionsColumns = new String[] { 
		"id", 
		"price", 
		"name"
	};
		
	/**
	 * price is stored as a SQLite float column between integer id and text name.
	 */
	private static final String createShopOptionsTable = String.format(
			"create table %s (%s integer, %s float, %s text);", 
			"shopoptions", 
			shopOptionsColumns[0], 
			shopOptionsColumns[1], 
			shopOptionsColumns[2]);
	
	public static final String[] shopArticleOptionsColumns = new String[] { 
		"shopitemid", 
		"shopoptionid" 
	};
		
	/**
	 * Two integer columns linking shopitemid to shopoptionid; one article can have several rows.
	 */
	private static final String createShopArticleOptionsTable = String.format(
			"create table %s (%s integer, %s integer);", 
			"shoparticleoptions", 
			shopArticleOptionsColumns[0], 
			shopArticleOptionsColumns[1]);
	
	/**
	 * Seventeen names with a trailing comma; price, priceL, priceM and priceS are elements 6 to 9.
	 */
	public static final String[] shopArticlesColumns = new String[] { 
		"id", 
		"shopid", 
		"name", 
		"description", 
		"icon", 
		"image", 
		"price",
		"priceL",
		"priceM",
		"priceS",
		"saleactive",
		"selectportion",
		"portionsize",
		"unittype",
		"unit",
		"portionarticle",
		"parentshopitemid",
	};
		
	/**
	 * Types by index: 0 and 1 integer, 2 to 5 text, 6 to 9 float, 10 to 13 integer, 14 unit text,
	 * 15 and 16 integer.
	 */
	private static final String createShopArticlesTable = String.format(
			"create table %s (%s integer, %s integer, %s text, %s text, %s text, %s text, %s float, %s float, %s float, %s float, %s integer, %s integer, %s integer, %s integer, %s text, %s integer, %s integer);", 
			"shoparticles", 
			shopArticlesColumns[0], 
			shopArticlesColumns[1], 
			shopArticlesColumns[2], 
			shopArticlesColumns[3], 
			shopArticlesColumns[4], 
			shopArticlesColumns[5], 
			shopArticlesColumns[6], 
			shopArticlesColumns[7], 
			shopArticlesColumns[8], 
			shopArticlesColumns[9], 
			shopArticlesColumns[10], 
			shopArticlesColumns[11], 
			shopArticlesColumns[12], 
			shopArticlesColumns[13], 
			shopArticlesColumns[14], 
			shopArticlesColumns[15],
			shopArticlesColumns[16]);
	
	/**
	 * The table these columns belong to is created as shoppcclist, not under a name derived from
	 * this field.
	 */
	public static final String[] shopPostcodeColumns = new String[] { 
			"shopid", 
			"start", 
			"end", 
			"costs", 
			"threshold"
		};
			
		/**
		 * start and end are integer alongside shopid; costs and threshold are float.
		 */
		private static final String createShopPostcodeTable = String.format(
				"create table %s (%s integer, %s integer, %s integer, %s float, %s float);", 
				"shoppcclist", 
				shopPostcodeColumns[0], 
				shopPostcodeColumns[1], 
				shopPostcodeColumns[2], 
				shopPostcodeColumns[3],
				shopPostcodeColumns[4]);
	
	public static final String[] shopArticleCategoriesColumns = new String[] { 
		"articleid", 
		"categoryid" 
	};
		
	/**
	 * Two integer columns linking articleid to categoryid.
	 */
	private static final String createShopArticleCategoriesTable = String.format(
			"create table %s (%s integer, %s integer);", 
			"shoparticlecategories", 
			shopArticleCategoriesColumns[0], 
			shopArticleCategoriesColumns[1]);
			
	public static final String[] orderLinesColumns = new String[] { 
		"id",
		"name",
		"price",
		"count" 
	};
		
	/**
	 * id integer, name text, price float, count integer.
	 */
	private static final String createOrderLinesTable = String.format(
			"create table %s (%s integer, %s text, %s float, %s integer);", 
			"orderlines", 
			orderLinesColumns[0], 
			orderLinesColumns[1],
			orderLinesColumns[2],
			orderLinesColumns[3]);
	
	/**
	 * Welcome table
	 * */
	public static final String[] welcomeColumns = new String[] { 
		"banner", 
		"text" 
	};
		
	/**
	 * Two text columns: banner and text.
	 */
	private static final String createWelcomeTable = String.format(
			"create table %s (%s text, %s text);", 
			"welcome", 
			welcomeColumns[0], 
			welcomeColumns[1]);
	
	/**
	 * Welcome Images table
	 * */
	public static final String[] welcomeImagesColumns = new String[] { 
		"slideshowimage" 
	};
		
	/**
	 * A single text column, slideshowimage.
	 */
	private static final String createWelcomeImagesTable = String.format("create table %s (%s text);", 
			"welcomeimages", 
			welcomeImagesColumns[0]);
	
	/**
	 * Startpage table SQLITE table creation queries
	 * */
	public static final String[] startPageColumns = new String[] { 
		"headerimage", 
		"backgroundimage", 
		"image", 
		"backgroundcolor" 
	};
		
	/**
	 * Four text columns, colors included.
	 */
	private static final String createStartPageTable = String.format(
			"create table %s (%s text, %s text, %s text, %s text);", 
			"startpage", 
			startPageColumns[0], 
			startPageColumns[1], 
			startPageColumns[2], 
			startPageColumns[3]);
	
	/**
	 * Passing a null CursorFactory uses the default cursors; the database file is opened lazily on
	 * the first getReadableDatabase or getWritableDatabase call, not here.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called once when the file has no schema yet. SQLiteOpenHelper wraps this call in a
	 * transaction, so a failing statement rolls back all tables created before it. With no foreign
	 * keys the order of statements does not matter; a new table must be added here and to the drop
	 * list in onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(createSettingsTable);
		database.execSQL(createReportIconsTable);
		database.execSQL(createReportIconCategoriesTable);
		
		database.execSQL(createShownComplaintFieldsTable);
		database.execSQL(createShownEventFieldsTable);
		database.execSQL(createShownOrderFieldsTable);
		database.execSQL(createWelcomeTable);
		database.execSQL(createModulesTable);
		
		database.execSQL(createEventsTable);
		database.execSQL(createEventBannerTable);
		database.execSQL(createEventImagesTable);
		database.execSQL(createEventVideosTable);
		database.execSQL(createStartPageTable);
		
		database.execSQL(createLanguagesTable);
		
		database.execSQL(createShowCategoriesTable);
		
		database.execSQL(createDestinationsTable);
		database.execSQL(createDestinationBlocksTable);
		database.execSQL(createDestinationImagesTable);
		
		database.execSQL(createFacilitiesTable);
		database.execSQL(createFacilityBlocksTable);
		database.execSQL(createFacilityImagesTable);
		
		database.execSQL(createActivitiesTable);
		database.execSQL(createActivityImagesTable);
		
		database.execSQL(createVideosTable);
		
		database.execSQL(createShopsTable);
		database.execSQL(createShopCategoriesTable);
		database.execSQL(createShopArticlesTable);
		database.execSQL(createShopArticleCategoriesTable);
		database.execSQL(createOrderLinesTable);
		database.execSQL(createWelcomeImagesTable);
		
		// bulletinboard table
		database.execSQL(createBulletinBoardTable);
		
		database.execSQL(createTranslationsTable);
		database.execSQL(createTranslationUpdateTable);
		
		database.execSQL(createShopArticleOptionsTable);
		database.execSQL(createShopOptionsTable);
		database.execSQL(createShopArticleIconsTable);
		database.execSQL(createShopArticleImagesTable);
		database.execSQL(createShopOrderTimesTable);
		database.execSQL(createShopPostcodeTable);
	}

	/**
	 * Both version numbers serve only the log line; every upgrade, from any older version,
	 * performs the same full drop and recreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion 
				+ " to " + newVersion 
				+ ", which will destroy all old data");
		// "if exists" lets the upgrade run on a database that never had a given table, which is
		// true for tables added after that database was created.
		database.execSQL("drop table if exists languages");
		database.execSQL("drop table if exists settings");
		database.execSQL("drop table if exists reporticons");
		database.execSQL("drop table if exists reporticoncategories");
		database.execSQL("drop table if exists showncomplaintfields");
		database.execSQL("drop table if exists showneventfields");
		database.execSQL("drop table if exists shownorderfields");
		database.execSQL("drop table if exists welcome");
		database.execSQL("drop table if exists modules");
		database.execSQL("drop table if exists events");
		database.execSQL("drop table if exists eventbanner");
		database.execSQL("drop table if exists eventimages");
		database.execSQL("drop table if exists eventvideos");
		database.execSQL("drop table if exists startpage");
		database.execSQL("drop table if exists showcategories");
		database.execSQL("drop table if exists destinations");
		database.execSQL("drop table if exists destinationblocks");
		database.execSQL("drop table if exists destinationimages");
		database.execSQL("drop table if exists facilities");
		database.execSQL("drop table if exists facilityblocks");
		database.execSQL("drop table if exists facilityimages");
		database.execSQL("drop table if exists activities");
		database.execSQL("drop table if exists activityimages");
		database.execSQL("drop table if exists videos");
		database.execSQL("drop table if exists shops");
		database.execSQL("drop table if exists shopcategories");
		database.execSQL("drop table if exists shoparticles");
		database.execSQL("drop table if exists shoparticlecategories");
		database.execSQL("drop table if exists orderlines");
		database.execSQL("drop table if exists welcomeimages");
		database.execSQL("drop table if exists bulletinboard");
		database.execSQL("drop table if exists translations");
		database.execSQL("drop table if exists translationupdate");
		database.execSQL("drop table if exists shopoptions");
		database.execSQL("drop table if exists shoparticleoptions");
		database.execSQL("drop table if exists shoparticleimages");
		database.execSQL("drop table if exists shoparticleicons");
		database.execSQL("drop table if exists shopordertimes");
		database.execSQL("drop table if exists shoppcclist");
		// Recreating through onCreate keeps the upgraded schema identical to a fresh install's,
		// provided both lists name the same tables.
		onCreate(database);
	}
}
