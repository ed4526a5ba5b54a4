package com.ixtadex.aicn.order.payment;

import android.support.v4.app.FragmentActivity;

import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.ErrorAlert;

import ideal.IdealPayment;
import nl.recreatieapps.OasisPuntWest.R;

/**
 * Starts the iDEAL payment of an order off the UI thread. Paid, the host goes home; unpaid, the
 * screen stays with its iDEAL button and says so.
 */
public class PaymentLauncher {

    public static void launch(final PaymentHost host, final FragmentActivity activity, final int orderId, final int languageId) {
        final String title = activity.getResources().getString(R.string.alert_error_general_title);
        if (!AppUtils.isNetworkAvailable(activity)) {
            ErrorAlert.show(activity, title, "No network");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean paid = IdealPayment.pay(orderId, languageId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (paid)
                            host.openHome();
                        else
                            ErrorAlert.show(activity, title, activity.getResources().getString(R.string.order_payment_unpaid));
                    }
                });
            }
        }).start();
    }
}
