/*
 * Turns the result Intent returned by the payment app into a read-only value object, and lets that
 * object travel between Android components as a Parcelable. Outside a Parcel, parseResult is the
 * only way to build an instance, because the no-argument constructor is private. parseResult reads
 * extras keyed by IntegrationVar constants and fills most fields only for an approved result. The
 * Parcel constructor and writeToParcel move the same fields in the same order, so a field added to
 * one must be added to the other at the same position. The getters expose the parsed fields.
 */
package com.rentetor.libs.integration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Class that helps with parsing and easy retrieval of the different response data
 * returned from the Bill Pocket android application.
 */
public class BPPaymentResponse implements Parcelable
{
	/**
	 * Initialised to TRANSACTION_RESULT_UNKNOWN instead of the int default 0, which matches none
	 * of the result constants.
	 */
	private int transactionResult = TRANSACTION_RESULT_UNKNOWN;
	/**
	 * Amount and tip default to zero, so declined and unknown results still return a value from
	 * the getters; parseResult only replaces them on approval.
	 */
	private BigDecimal amount = BigDecimal.ZERO;
	private BigDecimal tip = BigDecimal.ZERO;
	/**
	 * parseResult sets this to -1 when an approved result carries no msi extra, the same number
	 * the builder uses for deferred payments not set. It stays 0 for declined and unknown results.
	 */
	private int msiPayments;
	private String transactionID;
	private String authorization;
	private String arqc;
	private String aid;
	private String appLabel;
	private String captureMode;
	private String identifier;
	private String cardType;
	private String maskedPan;
	private String cardNumber;
	private String cardHolder;
	private String statusInfo;
	private String dateTime;
	private String url;
	private String issuingBank;
	private String accountType;
	private String latitude;
	private String longitude;
	private String email;
	private String phone;


	/**
	 * Only set to true when an approved result carries the matching extra; every other path leaves
	 * the default false.
	 */
	private boolean userSkippedSignature;

	/**
	 * Transaction result for transactions that were not approved.
	 */
	public static final int TRANSACTION_RESULT_DECLINED = 2;

	/**
	 * Transaction result for canceled transactions.
	 */
	public static final int TRANSACTION_RESULT_CANCELED = 3;

	/**
	 * Transaction result for approved transactions
	 */
	public static final int TRANSACTION_RESULT_APPROVED = 1;

	/**
	 * default result for cases where result data did not came or was not parsed correctly.
	 */
	public static final int TRANSACTION_RESULT_UNKNOWN = 666;

	/**
	 * Enumeration of values.
	 */
	@IntDef( {
					// UNKNOWN is listed alongside the real outcomes because parseResult returns it
					// when the Intent or its extras are null.
					TRANSACTION_RESULT_UNKNOWN,TRANSACTION_RESULT_APPROVED, TRANSACTION_RESULT_DECLINED, TRANSACTION_RESULT_CANCELED
	} )
	@Retention( RetentionPolicy.SOURCE )
	public @interface BPTransactionResult
	{ }

	/**
	 * Enumeration of values.
	 */
	@StringDef( { CAPTURE_TYPE_EMV, CAPTURE_TYPE_KEY, CAPTURE_TYPE_MSC } )
	@Retention( RetentionPolicy.SOURCE )
	public @interface BPCaptureMode
	{ }

	/**
	 * Capture method values
	 */
	public static final String CAPTURE_TYPE_EMV = "emv";
	public static final String CAPTURE_TYPE_MSC = "msc";
	public static final String CAPTURE_TYPE_KEY = "key";

	/**
	 * Enumeration of values.
	 */
	@StringDef( { ACCOUNT_TYPE_CREDIT, ACCOUNT_TYPE_DEBIT } )
	@Retention( RetentionPolicy.SOURCE )
	public @interface BPAccountType
	{ }

	/**
	 * Account Type values
	 */
	public static final String ACCOUNT_TYPE_CREDIT = "credit";
	public static final String ACCOUNT_TYPE_DEBIT = "debit";




