/*
 * Wraps a payment card's JSON, both for cards from the server (last4, id and a type or card_type)
 * and for a card being entered, whose number, expiry, CVC and zip are stored as fields. The brand
 * comes from detectCardType, which takes a stored type first, then card_type, then a guess from
 * the number's leading digits. That brand string picks the label and the icon drawables. validate
 * checks the entry fields in a fixed order and reports only the first one that fails.
 */
package com.calmevo.orderahead.model;

import com.calmevo.orderahead.R;
import com.calmevo.orderahead.app.AppServices;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCard {
	/**
	 * Every field lives here; putField swallows JSON errors, so a failed write is silent.
	 */
	private JSONObject data;

	/**
	 * Deep copy made by re-parsing the JSON text; the result is null if parsing fails.
	 */
	@Override
	public Object clone() {
		PaymentCard c = null;
		try {
			JSONObject dataCopy = JSONObjectInstrumentation.init(data.toString());
			c = new PaymentCard(dataCopy);
		} catch (JSONException ignored) {
		}
		return c;
	}

	/**
	 * New cards start active with usage type Personal.
	 */
	public PaymentCard() {
		this(new JSONObject());
		setActive(true);
		putField("usage_type", "Personal");
	}

	public void setActive(boolean b) {
		putField("active?", b);
	}

	public boolean isActive() {
		return data.optBoolean("active?");
	}

	private void putField(String key, Object val) {
		try {
			data.put(key, val);
		} catch (JSONException ignored) {
		}
	}

	/**
	 * Keeps the given object, not a copy. Only a stored type or card_type can read "American
	 * Express", since guessing from the number yields "Amex"; it is rewritten to "Amex" so the
	 * label and icon lookups match.
	 */
	public PaymentCard(JSONObject card) {
		data = card;
		if (detectCardType().equals("American Express")) {
			putField("type", "Amex");
		}
	}

	/**
	 * Returns at most one message: the checks stop at the first failure, in the order non-empty
	 * number, two-character month, four-character year, non-empty CVC, five-character zip. Only
	 * lengths are checked, so a month of "7" fails while "07" passes.
	 */
	public List<String> validate() {
		List<String> errors = new ArrayList<>();
		if (getCardNumber().length() < 1) {
			errors.add(AppServices.getStringById(R.string.add_card_card_number_short));
		} else if (getExpirationMonth().length() != 2) {
			errors.add(AppServices.getStringById(R.string.add_card_card_month_bad));
		} else if (getExpirationYear().length() != 4) {
			errors.add(AppServices.getStringById(R.string.add_card_card_year_bad));
		} else if (getCvc().length() == 0) {
			errors.add(AppServices.getStringById(R.string.add_card_card_cvc_short));
		} else if (getZipCode().length() != 5) {
			errors.add(AppServices.getStringById(R.string.add_card_card_zipcode_bad));
		}
		return errors;
	}

	public void setExpirationMonth(String expirationMonth) {
		putField("expiration_month", expirationMonth);
	}

	public String getExpirationMonth() {
		return data.optString("expiration_month");
	}

	public void setExpirationYear(String expirationYear) {
		putField("expiration_year", expirationYear);
	}

	public String getExpirationYear() {
		return data.optString("expiration_year");
	}

	public void setCvc(String cvc) {
		putField("cvc", cvc);
	}

	public void setZipCode(String zipCode) {
		putField("zip_code", zipCode);
	}

	public String getZipCode() {
		return data.optString("zip_code", "");
	}

	public String getCvc() {
		return data.optString("cvc");
	}

	public void setCardNumber(String cardNumber) {
		// Whitespace is removed, so "12 34" is stored as "1234".
		putField("card_number", cardNumber.replaceAll("\\s+", ""));
	}

	public String getCardNumber() {
		return data.optString("card_number");
	}

	public void setUsageType(String usageType) {
		putField("usage_type", usageType);
	}

	public String getUsageType() {
		return data.optString("usage_type");
	}

	/**
	 * A stored type wins over card_type, and both win over the number guess, even when the number
	 * disagrees.
	 */
	private String detectCardType() {
		if (data.has("type")) {
			return data.optString("type");
		} else if (data.has("card_type")) {
			return data.optString("card_type");
		} else {
			return detectCardNameFromNumber(getCardNumber());
		}
	}

	/**
	 * Works from a raw number before any card object exists, and always uses the full icon set.
	 */
	public static int getCardIconIndex(String cardNumber) {
		final String name = detectCardNameFromNumber(cardNumber);
		return getFullIconResForName(name);
	}

	/**
	 * Patterns are tried in order against the whole string: "371234" is Amex, "301234" is Diners
	 * Club, and an empty or non-digit string is Other. A leading 4, 5 or 6 alone decides Visa,
	 * MasterCard or Discover.
	 */
	public static String detectCardNameFromNumber(String cardNumber) {
		String brand;
		if (cardNumber.matches("^4[0-9]*$")) {
			brand = "Visa";
		} else if (cardNumber.matches("^5[0-9]*$")) {
			brand = "MasterCard";
		} else if (cardNumber.matches("^3[47][0-9]*$")) {
			brand = "Amex";
		} else if (cardNumber.matches("^3(?:0[0-5]|[68][0-9])[0-9]*$")) {
			brand = "Diners Club";
		} else if (cardNumber.matches("^6[0-9]*$")) {
			brand = "Discover";
		} else {
			brand = "Other";
		}
		return brand;
	}

	public String getCardLabel() {
		return formatCardLabel(detectCardType(), getLast4());
	}

	/**
	 * Gives, for example, "Visa ending in 1234".
	 */
	public static String formatCardLabel(String regName, String last4) {
		return regName + " ending in " + last4;
	}

	public String getLast4() {
		return data.optString("last4");
	}

	public String getId() {
		return data.optString("id");
	}

	/**
	 * Always shows three masked groups before last4, whatever the real number length.
	 */
	public String getMaskedNumber() {
		return "**** **** **** " + getLast4();
	}

	public int getFullIconRes(boolean detail) {
		return iconResFor(detectCardType(), detail);
	}

	public static int getFullIconResForName(String name) {
		return iconResFor(name, true);
	}

	/**
	 * Only the exact string "American Express" is shortened; other names pass through unchanged.
	 */
	public static String shortCardName(String name) {
		if (name.equals("American Express")) {
			return "Amex";
		}
		return name;
	}

	/**
	 * detail picks the full set, otherwise the grey set. "OACredit" has a full icon but gets the
	 * grey default, and any name not listed, such as "Other", gets that set's default.
	 */
	public static int iconResFor(String name, boolean detail) {
		int imageRes;
		if (detail) {
			switch (name) {
				case "Amex":
					imageRes = R.drawable.ic_payment_type_full_amex;
					break;
				case "Diners Club":
					imageRes = R.drawable.ic_payment_type_full_diners;
					break;
				case "Discover":
					imageRes = R.drawable.ic_payment_type_full_discover;
					break;
				case "Visa":
					imageRes = R.drawable.ic_payment_type_full_visa;
					break;
				case "MasterCard":
					imageRes = R.drawable.ic_payment_type_full_mastercard;
					break;
				case "OACredit":
					imageRes = R.drawable.ic_payment_type_full_credit;
					break;
				default:
					imageRes = R.drawable.ic_payment_type_full_default;
					break;
			}
		} else {
			switch (name) {
				case "Amex":
					imageRes = R.drawable.ic_payment_type_grey_amex;
					break;
				case "Diners Club":
					imageRes = R.drawable.ic_payment_type_grey_diners;
					break;
				case "Discover":
					imageRes = R.drawable.ic_payment_type_grey_discover;
					break;
				case "Visa":
					imageRes = R.drawable.ic_payment_type_grey_visa;
					break;
				case "MasterCard":
					imageRes = R.drawable.ic_payment_type_grey_mastercard;
					break;
				default:
					imageRes = R.drawable.ic_payment_type_grey_default;
					break;
			}
		}
		return imageRes;
	}

	/**
	 * Unlisted brands fall back to the full default drawable.
	 */
	public int getOutlineIconRes() {
		int imageRes;
		switch (detectCardType()) {
			case "Amex":
				imageRes = R.drawable.ic_payment_type_outline_amex;
				break;
			case "Diners Club":
				imageRes = R.drawable.ic_payment_type_outline_diners;
				break;
			case "Discover":
				imageRes = R.drawable.ic_payment_type_outline_discover;
				break;
			case "Visa":
				imageRes = R.drawable.ic_payment_type_outline_visa;
				break;
			case "MasterCard":
				imageRes = R.drawable.ic_payment_type_outline_mastercard;
				break;
			default:
				imageRes = R.drawable.ic_payment_type_full_default;
				break;
		}
		return imageRes;
	}

}
