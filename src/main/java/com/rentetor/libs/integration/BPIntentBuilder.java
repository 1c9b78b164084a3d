package com.rentetor.libs.integration;

import android.content.Intent;

import androidx.annotation.IntDef;
import androidx.annotation.IntRange;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;

/**
 * Lint suppression only; it has no effect on what build() produces.
 */
@SuppressWarnings({"NullableProblems"})
public class BPIntentBuilder
{
	/**
	 * Integration action between Bill Pocket app and the third app that wants to integrate.
	 */
	public static final String INTEGRATION_ACTION_RENTETOR = "com.rentetor.payments.START";

	/**
	 * Integration action between Bill Pocket app and the host app in secure mode.
	 */
	public static final String INTEGRATION_ACTION_RENTETOR_INTERNAL = "com.rentetor.payments.secure.START";

	@Deprecated
	public static final String INTEGRATION_ACTION_RENTETOR_LEGACY = "rentetor.payments.START";

	/**
	 * Integration action between Bill Pocket android and secure printer (only for internal use).
	 */
	public static final String INTEGRATION_ACTION_RENTETOR_SECURE_PRINT_TICKET = "com.rentetor.payments.secure.PRINT_TICKET";

	/**
	 * Action values for {@link #INTEGRATION_ACTION_RENTETOR}, not the actual action string but the constants values.
	 * @see #INTEGRATION_ACTION_RENTETOR
	 * @see #INTEGRATION_ACTION_RENTETOR_INTERNAL
	 */
	@Retention(RetentionPolicy.SOURCE)
	@StringDef( { INTEGRATION_ACTION_RENTETOR, INTEGRATION_ACTION_RENTETOR_INTERNAL} )
	public @interface BPIntentAction { }

	/**
	 * For sale operations use this
	 */
	public static final int TRANSACTION_TYPE_SALE = 1;

	/**
	 * For refund operations use this
	 */
	public static final int TRANSACTION_TYPE_REFUND = 2;

	/**
	 * Default value for transaction types
	 */
	private static final int TRANSACTION_TYPE_NOT_SET = 0;

	/**
	 * Type of transaction selected.
	 */
	@IntRange( from = TRANSACTION_TYPE_SALE, to = TRANSACTION_TYPE_REFUND )
	@Retention( RetentionPolicy.SOURCE )
	@IntDef( { TRANSACTION_TYPE_SALE, TRANSACTION_TYPE_REFUND } )
	public @interface BPTransactionType { }

	/**
	 * Default value when deferred payments are not specified.
	 */
	static final int DEFERRED_PAYMENTS_NOT_SET = -1;

	/**
	 * Use 0 MSI for regular debit/credit sales
	 */
	public static final int DEFERRED_PAYMENTS_FORCE = 0;

	/**
	 * Use 3 MSI for deferring a payment
	 */
	public static final int DEFERRED_PAYMENTS_3 = 3;

	/**
	 * Use 6 MSI for deferring a payment
	 */
	public static final int DEFERRED_PAYMENTS_6 = 6;

	/**
	 * Use 9 MSI for deferring a payment
	 */
	public static final int DEFERRED_PAYMENTS_9 = 9;

	/**
	 * Use 12 MSI for deferring a payment
	 */
	public static final int DEFERRED_PAYMENTS_12 = 12;

	/**
	 *  Optional values for deferred payments.
	 */
	@IntDef( flag = true, value = {
					DEFERRED_PAYMENTS_FORCE, DEFERRED_PAYMENTS_3, DEFERRED_PAYMENTS_6,
					DEFERRED_PAYMENTS_9, DEFERRED_PAYMENTS_12 } )
	@Retention( RetentionPolicy.SOURCE )
	public @interface BPDeferredPayments { }

	/**
	 * Action to execute.
	 * Default is {@link #INTEGRATION_ACTION_RENTETOR}.
	 */
	private String action = INTEGRATION_ACTION_RENTETOR;

	/**
	 * Type of transaction, sale or refund.
	 * <br>
	 * Required parameter, except for the print ticket action.
	 * <br>
	 */
	private int transactionType;

	/**
	 * String token used to initiate the payment. This token is the only identifier required
	 * to perform a transaction. If tokens are delivered then no other parameter is required
	 * besides amount and identifier.
	 * <br>
	 * Required parameter.
	 * <br>
	 */
	private String userToken;

	/**
	 * String token used to initiate the payment for devices.
	 * <br>
	 * Optional parameter.
	 * <br>
	 */
	private String deviceToken;


	/**
	 * Amount for the operation, sent rounded to two decimals. For a $100.00 charge it will be 100.00.
	 * The tip parameter is separate from this one.
	 */
	private BigDecimal amount;

	/**
	 * Tip amount to add to the sale, sent rounded to two decimals. For $10.00 it will be 10.00.
	 * <br>
	 * Optional, only if it has technical agreement with RenteTor.
	 * <br>
	 */
	private BigDecimal tip;