	/**
	 * Parse results obtained when processing payments using the Bill Pocket android api through intents.
	 * To consume an intent response always call this method. If the returning data is NULL, the result
	 * is {@link #TRANSACTION_RESULT_UNKNOWN}.
	 * <br>
	 * Successful transaction will carry several helper fields:
	 * <b>transactionID</b>: alphanumeric string with the transaction ID.
	 * <br>
	 * <b>authorization</b>: the authorization number, if sent.
	 * <br>
	 * <b>cardNumber</b>: credit card used for the transaction.
	 * <br>
	 * <b>amount</b>: BigDecimal value for transaction amount, excluding tip.
	 * <br>
	 * <b>tip</b>: BigDecimal with tip amount, if tip was used, zero otherwise.
	 * @param intent the return intent after calling startActivityForResult() with the request code
	 * @return a set of values parsed on a BPPaymentResponse
	 */
	public static BPPaymentResponse parseResult( @Nullable Intent intent )
	{
		// Every path returns a new instance, and the outcome is decided by the extras alone.
		BPPaymentResponse res = new BPPaymentResponse();
		// Formats the device clock at the moment of parsing as the approval time, to minute
		// precision in the default locale; the time is not read from the extras.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.getDefault() );
		// A null Intent and an Intent without extras are treated the same way and both fall
		// through to the unknown branch.
		Bundle extras = intent != null ? intent.getExtras() : null;
		if( extras != null )
		{
			// Only the exact value RESULT_APROBADA counts as approval; any other value, including
			// a missing result key, takes the declined branch below.
			if( IntegrationVar.RESULT_APROBADA.equals( extras.getString( IntegrationVar
							.TRANSACTION_RESULT ) ) )
			{
				res.transactionResult = TRANSACTION_RESULT_APPROVED;

				//get the date time of approval
				res.dateTime = sdf.format( Calendar.getInstance().getTime() );

				//authorization number may be not sent
				res.authorization = extras.getString( IntegrationVar.AUTHORIZATION );
				res.cardNumber = extras.getString( IntegrationVar.CARD_NUMBER );
				//obtain the transaction id
				res.transactionID = extras.getString( IntegrationVar.TRANSACTION_ID );
				// On approval the amount extra must be a numeric string: a null or non-numeric
				// value makes the BigDecimal constructor throw, and parseResult then fails instead
				// of returning. Rounding is half-down, so "10.005" becomes 10.00 while "10.006"
				// becomes 10.01.
				res.amount = new BigDecimal( extras.getString( IntegrationVar.AMOUNT ) )
								.setScale( 2, BigDecimal.ROUND_HALF_DOWN );
				// Tip keeps its zero default when the key is absent; when present it gets the same
				// string parsing and half-down rounding as the amount.
				if( extras.containsKey( IntegrationVar.TIP ) )
				{
					res.tip = new BigDecimal( extras.getString( IntegrationVar.TIP ) )
									.setScale( 2, BigDecimal.ROUND_HALF_DOWN );
				}
				// The key is checked first because getInt on a missing key returns 0, which could
				// not be told apart from DEFERRED_PAYMENTS_FORCE in the builder.
				if( extras.containsKey( IntegrationVar.MSI ) )
				{
					res.msiPayments = extras.getInt( IntegrationVar.MSI );
				}
				else
				{
					res.msiPayments = -1;
				}
				//obtain the url, if present
				res.url = extras.getString( IntegrationVar.URL );

				/**
				 * extremely optional ones
				 */
				if( extras.containsKey( IntegrationVar.ARQC ) )
				{
					res.arqc = extras.getString( IntegrationVar.ARQC );
				}
				if( extras.containsKey( IntegrationVar.APP_ID ) )
				{
					res.aid = extras.getString( IntegrationVar.APP_ID );
				}
				if( extras.containsKey( IntegrationVar.APP_LABEL ) )
				{
					res.appLabel = extras.getString( IntegrationVar.APP_LABEL );
				}
				if( extras.containsKey( IntegrationVar.CARD_TYPE ) )
				{
					res.cardType = extras.getString( IntegrationVar.CARD_TYPE );
				}
				if( extras.containsKey( IntegrationVar.MASKED_PAN ) )
				{
					res.maskedPan = extras.getString( IntegrationVar.MASKED_PAN );
				}
				if( extras.containsKey( IntegrationVar.BANK ) )
				{
					res.issuingBank = extras.getString( IntegrationVar.BANK );
				}
				if( extras.containsKey( IntegrationVar.ACCOUNT_TYPE ) )
				{
					res.accountType = extras.getString( IntegrationVar.ACCOUNT_TYPE );
				}
				if( extras.containsKey( IntegrationVar.LOCATION_LATITUDE ) )
				{
					res.latitude = extras.getString( IntegrationVar.LOCATION_LATITUDE );
				}
				if( extras.containsKey( IntegrationVar.LOCATION_LONGITUDE ) )
				{
					res.longitude = extras.getString( IntegrationVar.LOCATION_LONGITUDE );
				}
				if( extras.containsKey( IntegrationVar.CAPTURE_MODE ) )
				{
					res.captureMode = extras.getString( IntegrationVar.CAPTURE_MODE );
				}
				if( extras.containsKey( IntegrationVar.USER_SKIPPED_SIGNATURE ) )
				{
					// Read with getBoolean, so the extra is only seen as true when it was stored
					// as a boolean.
					res.userSkippedSignature = extras.getBoolean( IntegrationVar.USER_SKIPPED_SIGNATURE );
				}
				if( extras.containsKey( IntegrationVar.EMAIL ) )
				{
					res.email = extras.getString( IntegrationVar.EMAIL );
				}
				if( extras.containsKey( IntegrationVar.PHONE ) )
				{
					res.phone = extras.getString( IntegrationVar.PHONE );
				}
			}
			//check for mismatch either by denial of the user or error
			else
			{
				// Any non-approved result lands here as TRANSACTION_RESULT_DECLINED. statusInfo
				// carries the payment app's explanation, or null if it sent none, and every other
				// field keeps its default.
				res.transactionResult = TRANSACTION_RESULT_DECLINED;
				res.statusInfo = extras.getString( IntegrationVar.TRANSACTION_STATUS_INFO );
			}
		}
		else
		{
			// Only this branch writes a fixed statusInfo message, so callers can show it without
			// checking for null.
			res.transactionResult = TRANSACTION_RESULT_UNKNOWN;
			res.statusInfo = "No transaction data was provided";
		}
		return res;
	}

