package com.talvetix.datatype;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * A class to hold RSS feed items, which have String titles, {@link Date} objects created from Strings, and a String link.
 * This should be wrapped in a List when used.
 */
public class FeedItem implements Parcelable
{
	/**
	 * "+" is escaped because it is a regex quantifier.
	 */
	public static final Pattern NODE_NAMES_SPLIT_PATTERN = Pattern.compile( "\\+" );
	private static final String TAG = FeedItem.class.getSimpleName();

	protected final String _title;
	protected final String _rawDateString;
	protected final Date _date;
	protected final String _link;


	// Some usual patterns used by RSS feeds
	protected static final String[] DATE_INPUT_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEEE, dd-MMM-yy HH:mm:ss zzz",
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"MM/dd/yyyy hh:mm a",
		"MM/dd/yyyy"
	};
	// Default is something like "Mon, 01 Jan 2013 08:00 AM"
	public static final SimpleDateFormat DATE_OUTPUT_FORMAT = new SimpleDateFormat( "EEE, dd MMM yyyy hh:mm a", Locale.US );


	public FeedItem( String title, String dateString, String link )
	{
		_title = title;
		_rawDateString = dateString;
		_date = parseDateString( dateString );
		_link = link;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	/**
	 * Only the raw date string is written; the Parcel constructor parses it again. The write order
	 * (title, date string, link) must match the read order.
	 */
	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeString( _title );
		out.writeString( _rawDateString );
		out.writeString( _link );
	}


	protected FeedItem( Parcel in )
	{
		_title = in.readString();
		_rawDateString = in.readString();
		_date = parseDateString( _rawDateString );
		_link = in.readString();
	}


	public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>()
	{
		public FeedItem createFromParcel( Parcel in )
		{
			return new FeedItem( in );
		}

		public FeedItem[] newArray( int size )
		{
			return new FeedItem[size];
		}
	};


	public String getTitle() { return _title; }
	public Date getDate() { return _date; }

	/**
	 * Default version is like "Mon, 01 Jan 2013 08:00 AM"
	 */
	public String getDateString()
	{
		// A time of 0 marks a failed or missing parse, so the raw string is shown instead. A date
		// that really is the epoch is treated the same way.
		return _date.getTime() == 0 ? _rawDateString : DATE_OUTPUT_FORMAT.format( _date );
	}

	/**
	 * Like above method, but takes in a {@link SimpleDateFormat} to use for formatting the {@link #_date}.
	 */
	public String getDateString( final SimpleDateFormat dateFormat )
	{
		return _date.getTime() == 0 ? _rawDateString : dateFormat.format( _date );
	}

	/**
	 * Like above method, but takes in a String array for additional String formats to check, as well as a SimpleDateFormat
	 * to use for formatting the parsed date.
	 */
	public String getDateString( final SimpleDateFormat dateFormat, final String[] additionalDateFormats )
	{
		Date date = new Date( 0 );

		if ( !TextUtils.isEmpty( _rawDateString ) )
		{
			// Put the additional formats to check in front.
			final String[] formats = new String[ DATE_INPUT_FORMATS.length + additionalDateFormats.length ];
			System.arraycopy( additionalDateFormats, 0, formats, 0, additionalDateFormats.length );
			System.arraycopy( DATE_INPUT_FORMATS, 0, formats, additionalDateFormats.length, DATE_INPUT_FORMATS.length );
			
			try
			{
				date = DateUtils.parseDate( _rawDateString, formats );
			}
			catch ( DateParseException dpe )
			{
				Log.d( TAG, "DateParseException with input: " + _rawDateString );
			}
		}

		return date.getTime() == 0 ? _rawDateString : dateFormat.format( date );
	}
	
	public String getLink() { return _link; }
	
	/**
	 * Try to parse a date String into a Date object, using the first input format
	 * that works from the array.
	 * 
	 * @param inputDateString
	 */
	protected static Date parseDateString( String inputDateString )
	{
		// If there's a date string, try to parse it
		Date date = new Date( 0 ); // If date parsing fails, default to epoch
		if ( !TextUtils.isEmpty( inputDateString ) )
		{
			try
			{
				date = DateUtils.parseDate( inputDateString, DATE_INPUT_FORMATS );
			}
			catch ( DateParseException dpe )
			{
				Log.d( TAG, "DateParseException with input: " + inputDateString );
			}
		}

		return date;
	}



	/**
	 * A class designed to hold the names used for each type of node in the XML, so the same code can be reused
	 * on different types of RSS XML structures.
	 */
	public static class Tags
	{
		public String itemTag = "item";
		public ValueIdentifier titleIdentifier = new ValueIdentifier( "title" );
		public ValueIdentifier dateIdentifier = new ValueIdentifier( "pubDate" );
		public ValueIdentifier linkIdentifier = new ValueIdentifier( "link" );

		// Constructor, using defaults
		public Tags()
		{
			super();
		}

		// Constructor
		public Tags( String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier, ValueIdentifier linkIdentifier )
		{
			this.itemTag = itemTag;
			this.titleIdentifier = titleIdentifier;
			this.dateIdentifier = dateIdentifier;
			this.linkIdentifier = linkIdentifier;
		}


		/**
		 * Only these three tags are collected, so a subclass that reads more must override this.
		 */
		public XmlItemHandler createXmlItemHandler()
		{
			return new GenericXmlItemHandler( itemTag, Arrays.asList( new ValueIdentifier[]{ titleIdentifier, dateIdentifier, linkIdentifier } ) );
		}
	}



	/**
	 * A class to load data as FeedItem objects via an RSS feed url, caching the xml, and checking
	 * the device storage if the temporary cache isn't available.
	 */
	public static class FeedItemLoader extends CachedXmlLoader<List<FeedItem>>
	{
		private Tags _tags;


		public FeedItemLoader( final Context context, final String identifier, final String panelsLink, final Tags tags )
		{
			// _tags is kept so the values are read with the same identifiers the handler was built
			// with.
			super( context, identifier, 0, panelsLink, tags.createXmlItemHandler() );
			_tags = tags;
		}



		@Override
		protected List<FeedItem> createFromXmlHandler( final XmlItemHandler xmlItemHandler )
		{
			final ArrayList<FeedItem> items = new ArrayList<FeedItem>( xmlItemHandler.size() );

			for( int i=0; i < xmlItemHandler.size(); i++ )
			{
				items.add( new FeedItem(
					xmlItemHandler.getValueForIndex( i, _tags.titleIdentifier ),
					xmlItemHandler.getValueForIndex( i, _tags.dateIdentifier ),
					xmlItemHandler.getValueForIndex( i, _tags.linkIdentifier )
				) );
			}

			return items;
		}
	}
}
