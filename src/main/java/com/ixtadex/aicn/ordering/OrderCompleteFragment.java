/*
 * Shows the closing screen of the ordering flow. newInstance packs an order id, order number,
 * online flag and online minutes into the fragment arguments. onCreateView reads them back
 * together with the customer details saved by OrderDetailStore, then fills a localized message
 * with the stored time and the order number. A payment button appears only when the stored payment
 * value is 2; it hands the order id and the selected language to PaymentLauncher, with this
 * fragment as PaymentHost. Another button returns to the start screen through openHome, and an
 * alert is added when the online minutes reach five.
 */
package com.ixtadex.aicn.ordering;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.database.ShopDatabase;
import com.ixtadex.aicn.fragments.StartFragment;
import com.ixtadex.aicn.order.payment.PaymentHost;
import com.ixtadex.aicn.order.payment.PaymentLauncher;
import com.ixtadex.aicn.settings.Section;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import nl.recreatieapps.OasisPuntWest.R;

public class OrderCompleteFragment extends AnimatedFragment implements PaymentHost
{
	private RelativeLayout rootView;
	private FragmentActivity activity;
    /**
     * Built in onCreateView as a spinner that the user cannot cancel, showing a localized loading
     * text.
     */
    private ProgressDialog progressDialog;

	/**
	 * The keys written here, "orderid", "ordernr", "isonline" and "onlinemins", must match the
	 * ones read in onCreateView.
	 */
	public static final OrderCompleteFragment newInstance(int orderId, String orderNr, boolean isOnline, double onlineMins)
	{
		OrderCompleteFragment f = new OrderCompleteFragment();

		Bundle b = new Bundle(2);
		b.putInt("orderid", orderId);
		b.putString("ordernr", orderNr);
        b.putBoolean("isonline", isOnline);
        b.putDouble("onlinemins", onlineMins);
		f.setArguments(b);
		return f;
	}

	private String localize(String key)
	{
		return ShopDatabase.getTranslation(super.getActivity(), key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		activity = super.getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_order_complete, container, false);

		MainActivity.setupHeaderImage(this.activity, this.rootView);
		MainActivity.setupBackground(this.activity, this.rootView, Section.Ordering);
		MainActivity.setDrawerSelection(this.activity, this.localize("category_ordering"));

        int corners = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.global_alpha, outValue, true);
        float alpha = outValue.getFloat();
        int backgroundColor = GlobalPreferences.getBackgroundColor(activity);
        int textColor = GlobalPreferences.getTextColor(activity);
        int buttonBackgroundColor = GlobalPreferences.getButtonBackgroundColor(activity);
        int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setMessage(this.localize("global_label_loading"));
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // getArguments() is used without a null check, so the fragment has to be created through
        // newInstance.
        final int orderId = this.getArguments().getInt("orderid");
		final String orderNr = this.getArguments().getString("ordernr");
        final boolean isOnline = this.getArguments().getBoolean("isonline");
        final double onlineMins = this.getArguments().getDouble("onlinemins");
        // The details come from shared preferences, not from the arguments. A time that was never
        // stored gives dtms 0, which formats as the epoch in the device's time zone.
        OrderDetailStore.OrderDetails orderDetails = OrderDetailStore.loadDetails(activity);
        Calendar paymentCal = Calendar.getInstance();
        paymentCal.setTimeInMillis(orderDetails.dtms);
        // Day-month-year followed by 24-hour hours and minutes, using the device's default locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy, HH:mm");

        TextView textView1 = (TextView)this.rootView.findViewById(R.id.fragment_complete_list_header_text);
        if(textView1 != null) {
            ViewStyler.applyTopCornerBackground(textView1, backgroundColor, textColor, corners, alpha);
        }

        // fragmentLayout, completeText and idealButton are used without null checks, so the layout
        // must contain these ids. Only the lower button is checked.
        LinearLayout fragmentLayout = (LinearLayout)this.rootView.findViewById(R.id.fragment_order_complete_layout);
        fragmentLayout.setBackgroundColor(AppUtils.colorWithAlpha(alpha, backgroundColor));

		TextView completeText = (TextView)this.rootView.findViewById(R.id.fragment_order_complete_text);
        completeText.setTextColor(textColor);

		// idealButton is styled for every order, and only afterwards made visible or gone.
		Button idealButton = (Button)this.rootView.findViewById(R.id.fragment_order_complete_ideal_button);
        ViewStyler.styleButtonStates(idealButton, buttonBackgroundColor, buttonTextColor, corners, alpha, true, true, true, true);
		idealButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ideal), null, null, null);
		idealButton.setText(this.localize("ordering_button_ideal"));

		// Payment value 2 selects the text that comes with the payment button. Any other value,
		// including the default 0 from an empty store, takes the else branch. In both texts,
		// String.replace swaps "${0}" for the formatted time and "${1}" for the order number
		// literally.
		if(orderDetails.payment == 2) {
			String text = this.localize("ordering_payment_complete_ideal");
			text = text.replace("${0}", dateFormatter.format(paymentCal.getTime()));
			text = text.replace("${1}", orderNr);

			completeText.setText(text);
			idealButton.setVisibility(View.VISIBLE);

			idealButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
                public void onClick(View v)
				{
                    // orderId is captured from the arguments when the view is built. The language
                    // id is read at click time, so a language change made before the click is
                    // used.
                    PaymentLauncher.launch(OrderCompleteFragment.this, OrderCompleteFragment.this.activity, orderId, GlobalPreferences.getSelectedLanguageId(OrderCompleteFragment.this.activity));
				}
			});
		}
		else {
			String text = this.localize("ordering_payment_complete");
			text = text.replace("${0}", dateFormatter.format(paymentCal.getTime()));
			text = text.replace("${1}", orderNr);

			completeText.setText(text);
			// GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
			idealButton.setVisibility(View.GONE);
		}

        Button button = (Button)this.rootView.findViewById(R.id.fragment_order_complete_button);
        if(button != null) {
            ViewStyler.styleButtonStates(button, buttonBackgroundColor, buttonTextColor, corners, alpha, false, false, true, true);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    OrderCompleteFragment.this.openHome();
                }
            });
        }

        // Both conditions must hold. For example, isOnline true with onlineMins 4.9 shows nothing,
        // while 5.0 shows the alert. Its single neutral button only dismisses it.
        if(isOnline && onlineMins >= 5) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setMessage(localize("ordering_alert_body_possyncofflineorder"));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, localize("global_button_ok"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

		return this.rootView;
	}

	/**
	 * Uses the same remove-then-replace transaction as the other ordering screens, but targets
	 * StartFragment under its tag.
	 */
	public void openHome()
	{
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_fadein, R.anim.fragment_fadeout);
		transaction.remove(this);
		transaction.replace(R.id.activity_main_content_frame, StartFragment.newInstance(), MainActivity.startFragmentTag);
		transaction.commit();
	}
}