	/**
	 * For enabling deferred payments.
	 * If set, the value must be a number between 0-12 where 0 means regular charge ASAP and 3,6,9,12
	 * the number of months for MSI.
	 * <br>
	 * Optional, only if it has technical agreement with RenteTor.
	 * <br>
	 */
	@BPDeferredPayments
	private int deferredPayments = DEFERRED_PAYMENTS_NOT_SET;

	/**
	 * String used to uniquely identify the sale (PNR, purchase ID, anything you need) or token.
	 * <br>
	 * Required parameter.
	 * <br>
	 */
	private String identifier;

	/**
	 * Optional parameter.
	 * This is a field shown on the sale detail and is passed on the recipient voucher (mail).
	 */
	private String description;

	/**
	 * Returning customer's email address
	 * <br>
	 * Optional, only if it has technical agreement with RenteTor.
	 * <br>
	 */
	private String mailRecipient;

	/**
	 * Returning customer's phone number
	 * <br>
	 * Optional, only if it has technical agreement with RenteTor.
	 * <br>
	 */
	private String smsRecipient;

	/**
	 * URI to be called after the transaction is complete.
	 * <br>
	 * Optional parameter.
	 * <br>
	 */
	private String urlScheme;


	/**
	 * Camp for optional parameters not defined at this class level.
	 * can be used for integrations with partners using customs fields. Not visually displayed
	 * on RenteTor app, is just passed along the launch intent and the final result data.
	 * <br>
	 * Optional, only if it has technical agreement with RenteTor.
	 * <br>
	 */
	private String _3rdPartyID;

	/**
	 * Disables the printing button during the sale receipt view.
	 * <br>
	 * Optional, only if it has technical agreement with RenteTor.
	 * <br>
	 */
	private boolean hidePrinterOption;

	/**
	 * Disables the send by mail button during the sale receipt view.
	 * <br>
	 * Optional, only if it has technical agreement with RenteTor.
	 * <br>
	 */
	private boolean skipSendMailOption;


	/**
	 * Optional, only for sensitive API.
	 * Requires a device ID and the {@link #INTEGRATION_ACTION_RENTETOR_INTERNAL} action.
	 */
	private boolean overrideIDForToken;
	// Only sent when overrideIDForToken is true and the action is the internal one; build() throws
	// for any other combination.
	private String deviceID;


	/**
	 * Forces tablets larger than XP (large screen size) to show landscape orientation.
	 * <br>
	 * Optional, only if it has technical agreement with RenteTor.
	 * <br>
	 */
	private boolean useLandscapeWhenLarge;


	/**
	 * Only sent when greater than zero.
	 */
	private int skipSignatureAfterTries = 0;

	// Null means the extra is left out. The setter takes a primitive, so once it has been called
	// the value is always sent, even when false.
	private Boolean mandatoryPhoto = null;

	// Validates the collected fields and turns them into the launch intent. The print ticket
	// action needs only the user token. Every other action needs a transaction type, user token,
	// amount and identifier, checked in that order, so the first missing one is the one reported.
	// Optional fields are added only when set. The builder is not reset, so a second build() call
	// reuses every value.
	public Intent build()
	{
		Intent i = new Intent( action );
		// The print ticket branch ignores all transaction fields, so none of them are checked or
		// sent.
		if( INTEGRATION_ACTION_RENTETOR_SECURE_PRINT_TICKET.equals( action ) )
		{
			if( userToken == null )
			{
				throw new IllegalArgumentException( "User token can't not be null" );
			}

			i.putExtra( "usertoken", userToken );
		}
		else
		{
			// Zero is the field default, so this catches a builder whose type was never set.
			if( transactionType == TRANSACTION_TYPE_NOT_SET )
			{
				throw new IllegalArgumentException( "Transaction type was not set" );
			}
			// Any non-zero type other than SALE is sent as the refund value "devolucion", not only
			// TRANSACTION_TYPE_REFUND.
			i.putExtra( "transaction", ( transactionType == TRANSACTION_TYPE_SALE ? IntegrationVar.TRAN_TYPE_SALE : IntegrationVar.REFUND ) );
			if( userToken != null )
			{
				i.putExtra( "usertoken", userToken );
			}
			else
			{
				throw new IllegalArgumentException( "Must use a token for this operation" );
			}
			if( deviceToken != null )
			{
				i.putExtra( "devicetoken", deviceToken );
			}

			if( amount != null )
			{
				// Rounded half up to two decimals and sent as text. For example, 10.005 becomes
				// "10.01" and 7 becomes "7.00".
				i.putExtra( "amount", amount.setScale( 2, BigDecimal.ROUND_HALF_UP ).toString() );
			}
			else
			{
				throw new IllegalStateException( "Must specify an amount" );
			}

			if( tip != null )
			{
				// Uses the same rounding as the amount. Without a tip the extra is left out rather
				// than sent as zero.
				i.putExtra( "tip", tip.setScale( 2, BigDecimal.ROUND_HALF_UP ).toString() );
			}

			if( identifier != null )
			{
				i.putExtra( "identifier", identifier );
			}
			else
			{
				throw new IllegalStateException( "Must specify an identifier" );
			}

			if( description != null )
			{
				i.putExtra( "reference", description );
			}

			// -1 is the not-set default. Zero (DEFERRED_PAYMENTS_FORCE) is still sent, so setting
			// zero is not the same as leaving the field unset.
			if( deferredPayments >= 0 )
			{
				i.putExtra( "msi", deferredPayments );
			}

			if( mailRecipient != null )
			{
				i.putExtra( "email", mailRecipient );
			}

			if( smsRecipient != null )
			{
				i.putExtra( "phone", smsRecipient );
			}

			if( urlScheme != null )
			{
				i.putExtra( "urlScheme", urlScheme );
			}

			// Zero or negative values leave the extra out.
			if( skipSignatureAfterTries > 0 )
			{
				i.putExtra( "skipSignatureAfterTries", skipSignatureAfterTries );
			}

			if( mandatoryPhoto != null )
			{
				i.putExtra( "mandatoryPhoto", mandatoryPhoto );
			}

			// Needs both a device ID and the internal action. If either is missing it throws an
			// Error subclass, not an exception, so callers catching Exception will not catch it.
			if( overrideIDForToken )
			{
				if( deviceID != null && INTEGRATION_ACTION_RENTETOR_INTERNAL.equals( action ) )
				{
					i.putExtra( "overrideDeviceID", deviceID );
				}
				else
				{
					throw new IllegalAccessError( "Ah ah aaah! You didn't say the magic word!" );
				}
			}
		}

		// From here on the extras are added for every action, print ticket included.
		if( _3rdPartyID != null )
		{
			i.putExtra( "3pID", _3rdPartyID );
		}
		// These three flags are always sent, as false when never set, so the receiver cannot tell
		// unset apart from false.
		i.putExtra( "hidePrinter", hidePrinterOption );
		i.putExtra( "skipMailPrint", skipSendMailOption );
		i.putExtra( "xpLandscape", useLandscapeWhenLarge );
		return i;
	}

