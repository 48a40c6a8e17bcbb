package paymentstandin;

/**
 * Stand-in for the payment service through which a paid topic subscription would be paid (the
 * licence of such a subscription names PayPal), which is not rebuilt here. The registration page
 * asks it before a subscription with an amount above 0 is stored; no payment can be made through
 * it, so it always answers unpaid.
 */
public final class PaymentStandIn {

	private PaymentStandIn() {
	}

	/** Whether the user has paid the amount; always false */
	public static boolean isPaid(String user, double amount) {
		return false;
	}
}
