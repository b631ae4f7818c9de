package com.talvetix.datatype;

import android.content.Context;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.util.StringLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclass of {@link FeedItem} that handles Blog items, includes Author.
 */
public class BlogFeedItem extends FeedItem
{
	private String _author;

	// The constructor
	protected BlogFeedItem( String title, String dateString, String authorString, String link )
	{
		super( title, dateString, link );
		this._author = authorString;
	}

	public String getAuthor() { return _author; }


	/**
	 * A class to load data as BlogFeedItem objects via an RSS feed url, caching the xml, and checking
	 * the device storage if the temporary cache isn't available.
	 */
	public static class BlogFeedItemLoader extends CachedXmlLoader<List<BlogFeedItem>>
	{
		private static final int EXPECTED_NUMBER_OF_NODE_NAMES = 6;

		private static final int NODE_NAME_ITEM = 1; // tag containing each item.
		private static final int NODE_NAME_TITLE = 2;
		private static final int NODE_NAME_DATE = 3;
		private static final int NODE_NAME_AUTHOR = 4;
		private static final int NODE_NAME_LINK = 5;

		private static final String XML_NODE_LOOKUP_LINK = "https://appdata.example/app/getnodes.php?table=blog&nid=";

		private Tags _tags;
		private final NavigationItem _navigationItem;


		public BlogFeedItemLoader( final Context context, final NavigationItem navigationItem )
		{
			// The identifier includes the navigation item's id, so each blog feed gets its own
			// name. The handler comes from createXmlItemHandlerInBackground instead, because the
			// node names may have to be fetched first.
			super( context, "blog"+navigationItem.getId(), 0L, navigationItem.getValue(), new ArrayList<>(0) );
			_navigationItem = navigationItem;
		}


		@Override
		protected XmlItemHandler createXmlItemHandlerInBackground()
		{
			// Cleared on every call so tags from an earlier load never carry over when the lookup
			// fails.
			_tags = null;

			// Check if we needed to load specific node names for this feed.  This is for non-standard RSS feeds.
			final int xmlNodeNamesId = _navigationItem.getXmlNodeNamesId();
			if ( xmlNodeNamesId != 0 )
			{
				final String nodeNamesString = StringLoader.loadString( XML_NODE_LOOKUP_LINK + xmlNodeNamesId );
				if ( nodeNamesString != null )
				{
					// The lookup returns names joined by "+". Exactly six parts are required; part
					// 0 is not used, and parts 1 to 5 give the item, title, date, author and link
					// names. Any other count falls back to the default tags.
					final String[] names = NODE_NAMES_SPLIT_PATTERN.split( nodeNamesString );
					if ( names.length == EXPECTED_NUMBER_OF_NODE_NAMES )
					{
						_tags = new Tags(
							names[NODE_NAME_ITEM],
							new ValueIdentifier( names[NODE_NAME_TITLE] ),
							new ValueIdentifier( names[NODE_NAME_DATE] ),
							new ValueIdentifier( names[NODE_NAME_AUTHOR] ),
							new ValueIdentifier( names[NODE_NAME_LINK] )
						);
					}
				}
			}


			// If we don't yet have tags to use, use the default ones.
			if ( _tags == null )
			{
				_tags = new Tags();
			}

			return _tags.createXmlItemHandler();
		}


		/**
		 * Reads the same _tags the handler was built from, so this must run after
		 * createXmlItemHandlerInBackground.
		 */
		@Override
		protected List<BlogFeedItem> createFromXmlHandler( final XmlItemHandler xmlItemHandler )
		{
			final ArrayList<BlogFeedItem> items = new ArrayList<BlogFeedItem>( xmlItemHandler.size() );

			for( int i=0; i < xmlItemHandler.size(); i++ )
			{
				items.add( new BlogFeedItem(
					xmlItemHandler.getValueForIndex( i, _tags.titleIdentifier ),
					xmlItemHandler.getValueForIndex( i, _tags.dateIdentifier ),
					xmlItemHandler.getValueForIndex( i, _tags.authorIdentifier ),
					xmlItemHandler.getValueForIndex( i, _tags.linkIdentifier )
				) );
			}

			return items;
		}
	}


	/**
	 * A class designed to hold the names used for each type of node in the Blog XML, so the same code can be reused
	 * on different types of blog XML structures.
	 */
	public static class Tags extends FeedItem.Tags
	{
		public ValueIdentifier authorIdentifier = new ValueIdentifier( "author" );


		// Constructor, using defaults
		public Tags()
		{
			super();
		}


		// Constructor
		public Tags( String itemTag, ValueIdentifier titleIdentifier, ValueIdentifier dateIdentifier, ValueIdentifier authorIdentifier, ValueIdentifier linkIdentifier )
		{
			super( itemTag, titleIdentifier, dateIdentifier, linkIdentifier );
			this.authorIdentifier = authorIdentifier;
		}



		/**
		 * The author identifier is added so its values are collected alongside the base feed
		 * fields.
		 */
		@Override
		public XmlItemHandler createXmlItemHandler()
		{
			return new GenericXmlItemHandler( itemTag, Arrays.asList( new ValueIdentifier[]{ titleIdentifier, dateIdentifier, authorIdentifier, linkIdentifier } ) );
		}



	}

}
