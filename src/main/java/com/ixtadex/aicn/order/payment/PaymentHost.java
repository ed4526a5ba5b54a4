package com.ixtadex.aicn.order.payment;

/**
 * A screen that starts a payment through PaymentLauncher; a paid order takes it home.
 */
public interface PaymentHost {
    void openHome();
}
