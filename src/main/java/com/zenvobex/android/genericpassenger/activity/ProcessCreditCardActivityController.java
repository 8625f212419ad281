package com.zenvobex.android.genericpassenger.activity;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.payment.Card;
import com.zenvobex.android.genericpassenger.payment.PaymentIdentifier;
import com.zenvobex.android.genericpassenger.socket.PassengerSocketMessageSender;
import com.zenvobex.android.genericpassenger.trips.TripBooker;
import com.zenvobex.backend.model.passenger.Trip;
import com.zenvobex.backend.service.PassengerService;
import com.zenvobex.backend.service.UserProtocol;

import me.android.tools.reflect.Async;

/**
 * Controller of the card form. Built with a Trip, it is a prepayment: the trip does not exist yet
 * and is booked once the payment ends (with the payment reference) or is switched to cash (with
 * "NONE"). Built without one, it pays an existing operation.
 */
public class ProcessCreditCardActivityController extends PassengerActivityController {

	private final Trip mTrip;
	private final TripBooker mBooker;

	public ProcessCreditCardActivityController(UserFragmentActivity activity, PassengerService service) {
		this(activity, service, null);
	}

	public ProcessCreditCardActivityController(UserFragmentActivity activity, PassengerService service, Trip trip) {
		super(activity, service);
		mTrip = trip;
		mBooker = new TripBooker(service);
	}

	public boolean isPrepayment() {
		return mTrip != null;
	}

	/**
	 * Sends the card, serialised by Card itself, to the gateway with a new payment reference; the
	 * result goes through onPaymentResult like a stored-card payment.
	 */
	public void processCreditCardPayment(Card card, final int amount, final int opid, final String recurringReference, boolean recurring) {
		mActivity.showSpinner(getString(R.string.processing_payment));
		final String paymentReference = "reference_" + PaymentIdentifier.nextId();
		mUserService.processPaymentEncrypted(getString(R.string.currency), amount, getString(R.string.adyen_merchant),
				paymentReference,
				card.serialize(),
				mUserService.credentials().email,
				mUserService.credentials().id,
				recurring,
				new Async.Observer<UserProtocol.PaymentResponse>() {

			@Override
			public void onResult(UserProtocol.PaymentResponse result) {
				mActivity.hideSpinner();
				onPaymentResult(result, opid, amount, recurringReference, paymentReference);
			}

			@Override
			public void onError(Throwable ex) {
				mActivity.hideSpinner();
				ex.printStackTrace();
				mActivity.onPaymentError();
			}
		});
	}

	/**
	 * Pays in cash instead: an existing operation tells the driver through the socket; a
	 * prepayment books its trip without a payment reference.
	 */
	public void processCashPayment(int amount, int opid) {
		if (isPrepayment()) {
			bookTrip("NONE");
		} else {
			PassengerSocketMessageSender.getInstance(mUserService).notifyPaymentStarted(opid, "CASH");
		}
	}

	/**
	 * A paid prepayment books its trip with the payment reference; any other payment closes the
	 * card form.
	 */
	@Override
	protected void onEndPayment(int opid, String paymentReference) {
		if (isPrepayment()) {
			bookTrip(paymentReference);
		} else {
			mActivity.finish();
		}
	}

	/**
	 * As CreateTripActivityController.onEndPayment: books now, or for later when the trip has a
	 * programmed date; TripBooker then opens the next screen. No spinner is shown here, since the
	 * cash path finishes the card form right after this call.
	 */
	private void bookTrip(String paymentReference) {
		Runnable onError = new Runnable() {

			@Override
			public void run() {
				mActivity.hideSpinner();
			}
		};
		if (mTrip.getProgrammedDate() == null) {
			mBooker.createTripOrder(mActivity, mTrip, paymentReference, onError);
		} else {
			mBooker.programTrip(mActivity, mTrip, paymentReference, onError);
		}
	}
}