	/*****************************************************
	 *		Final Public methods
	 ******************************************************/

	public BPIntentBuilder setAction( @BPIntentAction String action )
	{
		// Not validated here. Any action other than the print ticket one goes through the full
		// transaction checks in build().
		this.action = action;
		return this;
	}

	public BPIntentBuilder setTransactionType( @BPTransactionType int transactionType )
	{
		this.transactionType = transactionType;
		return this;
	}

	public BPIntentBuilder setDeviceID( String deviceID )
	{
		this.deviceID = deviceID;
		return this;
	}

	public BPIntentBuilder setOverrideIDForToken( boolean overrideIDForToken )
	{
		this.overrideIDForToken = overrideIDForToken;
		return this;
	}

	public BPIntentBuilder setUserToken( String userToken )
	{
		this.userToken = userToken;
		return this;
	}

	public BPIntentBuilder setDeviceToken( String deviceToken )
	{
		this.deviceToken = deviceToken;
		return this;
	}

	public BPIntentBuilder setAmount( BigDecimal amount )
	{
		this.amount = amount;
		return this;
	}

	public BPIntentBuilder setTip( BigDecimal tip )
	{
		this.tip = tip;
		return this;
	}

	public BPIntentBuilder setDeferredPayments( @BPDeferredPayments int deferredPayments )
	{
		// Stored as given; only values of zero or more reach the intent.
		this.deferredPayments = deferredPayments;
		return this;
	}

	public BPIntentBuilder setDescription( String description )
	{
		this.description = description;
		return this;
	}

	public BPIntentBuilder setMailRecipient( String mailRecipient )
	{
		this.mailRecipient = mailRecipient;
		return this;
	}

	public BPIntentBuilder setSmsRecipient( String smsRecipient )
	{
		this.smsRecipient = smsRecipient;
		return this;
	}

	public BPIntentBuilder set3rdPartyID( String _3rdPartyID )
	{
		this._3rdPartyID = _3rdPartyID;
		return this;
	}

	public BPIntentBuilder setHidePrinterOption( boolean hidePrinterOption )
	{
		this.hidePrinterOption = hidePrinterOption;
		return this;
	}

	public BPIntentBuilder setSkipSendMailOption( boolean skipSendMailOption )
	{
		this.skipSendMailOption = skipSendMailOption;
		return this;
	}

	public BPIntentBuilder setUseLandscapeWhenLarge( boolean useLandscapeWhenLarge )
	{
		this.useLandscapeWhenLarge = useLandscapeWhenLarge;
		return this;
	}

	/*****************************************************
	 *		Final IntegrationVar methods
	 ******************************************************/

	public BPIntentBuilder setUrlScheme( String urlScheme )
	{
		this.urlScheme = urlScheme;
		return this;
	}

	public BPIntentBuilder setIdentifier( String identifier )
	{
		this.identifier = identifier;
		return this;
	}

	public BPIntentBuilder setSkipSignatureAfterTries( int skipSignatureAfterTries )
	{
		this.skipSignatureAfterTries = skipSignatureAfterTries;
		return this;
	}

	public BPIntentBuilder setMandatoryPhoto( boolean mandatoryPhoto )
	{
		this.mandatoryPhoto = mandatoryPhoto;
		return this;
	}

}