	private BPPaymentResponse()
	{ }


	/**
	 * Reads fields in exactly the order writeToParcel writes them; Parcel values carry no names,
	 * so a mismatch shifts every later field.
	 */
	protected BPPaymentResponse( Parcel in )
	{
		transactionResult = in.readInt();
		transactionID = in.readString();
		authorization = in.readString();
		msiPayments = in.readInt();
		arqc = in.readString();
		aid = in.readString();
		appLabel = in.readString();
		captureMode = in.readString();
		identifier = in.readString();
		cardType = in.readString();
		maskedPan = in.readString();
		cardNumber = in.readString();
		cardHolder = in.readString();
		statusInfo = in.readString();
		dateTime = in.readString();
		// amount and tip travel as Serializable objects, so these casts rely on writeToParcel
		// writing BigDecimal in these two slots.
		amount = ( BigDecimal ) in.readSerializable();
		tip = ( BigDecimal ) in.readSerializable();
		url = in.readString();
		issuingBank = in.readString();
		accountType = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		// The boolean is stored as an int, and only 1 is read back as true.
		userSkippedSignature = ( in.readInt() == 1 );
		email = in.readString();
		phone = in.readString();
	}

	/**
	 * Writes 25 values; this order is the wire format that the Parcel constructor mirrors.
	 */
	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeInt( transactionResult );
		dest.writeString( transactionID );
		dest.writeString( authorization );
		dest.writeInt( msiPayments );
		dest.writeString( arqc );
		dest.writeString( aid );
		dest.writeString( appLabel );
		dest.writeString( captureMode );
		dest.writeString( identifier );
		dest.writeString( cardType );
		dest.writeString( maskedPan );
		dest.writeString( cardNumber );
		dest.writeString( cardHolder );
		dest.writeString( statusInfo );
		dest.writeString( dateTime );
		dest.writeSerializable( amount );
		dest.writeSerializable( tip );
		dest.writeString( url );
		dest.writeString( issuingBank );
		dest.writeString( accountType );
		dest.writeString( latitude );
		dest.writeString( longitude );
		dest.writeInt( userSkippedSignature ? 1 : 0 );
		dest.writeString( email );
		dest.writeString( phone );
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Android looks up this static field by the name CREATOR when unparcelling, so it must stay
	 * public, static and named exactly so.
	 */
	public static final Creator<BPPaymentResponse> CREATOR = new Creator<BPPaymentResponse>()
	{
		@Override
		public BPPaymentResponse createFromParcel( Parcel in )
		{
			return new BPPaymentResponse( in );
		}

		@Override
		public BPPaymentResponse[] newArray( int size )
		{
			return new BPPaymentResponse[size];
		}
	};

