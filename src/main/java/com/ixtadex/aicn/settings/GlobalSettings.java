/*
 * Holds app-wide settings in a lazily created singleton: a debug flag from resources, a bit mask
 * of enabled modules, and a destination search bit mask. load clears all three, then loadModules
 * fills them from a JSON object, ORing in one ModuleFlag bit for each module set to true.
 * hasPermission and hasDestFlag then each test a single bit.
 */
package com.ixtadex.aicn.settings;

import android.content.Context;

import com.ixtadex.aicn.network.WebServiceClient;

import nl.recreatieapps.OasisPuntWest.R;

import org.json.JSONObject;

public class GlobalSettings
{
    /**
     * Created on the first getInstance call. The method is synchronized, so two threads cannot
     * each create an instance.
     */
    private static GlobalSettings instance = null;
    private boolean debugMode;
    private int permissions;
    private int destSearchList;

    protected GlobalSettings() {
        // Exists only to defeat instantiation.
    }

    public static synchronized GlobalSettings getInstance() {
        if (instance == null) {
            instance = new GlobalSettings();
        }
        return instance;
    }

    /**
     * Does nothing unless forced is true; load always passes true.
     */
    private void reset(boolean forced) {
        if(forced) {
            permissions = 0;
            destSearchList = 0;
            debugMode = false;
        }
    }

    public void setDestSearchList(int searchList) {
        destSearchList = searchList;
    }

    /**
     * Calling loadModules directly skips this reset, so new module bits are added to the earlier
     * ones.
     */
    public void load(Context context, JSONObject raw) {
        reset(true);
        loadModules(context, raw);
    }

    /**
     * Bits are only ever added. For example, permissions 1 combined with Order (64) gives 65.
     */
    public void addPermission(ModuleFlag module) {
        permissions |= module.getFlag();
    }

    /**
     * A nonzero AND means the bit is set. For example, destSearchList 5 contains None (1) and
     * Three (4) but not Two (2).
     */
    public boolean hasDestFlag(DestinationFlag flag) {
        return (destSearchList & flag.getFlag()) != 0;
    }

    public void loadModules(Context context, JSONObject raw) {

        // Debug mode is read from resources on every call, even when raw is null.
        debugMode = context.getResources().getBoolean(R.bool.debug_mode);

        if(raw != null) {
            // Collect enabled modules
            boolean enableBanners = raw.optBoolean("enablebanners", false);
            // The search list is read from the top level, not from "modules", and a missing key
            // gives 0, which clears every destination flag. "enablebanners" is also read at the
            // top level, but its bit is added only when a modules object exists.
            setDestSearchList(raw.optInt("destinationsearchlist", 0));
            JSONObject modules = raw.optJSONObject("modules");
            if(modules != null) {
                boolean enableOrdering = modules.optBoolean("ordermodule", false);
                boolean enableiDeal = modules.optBoolean("idealmodule", false);
                boolean enableRandomize = modules.optBoolean("randomizemodule", false);
                boolean enableSelection = modules.optBoolean("selectionmodule", false);
                boolean enableBulletinboard = modules.optBoolean("bulletinboardmodule", false);
                boolean enableComplaints = modules.optBoolean("complaintsmodule", false);
                boolean enableCafetaria = modules.optBoolean("cafetariamodule", false);
                boolean enableExtendedShop = modules.optBoolean("extendedshopmodule", false);
                // A missing module key counts as disabled. This method has no key for
                // ComplaintsUseAddress.
                boolean enablePostcodeCheck = modules.optBoolean("postcodecheckmodule", false);

                // Debugging
                WebServiceClient.logDebug("Enabled Modules: " +
                        "\nBanners: " + enableBanners +
                        "\nOrder: " + enableOrdering +
                        "\niDeal: " + enableiDeal +
                        "\nRandomize: "+ enableRandomize +
                        "\nSelection: "+ enableSelection +
                        "\nBulletinBoard: "+ enableBulletinboard +
                        "\nComplaints: "+ enableComplaints +
                        "\nCafetaria: "+ enableCafetaria +
                        "\nExtendedShop: "+ enableExtendedShop +
                        "\nPostCodeCheck: "+ enablePostcodeCheck);

                if(enableBanners) {
                    addPermission(ModuleFlag.Banners);
                }

                if(enableOrdering) {
                    addPermission(ModuleFlag.Order);
                }

                if(enableiDeal) {
                    addPermission(ModuleFlag.iDEAL);
                }

                if(enableRandomize) {
                    addPermission(ModuleFlag.Randomize);
                }

                if(enableSelection) {
                    addPermission(ModuleFlag.Selection);
                }

                if(enableBulletinboard) {
                    addPermission(ModuleFlag.BulletinBoard);
                }

                if(enableComplaints) {
                    addPermission(ModuleFlag.Complaints);
                }

                if(enableCafetaria) {
                    addPermission(ModuleFlag.Cafetaria);
                }

                if(enableExtendedShop) {
                    addPermission(ModuleFlag.ExtendedShop);
                }

                if(enablePostcodeCheck) {
                    addPermission(ModuleFlag.PostCodeCheck);
                }

                WebServiceClient.logDebug("GlobalAppSettings: " + toString());
            }
        }
    }

    /**
     * The same single-bit test as hasDestFlag, applied to the module mask.
     */
    public boolean hasPermission(ModuleFlag module) {
        return (permissions & module.getFlag()) != 0;
    }

    /**
     * Prints both masks as decimal integers. For example, Order plus iDEAL shows "AppPermissions:
     * 96" (64 + 32).
     */
    @Override
    public String toString() {
        return "\nAppPermissions: " + permissions +
               "\nDestSearchList: " + destSearchList;
    }
}
