/*
 * Plain data holder for a payment response: public fields hold the parsed values, and the static
 * strings hold key names (ResultValue, ResultCode, ResultMessage, PaymentMethodId) matching four
 * of them.
 */
package com.nordenia.networkbuilder.core.propay.entity;

public class PropayResponse {

    public static String RESULT_VALUE = "ResultValue";

    public static String RESULT_CODE = "ResultCode";

    public static String RESULT_MESSAGE = "ResultMessage";

    public static String PAYMENT_METHOD_ID = "PaymentMethodId";
    public String resultCode ;
    public String resultValue ;
    public String resultMessage ;
    public String xml ;
    public String paymentMethodId;

}
