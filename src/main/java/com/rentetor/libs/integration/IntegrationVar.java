/*
 * Holds the string keys and values exchanged through Intent extras with the payment app, with no
 * behaviour, only constants. BPPaymentResponse reads results with these keys. BPIntentBuilder
 * writes its request extras as string literals with the same values, so a key changed here must
 * also be changed there.
 */
package com.rentetor.libs.integration;

/**
 * General list of keys used to obtain data from intents.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class IntegrationVar
{

	public static final String CVE_OFERTA = "cveOferta";
	public static final String AMOUNT = "amount";
	public static final String IDENTIFIER = "identifier";

	/**
	 * Bill Pocket api keys
	 */
	public static final String TRAN_TYPE = "transaction";
	public static final String USER_TOKEN = "usertoken";
	public static final String DEVICE_TOKEN = "devicetoken";
	public static final String MSI = "msi";
	public static final String HIDE_PRINTER = "hidePrinter";
	public static final String SKIP_MAIL_PRINT = "skipMailPrint";
	public static final String THIRD_PARTY_ID = "3pID";
	public static final String USERNAME = "username";
	public static final String PAYMENTS = "payments";
	public static final String REFERENCE = "reference";
	// TRAN_TYPE_SALE is the value the builder sends under the transaction key for a sale.
	public static final String TRAN_TYPE_SALE = "venta";
	// TRAN_TYPE_REFUND and REFUND share one value; the builder sends REFUND for refunds.
	public static final String TRAN_TYPE_REFUND = "devolucion";
	public static final String TIP = "tip";
	// EMAIL and PHONE name both the builder's recipient extras and the result extras that
	// parseResult reads back.
	public static final String EMAIL = "email";
	public static final String PHONE = "phone";
	public static final String CUSTOM_MSI_PERMISSIONS = "custommsipermissions";
	public static final String URL_SCHEME = "urlScheme";
	public static final String FORCE_REPORT_CUSTOM_MAIL = "customreportmail";

	public static final String CUSTOM_KEYED_PERMISSIONS = "customkeyedpermissions";
	public static final String PROMO_CODE = "promocode";
	public static final String ID_FINDER = "idFinder";

	public static final String CUSTOM_SELLER_NAME = "customsellername";

	public static final String TOKEN_TEMP_ID = "tokenTempID";

	public static final String PIN = "pin";
	public static final String NAME = "name";
	/**
	 * Intent keys to retrieve the results.
	 */
	public static final String TRANSACTION_RESULT = "result";
	public static final String TRANSACTION_ID = "transactionid";
	public static final String AUTHORIZATION = "authorization";
	public static final String CARD_NUMBER = "creditcard";
	public static final String VOUCHER_SENT = "voucherEnviado";
	public static final String REFUND = "devolucion";

	public static final String ARQC = "arqc";
	public static final String APP_ID = "aid";
	public static final String APP_LABEL = "applabel";
	public static final String CAPTURE_MODE = "captureMode";
	// parseResult reads TRANSACTION_STATUS_INFO only on the declined branch.
	public static final String TRANSACTION_STATUS_INFO = "statusinfo";
	public static final String CARD_TYPE = "cardtype";
	public static final String MASKED_PAN = "maskedpan";
	public static final String BANK = "bank";
	public static final String ACCOUNT_TYPE = "accountType";
	public static final String LOCATION_LATITUDE = "locLatitude";
	public static final String LOCATION_LONGITUDE = "locLongitude";

	public static final String USER_SKIPPED_SIGNATURE = "userSkippedSignature";
	public static final String INTEGRATING = "integrating";

	/**
	 * Results for integration url.
	 */
	public static final String RESULT_APROBADA = "aprobada";
	// Only RESULT_APROBADA is compared in parseResult; RESULT_RECHAZADA and RESULT_ERROR both map
	// to a declined result there.
	public static final String RESULT_RECHAZADA = "rechazada";
	public static final String RESULT_ERROR = "error";

	public static final String URL = "url";

	public static final String OVERRIDE_SMS_USER_APPROVAL = "override_sms_user_approval";

	public static final String FORCE_LANDSCAPE = "xpLandscape";

	public static final String BRIO_3PID = "bpfrontdesk";

	public static final String FINDER_CARD_HASH = "cardSignature";

	// The builder sends this only with the secure action and a device ID set.
	public static final String SECURE_OVERRIDE_TOKEN_ID = "overrideDeviceID";

	// The builder sends this only when the count is above zero.
	public static final String SKIP_SIGNATURE_AFTER_TRIES = "skipSignatureAfterTries";

	public static final String LAUNCH_TIMESTAMP = "launchtimestamp";

	// The builder sends this only after setMandatoryPhoto was called; otherwise the key is absent.
	public static final String MANDATORY_PHOTO = "mandatoryPhoto";

}
