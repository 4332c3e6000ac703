/*
 * Shows the driver's profile: the info text, shift, balance, rating and optional purse, with
 * actions to top up, raise priority and register or delete a purse. onResume reads fresh driver
 * info, redraws, requests bank cards and purse data when the server allows them, and registers
 * three listeners that redraw the rating, balance and purse when their stores report changes;
 * onPause removes them. The static payment helpers are also used from the menu: showPaymentList
 * collects payment methods, asks for a sum, confirms card payments and hands off to
 * PaymentInfoStorage.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.PaymentInfoStorage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.BankCard.BankCard;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.Storage.Priority.PriorityStorage;
import ru.zenrenix.www.Storage.Purse.PurseManager;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Utils;

public class ProfileAct extends CommonAct implements View.OnClickListener {

	/**
	 * Refreshed in each onResume and read by updateProfile.
	 */
	private DriverInfo drvInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		// Calling finish inside onCreate means onResume is not reached, so driver info is never
		// read from Core when the taximeter is missing; no click listeners are set either.
		if (!Core.isTaximeterNotNull()) {
			finish();
			return;
		}

		findViewById(R.id.btn_put_balance).setOnClickListener(this);
		findViewById(R.id.btn_up_priority).setOnClickListener(this);
		findViewById(R.id.ll_registration_purse).setOnClickListener(this);
		findViewById(R.id.btn_delete_purse).setOnClickListener(this);
	}

	private UpdateValueListener updateRatingListener = new UpdateValueListener() {
		@Override
		public void update(Object value) {
			TextView tvRating = findViewById(R.id.tv_rating);
			RatingBar ratingBar = findViewById(R.id.rating_bar);

			if (ServerSettings.isShowRating()) {
				tvRating.setVisibility(View.VISIBLE);
				ratingBar.setVisibility(View.VISIBLE);
				// The value is unboxed as a Float, so the rating store must pass a Float; both the
				// formatted title and the indicator-only bar use it.
				float rating = (Float) value;
				tvRating.setText(getString(R.string.rating_title, rating));
				ratingBar.setRating(rating);
				ratingBar.setIsIndicator(true);
			} else {
				tvRating.setVisibility(View.GONE);
				ratingBar.setVisibility(View.GONE);
			}
		}
	};

	private UpdateListener updatePurseListener = new UpdateListener() {
		@Override
		public void update() {
			// Posting through runOnUiThread lets the purse store report from any thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinearLayout llPurse = findViewById(R.id.ll_purse);
					if (isCanPutPurse()) {
						llPurse.setVisibility(View.VISIBLE);
						// With a purse, the block that shows its balance is visible and the
						// registration entry is hidden; without one it is the other way round.
						setViewVisibility(R.id.ll_create_purse, PurseManager.getInstance().isExistPurse());
						setViewVisibility(R.id.ll_registration_purse, !PurseManager.getInstance().isExistPurse());
						if (PurseManager.getInstance().isExistPurse()) {
							String strAmnt = Utils.amnt2Str(PurseManager.getInstance().getBalance());
							setTextInTextView(R.id.tv_purse_balance_value, strAmnt);
						}
					} else {
						llPurse.setVisibility(View.GONE);
					}
				}
			});
		}
	};

	private UpdateListener updateBalanceListener = new UpdateListener() {
		@Override
		public void update() {
			updateBalance();
		}
	};

	private static String getPutBalanceDescription() {
		DriverInfo drvInfo = Core.getTaximeterData().getDrvInfo();
		// Builds the top-up description as crew label, crew code, driver label and driver name;
		// returns an empty string when no driver info is loaded.
		return (drvInfo != null) ? (Core.getString(R.string.s_description_balance_crew) + drvInfo.drvCrewCode + Core.getString(R.string.s_description_balance_driver) + drvInfo.drvName) : "";
	}

	@Override
	protected void onResume() {
		super.onResume();
		drvInfo = Core.getTaximeterData().getDrvInfo();
		updateProfile();
		updateBalance();

		if (ServerSettings.isCanReplenishBalanceOnline()) {
			BankCardStorage.getInstance().requestBankCards();
		}
		if (ServerSettings.isCanRecvOrderBankCardOnlinePayment()) {
			PurseManager.getInstance().request();
		}

		// Listeners registered on resume are cleared in onPause, before the screen that comes back
		// (the menu) registers its own.
		PriorityStorage.INSTANCE.setUpdateRatingValueListener(updateRatingListener);
		// Pushed once by hand so the rating shows before the store reports its first change.
		updateRatingListener.update(PriorityStorage.INSTANCE.getRating());
		Core.setUpdateBalanceListener(updateBalanceListener);
		PurseManager.getInstance().setUpdateListener(updatePurseListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PriorityStorage.INSTANCE.setUpdateRatingValueListener(null);
		Core.setUpdateBalanceListener(null);
		PurseManager.getInstance().setUpdateListener(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_put_balance:
				showPaymentList(this);
				break;
			case R.id.ll_registration_purse:
				NewPurseActivity.show(this);
				break;
			case R.id.btn_delete_purse:
				showPurseDeleteDialog();
				break;
			case R.id.btn_up_priority:
				PriorityStorage.INSTANCE.showSellPrioritiesDialog(this);
				break;
		}
	}

	public void updateProfile() {
		((TextView) findViewById(R.id.tv_profile_info)).setText(drvInfo.getInfoForDriverInfoAct());
		Spannable info = ShiftManager.getCurShiftInfo(this);
		TextView TV = findViewById(R.id.tv_shift);
		TV.setText(info);
		setViewVisibility(TV, info != null);

		updatePurseListener.update();
	}

	private void updateBalance() {
		updateBalanceSum(Core.getDriverBalanceSum());
		setViewVisibility(R.id.btn_put_balance, isCanPutBalance());
	}

	/**
	 * True with online top-up usable and at least one authorised card, or with mPOS top-up allowed
	 * and the mPOS reader enabled.
	 */
	public static boolean isCanPutBalance() {
		return (isCanPutBalanceOnline() && BankCardStorage.getInstance().getAuthBankCardList().size() > 0)
				|| (ServerSettings.isCanReplenishBalanceMPos() && Preferences.useMPosReader());
	}

	public static boolean isCanPutBalanceOnline() {
		return ServerSettings.isCanReplenishBalanceOnline()
				&& PayGateAPI.isCanUse();
	}

	public static boolean isCanPutPurse() {
		return ServerSettings.isCanRecvOrderBankCardOnlinePayment() && PayGateAPI.isCanUse();
	}

	/**
	 * The double balance is narrowed to float for formatting.
	 */
	public void updateBalanceSum(double sum) {
		((TextView) findViewById(R.id.tv_balance_value)).setText(Utils.amnt2Str((float) sum));
	}

	/** Top-up from this screen or from the menu (Core.showPaymentList) */
	public static void showPaymentList(final Activity activity) {
		final ArrayList<Object> listItems = getPaymentMethods();

		// Two or more methods open a chooser, one goes straight to the sum dialog, and none shows
		// a hint to add a card. For example, a LifePay reader plus two cards gives three entries
		// and a chooser.
		if (listItems.size() > 1) {
			String[] listStringsItems = Utils.arrayListObjectToMassiv(listItems);
			new DialogMsg(activity).showSpinner(R.string.s_choose_paysystem, listStringsItems, -1, new DialogMsg.IDialogSpinnerListener() {
				@Override
				public boolean onResult(boolean okClicked, int selectedIndex) {
					if (okClicked) {
						showPaySumEdit(activity, listItems.get(selectedIndex));
					}
					return true;
				}
			});
		} else if (listItems.size() > 0) {
			showPaySumEdit(activity, listItems.get(0));
		} else {
			Core.showMessage(R.string.warn_need_create_bank_card);
		}
	}

	/**
	 * The LifePay reader, when allowed and enabled, comes first, followed by the authorised bank
	 * cards when online top-up is usable.
	 */
	private static ArrayList<Object> getPaymentMethods() {
		ArrayList<Object> listItems = new ArrayList<>();
		if (ServerSettings.isCanReplenishBalanceMPos() && Preferences.useLifePayReader()) {
			listItems.add(Enums.MPosReaderEnum.LifePay);
		}
		if (ServerSettings.isCanReplenishBalanceOnline() && PayGateAPI.isCanUse()) {
			listItems.addAll(BankCardStorage.getInstance().getAuthBankCardList());
		}
		return listItems;
	}

	private static void showPaySumEdit(final Activity activity, final Object cardOrReader) {
		new DialogMsg(activity).showEditNumDec(activity.getString(R.string.s_pay_sum), "", new DialogMsg.IDialogEditListener() {
			@Override
			public void onResult(boolean okClicked, String text) {
				if (okClicked) {
					// Text that does not parse becomes 0, which putBalance then rejects.
					float amnt = Utils.str2Float(text, 0.0F);
					showConfirmPay(activity, amnt, cardOrReader);
				}
			}
		});
	}

	private static void showConfirmPay(final Activity activity, final float amnt, final Object cardOrReader) {
		// A reader pays at once; a card needs a confirmation that shows its number and the amount.
		// Any other object is ignored.
		if (cardOrReader instanceof Enums.MPosReaderEnum) {
			putBalance(activity, amnt, cardOrReader);
		} else if (cardOrReader instanceof BankCard) {
			String text = String.format(activity.getString(R.string.s_confirm_pay_message), ((BankCard) cardOrReader).cardNumber, Utils.amnt2Str(amnt));

			new DialogMsg(activity).showMessageWithOkAndCancel(R.string.s_confirm_operation, text, new DialogMsg.IDialogQuestionListener() {
				@Override
				public void onResult(boolean okClicked) {
					if (okClicked) {
						putBalance(activity, amnt, cardOrReader);
					}
				}
			});
		}
	}

	private static void putBalance(Activity activity, float amnt, Object cardOrReader) {
		// Amounts below 0.01, including the 0 from unparsable input, only show a warning.
		if (amnt < 0.01) {
			Core.showToast(R.string.warn_summ_not_null);
		} else {
			String description = getPutBalanceDescription();
			if (cardOrReader instanceof Enums.MPosReaderEnum) {
				PaymentInfoStorage.putBalanceCardReader(description, amnt, (Enums.MPosReaderEnum) cardOrReader);
				// Only the card-reader path closes the profile. The online card path leaves it
				// open; the menu stays.
				if (activity instanceof ProfileAct)
					activity.finish();
			} else if (cardOrReader instanceof BankCard) {
				// The online payment is started on Core's main activity, not on the activity
				// passed in.
				PaymentInfoStorage.putBalanceOnline(Core.getMainActivity(), description, amnt, (BankCard) cardOrReader);
			}
		}
	}

	/**
	 * Deletion runs only after the user confirms; the purse block is redrawn later through the
	 * purse listener.
	 */
	private void showPurseDeleteDialog() {
		new DialogMsg(this).showMessageWithOkAndCancel(R.string.s_confirm_operation, getString(R.string.question_purse_delete), new DialogMsg.IDialogQuestionListener() {
			@Override
			public void onResult(boolean okClicked) {
				if (okClicked) {
					PurseManager.getInstance().delete();
				}
			}
		});
	}

	static public boolean show(Context context) {
		try {
			Intent mIntent = new Intent(context, ProfileAct.class);
			context.startActivity(mIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
