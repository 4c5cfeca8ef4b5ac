/*
 * Classifies card numbers by their leading digit and length, checks them with a Luhn checksum,
 * validates security codes, masks numbers for display, and maps card types to the payment
 * gateway's names and to input-field length limits. getCardType's result feeds isValidSecurityCode
 * and getPropayType. The two EditText helpers compare a trade mark's id with the gateway's AMEX
 * name. Every member is static and no state is shared between calls.
 */
package com.nordenia.stencil.lib.ui.util;

import android.text.InputFilter;
import android.widget.EditText;

import com.nordenia.networkbuilder.core.propay.entity.TradeMark;

import java.util.regex.Pattern;

public class CreditCardUtils
{
	private static final int AMEX_LENGTH = 15;
	private static final String PREFIX_AMEX = "3";
	private static final int AMEX_CVV2_LENGTH = 4;

	private static final int VISA_LENGTH1 = 13;
	private static final int VISA_LENGTH2 = 16;
	private static final String PREFIX_VISA = "4";
	private static final int COMMON_CVV2_LENGTH = 3;

	private static final int MASTER_LENGTH = 16;
	private static final String PREFIX_MASTER = "5";

	private static final int DISCOVERY_LENGTH = 16;
	private static final String PREFIX_DESCOVER = "6";

	private static final int LAST_UNMASKED_DIGITS = 4;

	private static final String PROPAY_VISA = "Visa";
	private static final String PROPAY_MASTER = "MasterCard";
	private static final String PROPAY_AMEX = "AMEX";
	private static final String PROPAY_DISCOVER = "Discover";

	/**
	 * Needs at least one digit, so matches() rejects an empty code.
	 */
	private static final Pattern numberRegex = Pattern.compile("\\d+");

	private CreditCardUtils()
	{
	}

	public static boolean isVisa(String cardnumber)
	{
		return (cardnumber.length() == VISA_LENGTH1 || cardnumber.length() == VISA_LENGTH2) && cardnumber.startsWith(PREFIX_VISA);
	}

	public static boolean isMaster(String cardnumber)
	{
		return cardnumber.length() == MASTER_LENGTH && cardnumber.startsWith(PREFIX_MASTER);
	}

	public static boolean isAmex(String cardnumber)
	{
		return cardnumber.length() == AMEX_LENGTH && cardnumber.startsWith(PREFIX_AMEX);
	}

	public static boolean isDiscover(String cardnumber)
	{
		return cardnumber.length() == DISCOVERY_LENGTH && cardnumber.startsWith(PREFIX_DESCOVER);
	}

	public enum CardType
	{
		INVALID, VISA, MASTER, AMEX, DISCOVER
	}

	/**
	 * The four prefixes differ in their first digit, so at most one check can match and their
	 * order does not change the result; e.g. a 16-digit string starting with 5 gives MASTER.
	 */
	public static CardType getCardType(String number)
	{
		// 是否是VISA
		if (CreditCardUtils.isVisa(number))
			return CardType.VISA;

		// 是否是MASTER
		if (CreditCardUtils.isMaster(number))
			return CardType.MASTER;

		// 是否是运通
		if (CreditCardUtils.isAmex(number))
			return CardType.AMEX;

		// 是否是发现
		if (CreditCardUtils.isDiscover(number))
			return CardType.DISCOVER;

		return CardType.INVALID;
	}

	/**
	 * 根据信用卡类型判断安全码
	 */
	public static boolean isValidSecurityCode(CardType cardType, String secCode)
	{
		if (cardType == null || cardType == CardType.INVALID)
			return false;

		// Because && binds tighter than ||, a 3-digit code passes for every valid type, AMEX
		// included, while 4 digits pass only for AMEX.
		boolean isLength = cardType == CardType.AMEX && secCode.length() == AMEX_CVV2_LENGTH || secCode.length() == COMMON_CVV2_LENGTH;

		// 必须全是数字
		boolean allDigits = numberRegex.matcher(secCode).matches();

		return isLength && allDigits;
	}

	public static String maskNumber(String number)
	{
		StringBuilder mask = new StringBuilder();
		// Every character but the last four becomes '*', e.g. "123456" gives "**3456"; a number
		// shorter than four characters makes substring throw.
		for (int i = 0; i < number.length() - LAST_UNMASKED_DIGITS; i++)
		{
			mask.append('*');
		}
		mask.append(new String(number.substring(number.length() - LAST_UNMASKED_DIGITS)));
		return mask.toString();
	}

	public static boolean isValidCardNumber(String cardNumber) 
	{
	    try 
	    {
	        int cardNumberLength = cardNumber.length();
	        int sumNumberCar = 0;
	        // Summing first turns any non-digit character into a NumberFormatException, which the
	        // catch turns into false; an empty or all-zero number sums to 0 and is rejected.
	        for (int index = 0; index < cardNumber.length(); index++) 
	        {
	            sumNumberCar += Integer.valueOf("" + cardNumber.charAt(index));
	        }

	        if (sumNumberCar == 0)
	            return false;

	        String[] digitsArray = new String[cardNumberLength];
	        for (int i = 0; i < cardNumber.length(); i++)
	            digitsArray[i] = "" + cardNumber.charAt(i);

	        int checksum = 0;  // running checksum total
	        // Walks from the rightmost digit in steps of two, adding each digit plus double the
	        // digit to its left; a doubled value over 9 is reduced to its digit sum. For "59":
	        // 5*2=10 becomes 1, and 9+1=10 passes.
	        for (int i = digitsArray.length - 1; i >= 0; i -= 2) 
	        {
	            if (i > 0) 
	            {
	            	int k = Integer.valueOf(digitsArray[i - 1]) * 2;
	                if (k > 9) {
	                    String s = "" + k;
	                    k = Integer.valueOf(s.substring(0, 1)) + Integer.valueOf(s.substring(1));
	                }
	                checksum += Integer.valueOf(digitsArray[i]) + k;
	            } 
	            else
	                checksum += Integer.valueOf(digitsArray[0]);
	        }

	        if (checksum % 10 != 0)
	            return false;
	    } 
	    catch (Exception e) 
	    {
	        return false;
	    }

	    return true;
	}

	/**
	 * The card type as the payment gateway (and the "CardTrademarks" setting's ids) name it;
	 * "" for an invalid card.
	 */
	public static String getPropayType(CardType cardType)
	{
		// A null cardType makes this switch throw instead of returning "".
		switch (cardType)
		{
		case VISA:
			return PROPAY_VISA;
		case MASTER:
			return PROPAY_MASTER;
		case AMEX:
			return PROPAY_AMEX;
		case DISCOVER:
			return PROPAY_DISCOVER;
		default:
			return "";
		}
	}

	/**
	 * Limits the card number field to the length of the chosen trade mark's numbers.
	 */
	public static void setCardNumberMaxLength(EditText editText, TradeMark tradeMark)
	{
		// Any id other than the AMEX name gets 16, and setFilters replaces whatever filters the
		// field already had.
		int length = PROPAY_AMEX.equals(tradeMark.id) ? AMEX_LENGTH : VISA_LENGTH2;
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	/**
	 * Limits the security code field to the length of the chosen trade mark's codes.
	 */
	public static void setSecurityCodeMaxLength(EditText editText, TradeMark tradeMark)
	{
		int length = PROPAY_AMEX.equals(tradeMark.id) ? AMEX_CVV2_LENGTH : COMMON_CVV2_LENGTH;
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}
}