	@Nullable
	public String getIdentifier()
	{
		return identifier;
	}

	@Nullable
	public String getCaptureMode()
	{
		return captureMode;
	}

	@Nullable
	public String getAuthorization()
	{
		return authorization;
	}

	@Nullable
	public String getCardNumber()
	{
		return cardNumber;
	}

	/**
	 * Compare against the BPTransactionResult constants; after parseResult it is approved,
	 * declined or unknown (666).
	 */
	public int getTransactionResult()
	{
		return transactionResult;
	}

	/**
	 * parseResult leaves it at zero, not null, when there was no approval.
	 */
	@Nullable
	public BigDecimal getAmount()
	{
		return amount;
	}

	@Nullable
	public BigDecimal getTip()
	{
		return tip;
	}

	public int getMsiPayments()
	{
		return msiPayments;
	}

	@Nullable
	public String getTransactionID()
	{
		return transactionID;
	}

	@Nullable
	public String getArqc()
	{
		return arqc;
	}

	@Nullable
	public String getAid()
	{
		return aid;
	}

	@Nullable
	public String getAppLabel()
	{
		return appLabel;
	}

	@Nullable
	public String getCardType()
	{
		return cardType;
	}

	@Nullable
	public String getMaskedPAN()
	{
		return maskedPan;
	}

	@Nullable
	public String getCardHolder()
	{
		return cardHolder;
	}

	/**
	 * Holds the payment app's message for declines, or the fixed no-data message for unknown
	 * results; it is null on approval.
	 */
	@Nullable
	public String getStatusInfo()
	{
		return statusInfo;
	}

	/**
	 * Set only on approval, from the device clock in yyyy-MM-dd HH:mm form.
	 */
	@Nullable
	public String getDateTime()
	{
		return dateTime;
	}

	@Nullable
	public String getUrl()
	{
		return url;
	}

	@Nullable
	public String getIssuingBank()
	{
		return issuingBank;
	}

	@Nullable
	public String getAccountType()
	{
		return accountType;
	}

	@Nullable
	public String getLongitude()
	{
		return longitude;
	}

	@Nullable
	public String getLatitude()
	{
		return latitude;
	}

	@Nullable
	public String getEmail()
	{
		return email;
	}

	@Nullable
	public String getPhone()
	{
		return phone;
	}

	public boolean isUserSkippedSignature()
	{
		return userSkippedSignature;
	}

	/**
	 * Builds a readable dump of the fields, including card number, email and phone as stored.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder( "BPPaymentResponse{" );
		sb.append( "transactionResult=" ).append( transactionResult );
		sb.append( ", msiPayments=" ).append( msiPayments );
		sb.append( ", transactionID='" ).append( transactionID ).append( '\'' );
		sb.append( ", authorization='" ).append( authorization ).append( '\'' );
		sb.append( ", arqc='" ).append( arqc ).append( '\'' );
		sb.append( ", aid='" ).append( aid ).append( '\'' );
		sb.append( ", appLabel='" ).append( appLabel ).append( '\'' );
		sb.append( ", captureMode='" ).append( captureMode ).append( '\'' );
		sb.append( ", identifier='" ).append( identifier ).append( '\'' );
		sb.append( ", cardType='" ).append( cardType ).append( '\'' );
		sb.append( ", maskedPan='" ).append( maskedPan ).append( '\'' );
		sb.append( ", cardNumber='" ).append( cardNumber ).append( '\'' );
		sb.append( ", cardHolder='" ).append( cardHolder ).append( '\'' );
		sb.append( ", statusInfo='" ).append( statusInfo ).append( '\'' );
		sb.append( ", dateTime='" ).append( dateTime ).append( '\'' );
		sb.append( ", amount=" ).append( amount );
		sb.append( ", tip=" ).append( tip );
		sb.append( ", url='" ).append( url ).append( '\'' );
		sb.append( ", issuingBank='" ).append( issuingBank ).append( '\'' );
		sb.append( ", accountType='" ).append( accountType ).append( '\'' );
		sb.append( ", latitude='" ).append( latitude ).append( '\'' );
		sb.append( ", longitude='" ).append( longitude ).append( '\'' );
		sb.append( ", email='" ).append( email ).append( '\'' );
		sb.append( ", phone='" ).append( phone ).append( '\'' );
		sb.append( '}' );
		return sb.toString();
	}
}
